SELECT COUNT(*) FROM page_history WHERE page_id = /*pageId*/1
