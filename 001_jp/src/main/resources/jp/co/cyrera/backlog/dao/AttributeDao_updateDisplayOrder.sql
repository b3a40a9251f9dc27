UPDATE attribute SET display_order = /*displayOrder*/1
WHERE id = /*id*/1 AND project_id = /*projectId*/1
