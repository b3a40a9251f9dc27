SELECT users.*, project_user.project_id, project_user.project_leader,
	project_user.created AS project_user_created, project_user.updated AS project_user_updated,
	project_mail.project_id AS project_id_2, project_mail.user_id AS user_id_2, project_mail.issue AS issue_2, project_mail.comment AS comment_2,
	project_mail.all_issue AS all_issue_2, project_mail.assigned_issue AS assigned_issue_2, project_mail.created_issue AS created_issue_2,
	project_mail.wiki AS wiki_2, project_mail.notified AS notified_2, project_mail.summary AS summary_2, project_mail.subversion AS subversion_2,
	project_mail.git AS git_2
FROM users
INNER JOIN project_user ON project_user.user_id = users.id
LEFT OUTER JOIN project_mail ON project_mail.user_id = users.id AND project_mail.project_id = project_user.project_id
WHERE project_user.project_id = /*projectId*/1 AND users.disabled = 0
ORDER BY users.name, users.id
