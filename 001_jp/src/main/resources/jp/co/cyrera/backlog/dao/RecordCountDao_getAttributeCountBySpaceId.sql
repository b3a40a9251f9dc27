SELECT COUNT(*) FROM attribute INNER JOIN project ON project.id = attribute.project_id WHERE project.space_id = /*spaceId*/1
