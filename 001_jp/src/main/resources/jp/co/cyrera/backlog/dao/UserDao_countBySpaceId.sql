SELECT COUNT(*) FROM users WHERE space_id = /*spaceId*/1 AND disabled = 0
