SELECT user_watch.* FROM user_watch
INNER JOIN issue ON issue.id = user_watch.issue_id
INNER JOIN project ON project.id = user_watch.project_id
WHERE user_watch.user_id = /*user_id*/1 AND user_watch.type = 1 AND project.disabled = 0
AND (user_watch.updated IS NULL OR issue.updated > user_watch.updated)
