SELECT shared_file.* FROM shared_file
INNER JOIN issue_shared_file_link ON issue_shared_file_link.shared_file_id = shared_file.id
WHERE issue_shared_file_link.issue_id = /*issueId*/1
ORDER BY shared_file.dir, shared_file.name
