SELECT users.* FROM users
WHERE users.id IN (SELECT shared_file.updated_user_id FROM shared_file WHERE shared_file.project_id = /*projectId*/1)
ORDER BY users.name
