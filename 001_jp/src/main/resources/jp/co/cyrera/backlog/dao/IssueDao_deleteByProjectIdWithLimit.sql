DELETE FROM issue WHERE id IN (
  SELECT id FROM (SELECT id FROM issue WHERE project_id = /*projectId*/1 ORDER BY id LIMIT /*limit*/100) t)
