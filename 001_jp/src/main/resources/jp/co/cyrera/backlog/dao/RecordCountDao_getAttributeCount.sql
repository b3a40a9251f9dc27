SELECT COUNT(*) FROM attribute WHERE attribute.project_id = /*projectId*/1
