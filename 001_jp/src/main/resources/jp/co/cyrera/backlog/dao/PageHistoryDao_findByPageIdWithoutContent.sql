SELECT page_history.id, page_history.page_id, page_history.name, page_history.version,
  page_history.created_user_id, page_history.created, page_history.updated_user_id, page_history.updated,
  updated_user.id AS id_0, updated_user.space_id AS space_id_0, updated_user.user_id AS user_id_0, updated_user.name AS name_0, updated_user.mail_address AS mail_address_0, updated_user.role_type AS role_type_0, updated_user.lang AS lang_0, updated_user.timezone AS timezone_0, updated_user.icon AS icon_0, updated_user.disabled AS disabled_0
FROM page_history
  LEFT OUTER JOIN users updated_user ON page_history.updated_user_id = updated_user.id
WHERE page_history.page_id = /*pageId*/1
ORDER BY page_history.version DESC, page_history.id DESC
