SELECT comment.*, created_user.id AS id_0, created_user.space_id AS space_id_0, created_user.user_id AS user_id_0, created_user.name AS name_0, created_user.mail_address AS mail_address_0, created_user.role_type AS role_type_0, created_user.lang AS lang_0, created_user.timezone AS timezone_0, created_user.icon AS icon_0, created_user.disabled AS disabled_0
FROM comment
  LEFT OUTER JOIN users created_user ON comment.created_user_id = created_user.id
WHERE comment.issue_id = /*issueId*/1
/*IF fromCreatedTime != null*/AND (/*IF newer*/comment.created > /*fromCreatedTime*/'2000-01-01' OR (comment.created = /*fromCreatedTime*/'2000-01-01' AND comment.id > /*fromId*/1)
  -- ELSE comment.created < /*fromCreatedTime*/'2000-01-01' OR (comment.created = /*fromCreatedTime*/'2000-01-01' AND comment.id < /*fromId*/1)/*END*/
  /*IF includeOrigin*/OR comment.id = /*fromId*/1/*END*/)/*END*/
ORDER BY /*IF newer*/comment.created, comment.id-- ELSE comment.created DESC, comment.id DESC/*END*/
LIMIT /*limit*/20
