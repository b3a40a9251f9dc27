SELECT COUNT(*) FROM users WHERE users.space_id = /*spaceId*/1 AND users.disabled = 0
