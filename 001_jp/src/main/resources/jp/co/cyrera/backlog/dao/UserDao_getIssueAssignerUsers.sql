SELECT users.* FROM users
WHERE users.id IN (SELECT issue.assigner_id FROM issue WHERE issue.project_id IN /*projectId*/(1))
ORDER BY users.name
