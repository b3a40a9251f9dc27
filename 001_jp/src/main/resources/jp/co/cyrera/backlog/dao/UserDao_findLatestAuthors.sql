SELECT users.* FROM users
INNER JOIN (
	SELECT revision.author_user_id, MAX(revision.committed_on) AS latest FROM revision
	WHERE revision.repository_id = /*repositoryId*/1 AND revision.revision IN /*revisions*/('a')
	GROUP BY revision.author_user_id
) authors ON authors.author_user_id = users.id
WHERE users.id IN /*userIds*/(1)
ORDER BY authors.latest DESC
