DELETE FROM issue_component_summary WHERE id IN (
  SELECT id FROM (SELECT MIN(id) AS id FROM issue_component_summary
    WHERE project_id = /*projectId*/1 AND component_id IS NULL AND status_id = /*statusId*/1) t)
