SELECT pull_request.* FROM pull_request
/*IF sort == "issue"*/LEFT OUTER JOIN issue ON issue.id = pull_request.issue_id/*END*/
/*IF sort == "assigner"*/LEFT OUTER JOIN users assigner ON assigner.id = pull_request.assigner_id/*END*/
/*IF sort == "createdUser"*/LEFT OUTER JOIN users created_user ON created_user.id = pull_request.created_user_id/*END*/
WHERE pull_request.repository_id = /*repositoryId*/1
/*IF issueId != null && issueId.length > 0*/AND pull_request.issue_id IN /*issueId*/(1)/*END*/
/*IF statusId != null && statusId.length > 0*/AND pull_request.status_id IN /*statusId*/(1)/*END*/
/*IF assignerId != null && assignerId.length > 0*/AND pull_request.assigner_id IN /*assignerId*/(1)/*END*/
/*IF createdUserId != null && createdUserId.length > 0*/AND pull_request.created_user_id IN /*createdUserId*/(1)/*END*/
/*IF ids != null*/AND pull_request.id IN /*ids*/(1)/*END*/
/*IF query != null && query != ""*/AND (pull_request.summary LIKE CONCAT('%', /*query*/'a', '%') OR pull_request.description LIKE CONCAT('%', /*query*/'a', '%'))/*END*/
ORDER BY
/*IF sort == "issue"*/issue.key_id/*END*/
/*IF sort == "status"*/pull_request.status_id/*END*/
/*IF sort == "assigner"*/assigner.name/*END*/
/*IF sort == "createdUser"*/created_user.name/*END*/
/*IF sort == "created"*/pull_request.created/*END*/
/*IF sort == "updated"*/pull_request.updated/*END*/
/*IF sort == null || sort == "number"*/pull_request.number/*END*/
/*IF order*/ASC-- ELSE DESC
/*END*/, pull_request.id
