SELECT COUNT(*) FROM issue
WHERE issue.assigner_id = /*userId*/1 AND issue.project_id IN /*projectIds*/(1)
  AND issue.status_id <> 4 AND issue.limit_date < /*limitDate*/'2000-01-01'
