SELECT project_activity.*, project.id AS id_0, project.space_id AS space_id_0, project.project_key AS project_key_0, project.name AS name_0, project.archived AS archived_0, project.text_formatting_rule AS text_formatting_rule_0,
  u.id AS id_1, u.space_id AS space_id_1, u.user_id AS user_id_1, u.name AS name_1, u.mail_address AS mail_address_1, u.role_type AS role_type_1, u.lang AS lang_1, u.timezone AS timezone_1, u.icon AS icon_1, u.disabled AS disabled_1
FROM project_activity
  LEFT OUTER JOIN project ON project_activity.project_id = project.id
  LEFT OUTER JOIN users u ON project_activity.created_user_id = u.id
WHERE project_activity.project_id IN /*projectIds*/(1) AND project_activity.created_user_id = /*createdUser.id*/1
/*IF since_id != null*/AND project_activity.id > /*since_id*/1/*END*/
/*IF max_id != null*/AND project_activity.id <= /*max_id*/1/*END*/
ORDER BY project_activity.id DESC
LIMIT /*limit*/20
