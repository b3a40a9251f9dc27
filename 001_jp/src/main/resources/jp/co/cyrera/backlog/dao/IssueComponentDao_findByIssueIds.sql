SELECT issue_component.*, component.id AS id_0, component.project_id AS project_id_0, component.name AS name_0, component.display_order AS display_order_0
FROM issue_component
  LEFT OUTER JOIN component ON issue_component.link_id = component.id
WHERE issue_component.issue_id IN /*issueIds*/(1)
ORDER BY issue_component.issue_id, component.display_order, component.name
