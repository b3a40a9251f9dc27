SELECT COUNT(*) FROM comment
WHERE comment.issue_id = /*issueId*/1 AND comment.created_user_id <> /*userId*/1
/*IF from != null*/AND comment.created > /*from*/'2000-01-01 00:00:00'/*END*/
