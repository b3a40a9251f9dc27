SELECT COUNT(*) FROM issue
WHERE issue.parent_issue_id = /*parentIssueId*/1
/*IF statusId != null*/AND issue.status_id = /*statusId*/1/*END*/
