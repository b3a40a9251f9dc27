SELECT id, page_id, name, size, created_user_id, created, updated_user_id, updated FROM page_attachment
WHERE page_id = /*PAGE_ID*/1 ORDER BY id
