SELECT project_user.* FROM project_user WHERE project_user.user_id = /*userId*/1
