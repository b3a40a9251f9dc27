SELECT COUNT(*) FROM issue
WHERE issue.project_id IN /*projectIds*/(1) AND issue.assigner_id = /*assignerId*/1 AND issue.status_id = 4
  AND issue.updated >= DATE_SUB(/*endDate*/'2000-01-08', INTERVAL 7 DAY) AND issue.updated < /*endDate*/'2000-01-08'
