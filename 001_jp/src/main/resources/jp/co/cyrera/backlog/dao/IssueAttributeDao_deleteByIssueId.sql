DELETE FROM issue_attribute WHERE issue_id = /*issueId*/1
