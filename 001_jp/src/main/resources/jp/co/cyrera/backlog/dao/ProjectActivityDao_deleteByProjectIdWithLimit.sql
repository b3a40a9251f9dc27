DELETE FROM project_activity WHERE id IN (
  SELECT id FROM (SELECT id FROM project_activity WHERE project_id = /*projectId*/1 ORDER BY id LIMIT /*limit*/100) t)
