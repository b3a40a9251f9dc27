SELECT issue.*,
  project.id AS id_0, project.space_id AS space_id_0, project.project_key AS project_key_0, project.name AS name_0,
  project.archived AS archived_0, project.use_parent_child_issue AS use_parent_child_issue_0, project.text_formatting_rule AS text_formatting_rule_0,
  issue_type.id AS id_1, issue_type.project_id AS project_id_1, issue_type.name AS name_1, issue_type.color AS color_1, issue_type.display_order AS display_order_1,
  status.id AS id_2, status.label AS label_2, status.display_order AS display_order_2,
  assigner.id AS id_3, assigner.space_id AS space_id_3, assigner.user_id AS user_id_3, assigner.name AS name_3, assigner.mail_address AS mail_address_3, assigner.role_type AS role_type_3, assigner.lang AS lang_3, assigner.timezone AS timezone_3, assigner.icon AS icon_3, assigner.disabled AS disabled_3,
  created_user.id AS id_4, created_user.space_id AS space_id_4, created_user.user_id AS user_id_4, created_user.name AS name_4, created_user.mail_address AS mail_address_4, created_user.role_type AS role_type_4, created_user.lang AS lang_4, created_user.timezone AS timezone_4, created_user.icon AS icon_4, created_user.disabled AS disabled_4,
  updated_user.id AS id_5, updated_user.space_id AS space_id_5, updated_user.user_id AS user_id_5, updated_user.name AS name_5, updated_user.mail_address AS mail_address_5, updated_user.role_type AS role_type_5, updated_user.lang AS lang_5, updated_user.timezone AS timezone_5, updated_user.icon AS icon_5, updated_user.disabled AS disabled_5
FROM issue
  LEFT OUTER JOIN project ON issue.project_id = project.id
  LEFT OUTER JOIN issue_type ON issue.issue_type_id = issue_type.id
  LEFT OUTER JOIN status ON issue.status_id = status.id
  LEFT OUTER JOIN users assigner ON issue.assigner_id = assigner.id
  LEFT OUTER JOIN users created_user ON issue.created_user_id = created_user.id
  LEFT OUTER JOIN users updated_user ON issue.updated_user_id = updated_user.id
WHERE issue.project_id IN /*projectIds*/(1) AND issue.status_id <> 4
  AND (issue.assigner_id = /*userId*/1 OR issue.created_user_id = /*userId*/1)
ORDER BY issue.updated DESC
