SELECT COUNT(*) FROM version WHERE version.project_id = /*projectId*/1
