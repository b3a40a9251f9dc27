SELECT COUNT(*) FROM page_attachment WHERE page_attachment.page_id = /*pageId*/1
