UPDATE user_watch SET updated = CURRENT_TIMESTAMP WHERE id = /*id*/1
