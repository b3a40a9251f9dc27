SELECT users.*, pu.project_id, pu.project_leader,
	mail.user_id AS user_id_0, mail.mail AS mail_0, mail.issue AS issue_0, mail.comment AS comment_0, mail.all_issue AS all_issue_0,
	mail.assigned_issue AS assigned_issue_0, mail.created_issue AS created_issue_0, mail.wiki AS wiki_0, mail.notified AS notified_0,
	mail.summary AS summary_0, mail.subversion AS subversion_0, mail.git AS git_0, mail.my_report AS my_report_0,
	mail.html_mail AS html_mail_0, mail.exclude_mail_type_in_subject AS exclude_mail_type_in_subject_0,
	mail.announcement AS announcement_0, mail.force_utf8 AS force_utf8_0,
	project_mail.project_id AS project_id_2, project_mail.user_id AS user_id_2, project_mail.issue AS issue_2, project_mail.comment AS comment_2,
	project_mail.all_issue AS all_issue_2, project_mail.assigned_issue AS assigned_issue_2, project_mail.created_issue AS created_issue_2,
	project_mail.wiki AS wiki_2, project_mail.notified AS notified_2, project_mail.summary AS summary_2, project_mail.subversion AS subversion_2,
	project_mail.git AS git_2, project_mail.created AS created_2
FROM users
INNER JOIN (
	SELECT project_user.user_id, project_user.project_id, project_user.project_leader FROM project_user
	UNION
	SELECT party_user.user_id, project_party.project_id, project_party.project_leader
	FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
) pu ON pu.user_id = users.id
LEFT OUTER JOIN mail ON mail.user_id = users.id
LEFT OUTER JOIN project_mail ON project_mail.user_id = users.id AND project_mail.project_id = pu.project_id
WHERE pu.project_id = /*projectId*/1 AND users.disabled = 0
ORDER BY users.name, users.id
