SELECT COUNT(*) > 0 FROM project_user
WHERE project_user.project_id = /*projectId*/1 AND project_user.user_id = /*userId*/1 AND project_user.project_leader = TRUE
