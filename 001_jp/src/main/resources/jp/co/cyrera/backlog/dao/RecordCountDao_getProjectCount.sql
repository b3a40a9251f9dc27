SELECT COUNT(*) FROM project WHERE project.space_id = /*spaceId*/1
