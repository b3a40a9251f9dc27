SELECT COUNT(*) FROM users INNER JOIN project_user ON project_user.user_id = users.id
WHERE project_user.project_id = /*condition.projectId*/1 AND users.disabled = 0
