SELECT issue.id, issue.project_id FROM issue
WHERE issue.id IN /*ids*/(1) AND issue.project_id IN /*projectIds*/(1)
ORDER BY issue.id
