SELECT COUNT(*) FROM project_activity_notify WHERE user_id = /*user_id*/1 AND already_read = FALSE
