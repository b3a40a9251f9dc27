SELECT pull_request.* FROM pull_request WHERE pull_request.id = /*id*/1
