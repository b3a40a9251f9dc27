UPDATE users SET
	name = (SELECT user_original_data.name FROM user_original_data WHERE user_original_data.user_id = users.id),
	mail_address = (SELECT user_original_data.mail_address FROM user_original_data WHERE user_original_data.user_id = users.id),
	icon = (SELECT user_original_data.icon FROM user_original_data WHERE user_original_data.user_id = users.id)
WHERE users.space_id = /*spaceId*/1
AND EXISTS (SELECT 1 FROM user_original_data WHERE user_original_data.user_id = users.id)
