SELECT COUNT(*) FROM issue
WHERE issue.project_id = /*projectId*/1 AND issue.status_id <> 4
  AND issue.limit_date < /*dueDate*/'2000-01-01'
