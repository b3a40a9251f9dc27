SELECT shared_file.* FROM shared_file
INNER JOIN page_shared_file_link ON page_shared_file_link.shared_file_id = shared_file.id
WHERE page_shared_file_link.page_id = /*pageId*/1
ORDER BY shared_file.dir, shared_file.name
