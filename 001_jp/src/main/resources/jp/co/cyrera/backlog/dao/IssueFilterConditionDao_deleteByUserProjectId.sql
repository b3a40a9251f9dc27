DELETE FROM issue_filter_condition WHERE user_id = /*user_id*/1 AND project_id = /*project_id*/1
