SELECT COUNT(*) FROM issue INNER JOIN project ON project.id = issue.project_id WHERE project.space_id = /*spaceId*/1
