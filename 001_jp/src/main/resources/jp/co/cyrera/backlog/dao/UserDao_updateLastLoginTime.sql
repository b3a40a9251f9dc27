UPDATE users SET last_login_time = /*lastLoginTime*/'2000-01-01 00:00:00' WHERE id = /*id*/1
