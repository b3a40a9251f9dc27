SELECT COUNT(*) FROM issue
WHERE issue.status_id <> 4
  AND issue.id IN (SELECT uw.issue_id FROM user_watch uw WHERE uw.user_id = /*user_id*/1)
