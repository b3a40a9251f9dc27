SELECT pull_request.id FROM pull_request WHERE pull_request.repository_id = /*repositoryId*/1 ORDER BY pull_request.id
