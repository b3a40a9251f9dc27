DELETE FROM project_mail WHERE user_id = /*userId*/1
