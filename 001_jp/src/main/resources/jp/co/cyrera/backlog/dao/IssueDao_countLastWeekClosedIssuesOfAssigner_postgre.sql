SELECT COUNT(*) FROM issue
WHERE issue.project_id IN /*projectIds*/(1) AND issue.assigner_id = /*assignerId*/1 AND issue.status_id = 4
  AND issue.updated >= CAST(/*endDate*/'2000-01-08' AS TIMESTAMP) - INTERVAL '7 days' AND issue.updated < /*endDate*/'2000-01-08'
