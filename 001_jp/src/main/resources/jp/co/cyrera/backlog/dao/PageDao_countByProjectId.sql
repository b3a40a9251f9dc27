SELECT COUNT(*) FROM page WHERE project_id = /*project_id*/1
