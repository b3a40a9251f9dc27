SELECT party_user.*, u.id AS id_0, u.space_id AS space_id_0, u.user_id AS user_id_0, u.name AS name_0, u.mail_address AS mail_address_0, u.role_type AS role_type_0, u.lang AS lang_0, u.timezone AS timezone_0, u.icon AS icon_0, u.disabled AS disabled_0, u.last_login_time AS last_login_time_0, u.created AS created_0, u.updated_user_id AS updated_user_id_0, u.updated AS updated_0
FROM party_user
  INNER JOIN users u ON party_user.user_id = u.id
WHERE party_user.party_id = /*condition.partyId*/1
/*IF condition.spaceId != null*/AND u.space_id = /*condition.spaceId*/1/*END*/
ORDER BY /*IF condition.sort == "mail"*/u.mail_address-- ELSE u.name/*END*/ /*IF condition.order*/ASC-- ELSE DESC/*END*/, u.id
