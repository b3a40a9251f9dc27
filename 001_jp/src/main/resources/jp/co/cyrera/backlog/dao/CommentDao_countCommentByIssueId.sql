SELECT COUNT(*) FROM comment WHERE issue_id = /*issueId*/1
