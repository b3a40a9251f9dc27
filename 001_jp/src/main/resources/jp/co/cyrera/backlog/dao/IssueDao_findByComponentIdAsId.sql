SELECT issue.id FROM issue
WHERE issue.project_id = /*projectId*/1
  AND issue.id IN (SELECT ic.issue_id FROM issue_component ic WHERE ic.link_id = /*componentId*/1)
