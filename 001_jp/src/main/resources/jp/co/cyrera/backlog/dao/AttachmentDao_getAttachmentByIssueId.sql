SELECT id, name, size, issue_id, created_user_id, created, updated_user_id, updated FROM attachment
WHERE issue_id = /*id*/1 ORDER BY id
