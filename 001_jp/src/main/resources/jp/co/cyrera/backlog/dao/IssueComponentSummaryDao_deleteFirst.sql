DELETE FROM issue_component_summary WHERE id IN (
  SELECT id FROM (SELECT MIN(id) AS id FROM issue_component_summary
    WHERE project_id = /*projectId*/1 AND component_id = /*componentId*/1 AND status_id = /*statusId*/1) t)
