SELECT COUNT(*) FROM comment WHERE comment.issue_id = /*issueId*/1
