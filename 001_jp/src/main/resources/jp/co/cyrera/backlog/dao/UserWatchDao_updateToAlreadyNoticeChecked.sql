UPDATE user_watch SET updated = CURRENT_TIMESTAMP WHERE user_id = /*user_id*/1
AND EXISTS (SELECT 1 FROM issue WHERE issue.id = user_watch.issue_id AND (user_watch.updated IS NULL OR issue.updated > user_watch.updated))
