SELECT mail.*, u.id AS id_0, u.space_id AS space_id_0, u.user_id AS user_id_0, u.name AS name_0, u.mail_address AS mail_address_0, u.role_type AS role_type_0, u.lang AS lang_0, u.timezone AS timezone_0, u.icon AS icon_0, u.disabled AS disabled_0
FROM mail
  LEFT OUTER JOIN users u ON mail.user_id = u.id
WHERE mail.user_id = /*userId*/1
