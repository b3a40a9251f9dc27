SELECT DISTINCT users.id FROM users
INNER JOIN issue ON issue.created_user_id = users.id
WHERE users.space_id = /*spaceId*/1 AND issue.project_id IN /*projectIds*/(1)
