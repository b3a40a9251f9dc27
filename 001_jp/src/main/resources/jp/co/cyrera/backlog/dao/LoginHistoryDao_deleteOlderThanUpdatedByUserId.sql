DELETE FROM login_history WHERE user_id = /*user_id*/1 AND updated < /*updated*/'2000-01-01'
