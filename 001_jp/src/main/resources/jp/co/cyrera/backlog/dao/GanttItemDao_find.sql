SELECT issue.id, CONCAT(project.project_key, '-', issue.key_id) AS issue_key, issue.summary, issue.status_id,
  issue.start_date, issue.limit_date AS end_date, issue.assigner_id, issue.parent_issue_id,
  (SELECT COUNT(*) FROM issue ch WHERE ch.parent_issue_id = issue.id AND ch.status_id = 4) AS closed_child_issue_count, (SELECT COUNT(*) FROM issue ch WHERE ch.parent_issue_id = issue.id AND ch.status_id = 3) AS resolved_child_issue_count, (SELECT COUNT(*) FROM issue ch WHERE ch.parent_issue_id = issue.id AND ch.status_id = 2) AS in_progress_child_issue_count, (SELECT COUNT(*) FROM issue ch WHERE ch.parent_issue_id = issue.id AND ch.status_id = 1) AS open_child_issue_count,
  assigner.id AS id_0, assigner.space_id AS space_id_0, assigner.user_id AS user_id_0, assigner.name AS name_0, assigner.mail_address AS mail_address_0, assigner.role_type AS role_type_0, assigner.lang AS lang_0, assigner.timezone AS timezone_0, assigner.icon AS icon_0, assigner.disabled AS disabled_0,
  status.id AS id_1, status.label AS label_1, status.display_order AS display_order_1,
  issue.id AS id_2, issue.project_id AS project_id_2, issue.key_id AS key_id_2, issue.issue_type_id AS issue_type_id_2, issue.summary AS summary_2, issue.description AS description_2,
  issue.status_id AS status_id_2, issue.priority AS priority_2, issue.assigner_id AS assigner_id_2, issue.parent_issue_id AS parent_issue_id_2,
  issue.start_date AS start_date_2, issue.limit_date AS limit_date_2, issue.estimated_hours AS estimated_hours_2, issue.actual_hours AS actual_hours_2,
  project.id AS id_3, project.space_id AS space_id_3, project.project_key AS project_key_3, project.name AS name_3, project.archived AS archived_3, project.text_formatting_rule AS text_formatting_rule_3
FROM issue
  LEFT OUTER JOIN project ON issue.project_id = project.id
  LEFT OUTER JOIN status ON issue.status_id = status.id
  LEFT OUTER JOIN users assigner ON issue.assigner_id = assigner.id
WHERE issue.project_id = /*projectId*/1
AND COALESCE(issue.start_date, issue.limit_date) <= /*endDate*/'2000-12-31' AND COALESCE(issue.limit_date, issue.start_date) >= /*startDate*/'2000-01-01'
  AND (issue.status_id <> 4 OR (issue.updated >= /*startDateCompleted*/'2000-01-01' AND issue.updated < /*endDateCompleted*/'2001-01-01'))
ORDER BY issue.start_date, issue.id
