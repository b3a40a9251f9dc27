SELECT COUNT(*) FROM pull_request
WHERE pull_request.project_id IN /*projectIds*/(1,2,3)
AND (pull_request.assigner_id = /*userId*/1 OR pull_request.created_user_id = /*userId*/1) AND pull_request.status_id = 1
