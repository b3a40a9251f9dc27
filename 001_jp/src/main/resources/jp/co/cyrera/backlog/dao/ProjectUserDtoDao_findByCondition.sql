SELECT users.*, project_user.project_id, project_user.project_leader,
	project_user.created AS project_user_created, project_user.updated AS project_user_updated
FROM users
INNER JOIN project_user ON project_user.user_id = users.id
WHERE project_user.project_id = /*condition.projectId*/1 AND users.disabled = 0
ORDER BY users.name, users.id
