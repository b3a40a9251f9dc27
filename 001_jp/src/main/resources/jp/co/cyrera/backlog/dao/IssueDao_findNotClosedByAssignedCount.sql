SELECT COUNT(*) FROM issue
WHERE issue.project_id IN /*projectIds*/(1) AND issue.status_id <> 4
  AND issue.assigner_id = /*userId*/1
