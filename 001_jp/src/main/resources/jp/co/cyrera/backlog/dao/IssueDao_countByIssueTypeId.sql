SELECT COUNT(*) FROM issue WHERE issue_type_id = /*issueTypeId*/1
