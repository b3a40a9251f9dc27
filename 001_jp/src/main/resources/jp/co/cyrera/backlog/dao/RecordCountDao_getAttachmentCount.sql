SELECT (SELECT COUNT(*) FROM attachment INNER JOIN issue ON issue.id = attachment.issue_id WHERE issue.project_id = /*projectId*/1)
	+ (SELECT COUNT(*) FROM page_attachment INNER JOIN page ON page.id = page_attachment.page_id WHERE page.project_id = /*projectId*/1)
