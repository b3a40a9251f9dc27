SELECT issue.created AS issue_created, issue.updated AS current_step_start_date, issue.status_id AS current_step_id,
  issue.estimated_hours, issue.limit_date, issue.assigner_id
FROM issue
WHERE issue.id IN (SELECT ifv.issue_id FROM issue_fixedversion ifv WHERE ifv.link_id = /*fixedVersionId*/1)
ORDER BY issue.created
