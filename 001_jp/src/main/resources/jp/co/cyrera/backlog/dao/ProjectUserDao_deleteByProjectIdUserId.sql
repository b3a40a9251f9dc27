DELETE FROM project_user WHERE project_id = /*projectId*/1 AND user_id = /*userId*/1
