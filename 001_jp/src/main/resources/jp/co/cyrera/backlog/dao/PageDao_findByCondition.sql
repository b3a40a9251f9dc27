SELECT page.id, page.space_id, page.project_id, page.name, page.created_user_id, page.created, page.updated_user_id, page.updated,
  project.id AS id_0, project.space_id AS space_id_0, project.project_key AS project_key_0, project.name AS name_0, project.archived AS archived_0, project.text_formatting_rule AS text_formatting_rule_0,
  created_user.id AS id_1, created_user.space_id AS space_id_1, created_user.user_id AS user_id_1, created_user.name AS name_1, created_user.mail_address AS mail_address_1, created_user.role_type AS role_type_1, created_user.lang AS lang_1, created_user.timezone AS timezone_1, created_user.icon AS icon_1, created_user.disabled AS disabled_1,
  updated_user.id AS id_2, updated_user.space_id AS space_id_2, updated_user.user_id AS user_id_2, updated_user.name AS name_2, updated_user.mail_address AS mail_address_2, updated_user.role_type AS role_type_2, updated_user.lang AS lang_2, updated_user.timezone AS timezone_2, updated_user.icon AS icon_2, updated_user.disabled AS disabled_2
FROM page
  LEFT OUTER JOIN project ON page.project_id = project.id
  LEFT OUTER JOIN users created_user ON page.created_user_id = created_user.id
  LEFT OUTER JOIN users updated_user ON page.updated_user_id = updated_user.id
WHERE page.project_id = /*c.projectId*/1
/*IF c.tagName != null && c.tagName != ""*/AND page.id IN (SELECT ptl.page_id FROM page_tag_link ptl INNER JOIN page_tag pt ON ptl.page_tag_id = pt.id
  WHERE pt.project_id = page.project_id AND pt.name = /*c.tagName*/'tag')/*END*/
/*IF c.query != null && c.query != ""*/AND (page.name LIKE /*c.queryString*/'%x%' OR page.content LIKE /*c.queryString*/'%x%')/*END*/
ORDER BY /*IF c.sort == "name"*/page.name, /*END*//*IF c.sort == "created"*/page.created DESC, /*END*/page.updated DESC, page.id DESC
