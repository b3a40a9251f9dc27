DELETE FROM repository WHERE project_id = /*projectId*/1 AND type = /*type*/1
