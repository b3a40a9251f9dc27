DELETE FROM project_user WHERE project_id = /*projectId*/1
