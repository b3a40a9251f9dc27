UPDATE user_watch SET note = /*note*/'a' WHERE id = /*id*/1
