SELECT COUNT(*) FROM attachment WHERE attachment.issue_id = /*issueId*/1
