SELECT users.*, project_user.project_leader
FROM project_user
  INNER JOIN users ON project_user.user_id = users.id
WHERE project_user.project_id = /*projectId*/1
ORDER BY (SELECT MAX(pa.created) FROM project_activity pa
  WHERE pa.project_id = project_user.project_id AND pa.created_user_id = users.id) DESC, users.id
/*IF count != null*/LIMIT /*count*/10/*END*/
