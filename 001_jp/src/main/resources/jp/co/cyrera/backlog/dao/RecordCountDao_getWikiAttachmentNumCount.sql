SELECT COUNT(*) FROM page_attachment INNER JOIN page ON page.id = page_attachment.page_id WHERE page.project_id = /*projectId*/1
