SELECT COUNT(*) FROM attachment INNER JOIN issue ON issue.id = attachment.issue_id WHERE issue.project_id = /*projectId*/1
