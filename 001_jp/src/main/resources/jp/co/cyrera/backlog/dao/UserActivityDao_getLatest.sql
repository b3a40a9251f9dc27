SELECT 'UPDATE_DAV' AS type, project.project_key, CONCAT(shared_file.dir, shared_file.name) AS title,
	CONCAT(shared_file.dir, shared_file.name) AS content, CONCAT(shared_file.dir, shared_file.name) AS link_param,
	shared_file.name AS link_name, shared_file.updated AS updated_on
FROM shared_file INNER JOIN project ON project.id = shared_file.project_id
WHERE shared_file.updated_user_id = /*userId*/1 AND shared_file.type = 2
AND shared_file.updated < /*priorTo*/'2000-01-01 00:00:00'
AND shared_file.project_id IN /*viewerProjectIds*/(1,2)
AND project.disabled = 0 AND project.archived = FALSE
ORDER BY shared_file.updated DESC
LIMIT /*num*/50
