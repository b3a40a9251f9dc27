SELECT comment.id, comment.issue_id, comment.project_id FROM comment
JOIN issue ON issue.id = comment.issue_id
WHERE comment.project_id IN /*projectIds*/(1)
ORDER BY comment.updated DESC, comment.id DESC
LIMIT /*limit*/20
