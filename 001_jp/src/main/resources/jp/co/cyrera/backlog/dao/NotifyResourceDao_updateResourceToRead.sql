UPDATE notify_resource SET already_read = TRUE WHERE id = /*id*/1
