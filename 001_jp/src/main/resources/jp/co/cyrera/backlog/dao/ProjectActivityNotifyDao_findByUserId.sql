SELECT project_activity_notify.*, u.id AS id_0, u.space_id AS space_id_0, u.user_id AS user_id_0, u.name AS name_0, u.mail_address AS mail_address_0, u.role_type AS role_type_0, u.lang AS lang_0, u.timezone AS timezone_0, u.icon AS icon_0, u.disabled AS disabled_0,
  r.id AS id_1, r.project_activity_notify_id AS project_activity_notify_id_1, r.resource AS resource_1, r.already_read AS already_read_1
FROM project_activity_notify
  LEFT OUTER JOIN users u ON project_activity_notify.user_id = u.id
  LEFT OUTER JOIN notify_resource r ON r.project_activity_notify_id = project_activity_notify.id
WHERE project_activity_notify.user_id = /*user_id*/1
/*IF max_id != null*/AND project_activity_notify.id > /*max_id*/1/*END*/
/*IF min_id != null*/AND project_activity_notify.id < /*min_id*/1/*END*/
ORDER BY project_activity_notify.id DESC
LIMIT /*limit*/20
