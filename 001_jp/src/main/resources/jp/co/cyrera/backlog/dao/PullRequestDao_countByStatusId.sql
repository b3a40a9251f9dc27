SELECT COUNT(*) FROM pull_request WHERE pull_request.repository_id = /*repositoryId*/1 AND pull_request.status_id = /*statusId*/1
