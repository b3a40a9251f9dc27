SELECT COALESCE(SUM(disk_usage.amount), 0) FROM disk_usage
  INNER JOIN project ON disk_usage.project_id = project.id
WHERE project.space_id = /*space_id*/1 AND disk_usage.type = /*type*/1
