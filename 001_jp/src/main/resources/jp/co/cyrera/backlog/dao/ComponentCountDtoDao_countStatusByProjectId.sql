SELECT component.id, component.project_id, component.name, component.display_order,
  SUM(CASE WHEN issue.status_id = 1 THEN 1 ELSE 0 END) AS count_open,
  SUM(CASE WHEN issue.status_id = 2 THEN 1 ELSE 0 END) AS count_progress,
  SUM(CASE WHEN issue.status_id = 3 THEN 1 ELSE 0 END) AS count_resolved,
  SUM(CASE WHEN issue.status_id = 4 THEN 1 ELSE 0 END) AS count_closed
FROM component
  LEFT OUTER JOIN issue_component ON issue_component.link_id = component.id
  LEFT OUTER JOIN issue ON issue.id = issue_component.issue_id
WHERE component.project_id = /*project_id*/1
GROUP BY component.id, component.project_id, component.name, component.display_order
ORDER BY component.display_order, component.id
