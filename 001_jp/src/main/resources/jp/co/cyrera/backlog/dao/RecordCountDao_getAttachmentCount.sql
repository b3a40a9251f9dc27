SELECT (SELECT COUNT(*) FROM attachment INNER JOIN issue ON issue.id = attachment.issue_id INNER JOIN project ON project.id = issue.project_id WHERE project.space_id = /*spaceId*/1)
	+ (SELECT COUNT(*) FROM page_attachment INNER JOIN page ON page.id = page_attachment.page_id WHERE page.space_id = /*spaceId*/1)
