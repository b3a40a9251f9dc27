UPDATE issue SET updated = /*commented*/'2000-01-01', updated_user_id = /*commentedUserId*/1
WHERE id = /*issue.id*/1
