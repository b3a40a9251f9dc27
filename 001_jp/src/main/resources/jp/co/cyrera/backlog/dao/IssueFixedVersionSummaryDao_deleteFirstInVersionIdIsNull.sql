DELETE FROM issue_fixed_version_summary WHERE id IN (
  SELECT id FROM (SELECT MIN(id) AS id FROM issue_fixed_version_summary
    WHERE project_id = /*projectId*/1 AND version_id IS NULL AND status_id = /*statusId*/1) t)
