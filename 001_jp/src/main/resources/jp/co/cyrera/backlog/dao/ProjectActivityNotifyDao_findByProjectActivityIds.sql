SELECT project_activity_notify.*, u.id AS id_0, u.space_id AS space_id_0, u.user_id AS user_id_0, u.name AS name_0, u.mail_address AS mail_address_0, u.role_type AS role_type_0, u.lang AS lang_0, u.timezone AS timezone_0, u.icon AS icon_0, u.disabled AS disabled_0
FROM project_activity_notify
  LEFT OUTER JOIN users u ON project_activity_notify.user_id = u.id
WHERE project_activity_notify.project_activity_id IN /*project_activity_ids*/(1) AND project_activity_notify.user_id = /*user_id*/1
ORDER BY project_activity_notify.id DESC
