UPDATE project_activity_notify SET already_read = TRUE WHERE user_id = /*user_id*/1 AND already_read = FALSE
