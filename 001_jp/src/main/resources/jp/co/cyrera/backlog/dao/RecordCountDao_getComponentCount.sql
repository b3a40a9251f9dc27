SELECT COUNT(*) FROM component WHERE component.project_id = /*projectId*/1
