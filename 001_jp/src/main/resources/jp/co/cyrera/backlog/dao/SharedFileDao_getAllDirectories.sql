SELECT shared_file.* FROM shared_file WHERE shared_file.project_id = /*projectId*/1 AND shared_file.type = 1
ORDER BY shared_file.dir, shared_file.name
