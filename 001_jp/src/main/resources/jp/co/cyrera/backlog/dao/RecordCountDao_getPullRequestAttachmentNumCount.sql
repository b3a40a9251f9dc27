SELECT COUNT(*) FROM pull_request_attachment WHERE pull_request_attachment.pull_request_id = /*pullRequestId*/1
