SELECT users.* FROM users
INNER JOIN mail ON mail.user_id = users.id
WHERE users.space_id = /*spaceId*/1 AND users.disabled = 0 AND mail.my_report = TRUE
ORDER BY users.id
