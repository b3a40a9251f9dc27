SELECT users.* FROM users
WHERE users.id IN (SELECT issue.created_user_id FROM issue WHERE issue.project_id IN /*projectId*/(1))
ORDER BY users.name
