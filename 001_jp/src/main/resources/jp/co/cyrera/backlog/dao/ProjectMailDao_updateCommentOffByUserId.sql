UPDATE project_mail SET comment = FALSE WHERE user_id = /*userId*/1
