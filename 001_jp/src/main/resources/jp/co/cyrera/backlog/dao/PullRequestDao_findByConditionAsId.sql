SELECT pull_request.id FROM pull_request
/*IF dto.sort == "issue"*/LEFT OUTER JOIN issue ON issue.id = pull_request.issue_id/*END*/
/*IF dto.sort == "assigner"*/LEFT OUTER JOIN users assigner ON assigner.id = pull_request.assigner_id/*END*/
/*IF dto.sort == "createdUser"*/LEFT OUTER JOIN users created_user ON created_user.id = pull_request.created_user_id/*END*/
WHERE pull_request.repository_id = /*dto.repositoryId*/1
/*IF dto.issueId != null && dto.issueId.length > 0*/AND pull_request.issue_id IN /*dto.issueId*/(1)/*END*/
/*IF dto.statusId != null && dto.statusId.length > 0*/AND pull_request.status_id IN /*dto.statusId*/(1)/*END*/
/*IF dto.assignerId != null && dto.assignerId.length > 0*/AND pull_request.assigner_id IN /*dto.assignerId*/(1)/*END*/
/*IF dto.createdUserId != null && dto.createdUserId.length > 0*/AND pull_request.created_user_id IN /*dto.createdUserId*/(1)/*END*/
/*IF dto.ids != null*/AND pull_request.id IN /*dto.ids*/(1)/*END*/
/*IF dto.query != null && dto.query != ""*/AND (pull_request.summary LIKE CONCAT('%', /*dto.query*/'a', '%') OR pull_request.description LIKE CONCAT('%', /*dto.query*/'a', '%'))/*END*/
ORDER BY
/*IF dto.sort == "issue"*/issue.key_id/*END*/
/*IF dto.sort == "status"*/pull_request.status_id/*END*/
/*IF dto.sort == "assigner"*/assigner.name/*END*/
/*IF dto.sort == "createdUser"*/created_user.name/*END*/
/*IF dto.sort == "created"*/pull_request.created/*END*/
/*IF dto.sort == "updated"*/pull_request.updated/*END*/
/*IF dto.sort == null || dto.sort == "number"*/pull_request.number/*END*/
/*IF dto.order*/ASC-- ELSE DESC
/*END*/, pull_request.id
