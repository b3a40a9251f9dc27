SELECT COUNT(*) FROM issue WHERE issue.project_id = /*projectId*/1
