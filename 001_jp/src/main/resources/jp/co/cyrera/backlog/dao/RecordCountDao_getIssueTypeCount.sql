SELECT COUNT(*) FROM issue_type WHERE issue_type.project_id = /*projectId*/1
