SELECT COALESCE(SUM(pull_request_attachment.size), 0) FROM pull_request_attachment
INNER JOIN pull_request ON pull_request.id = pull_request_attachment.pull_request_id
WHERE pull_request.repository_id = /*repositoryId*/1
