SELECT DISTINCT users.*, project_party.project_id, project_party.project_leader,
	project_mail.project_id AS project_id_2, project_mail.user_id AS user_id_2, project_mail.issue AS issue_2, project_mail.comment AS comment_2,
	project_mail.all_issue AS all_issue_2, project_mail.assigned_issue AS assigned_issue_2, project_mail.created_issue AS created_issue_2,
	project_mail.wiki AS wiki_2, project_mail.notified AS notified_2, project_mail.summary AS summary_2, project_mail.subversion AS subversion_2,
	project_mail.git AS git_2
FROM users
INNER JOIN party_user ON party_user.user_id = users.id
INNER JOIN project_party ON project_party.party_id = party_user.party_id
LEFT OUTER JOIN project_mail ON project_mail.user_id = users.id AND project_mail.project_id = project_party.project_id
WHERE project_party.project_id = /*projectId*/1 AND users.disabled = 0
ORDER BY users.name, users.id
