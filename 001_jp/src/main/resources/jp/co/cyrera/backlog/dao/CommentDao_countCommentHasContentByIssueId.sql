SELECT COUNT(*) FROM comment WHERE issue_id = /*issueId*/1 AND content IS NOT NULL AND content <> ''
