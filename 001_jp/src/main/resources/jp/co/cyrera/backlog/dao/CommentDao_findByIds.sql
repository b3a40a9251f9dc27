SELECT comment.*, created_user.id AS id_0, created_user.space_id AS space_id_0, created_user.user_id AS user_id_0, created_user.name AS name_0, created_user.mail_address AS mail_address_0, created_user.role_type AS role_type_0, created_user.lang AS lang_0, created_user.timezone AS timezone_0, created_user.icon AS icon_0, created_user.disabled AS disabled_0
FROM comment
  LEFT OUTER JOIN users created_user ON comment.created_user_id = created_user.id
WHERE comment.id IN /*ids*/(1)
ORDER BY comment.created, comment.id
