SELECT pull_request_comment.* FROM pull_request_comment
WHERE pull_request_comment.pull_request_id = /*pullRequestId*/1
/*IF from != null*//*IF newer*/AND pull_request_comment.created > /*from*/'2000-01-01 00:00:00'-- ELSE AND pull_request_comment.created < /*from*/'2000-01-01 00:00:00'
/*END*//*END*/
ORDER BY
/*IF newer*/pull_request_comment.created, pull_request_comment.id-- ELSE pull_request_comment.created DESC, pull_request_comment.id DESC
/*END*/
/*IF limit != null && limit > 0*/LIMIT /*limit*/20/*END*/
