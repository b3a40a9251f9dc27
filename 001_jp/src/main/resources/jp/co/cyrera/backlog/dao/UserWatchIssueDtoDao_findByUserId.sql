SELECT user_watch.*,
	issue.id AS id_0, issue.project_id AS project_id_0, issue.key_id AS key_id_0, issue.summary AS summary_0,
	issue.status_id AS status_id_0, issue.created AS created_0, issue.updated AS updated_0,
	project.id AS id_1, project.space_id AS space_id_1, project.project_key AS project_key_1, project.name AS name_1, project.icon AS icon_1,
	(user_watch.updated IS NULL OR issue.updated > user_watch.updated) AS is_updated,
	(SELECT MAX(comment.id) FROM comment WHERE comment.issue_id = issue.id) AS latest_comment_id,
	(SELECT MIN(comment.id) FROM comment WHERE comment.issue_id = issue.id AND comment.created > user_watch.updated) AS marked_comment_id,
	issue.updated AS last_updated
FROM user_watch
INNER JOIN issue ON issue.id = user_watch.issue_id
INNER JOIN project ON project.id = user_watch.project_id
WHERE user_watch.user_id = /*user_id*/1 AND user_watch.type = 1 AND project.disabled = 0
ORDER BY issue.updated DESC, user_watch.id
