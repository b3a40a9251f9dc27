SELECT issue.*,
  project.id AS id_0, project.space_id AS space_id_0, project.project_key AS project_key_0, project.name AS name_0,
  project.archived AS archived_0, project.use_parent_child_issue AS use_parent_child_issue_0, project.text_formatting_rule AS text_formatting_rule_0,
  issue_type.id AS id_1, issue_type.project_id AS project_id_1, issue_type.name AS name_1, issue_type.color AS color_1, issue_type.display_order AS display_order_1,
  status.id AS id_2, status.label AS label_2, status.display_order AS display_order_2,
  assigner.id AS id_3, assigner.space_id AS space_id_3, assigner.user_id AS user_id_3, assigner.name AS name_3, assigner.mail_address AS mail_address_3, assigner.role_type AS role_type_3, assigner.lang AS lang_3, assigner.timezone AS timezone_3, assigner.icon AS icon_3, assigner.disabled AS disabled_3,
  created_user.id AS id_4, created_user.space_id AS space_id_4, created_user.user_id AS user_id_4, created_user.name AS name_4, created_user.mail_address AS mail_address_4, created_user.role_type AS role_type_4, created_user.lang AS lang_4, created_user.timezone AS timezone_4, created_user.icon AS icon_4, created_user.disabled AS disabled_4,
  updated_user.id AS id_5, updated_user.space_id AS space_id_5, updated_user.user_id AS user_id_5, updated_user.name AS name_5, updated_user.mail_address AS mail_address_5, updated_user.role_type AS role_type_5, updated_user.lang AS lang_5, updated_user.timezone AS timezone_5, updated_user.icon AS icon_5, updated_user.disabled AS disabled_5
FROM issue
  LEFT OUTER JOIN project ON issue.project_id = project.id
  LEFT OUTER JOIN issue_type ON issue.issue_type_id = issue_type.id
  LEFT OUTER JOIN status ON issue.status_id = status.id
  LEFT OUTER JOIN users assigner ON issue.assigner_id = assigner.id
  LEFT OUTER JOIN users created_user ON issue.created_user_id = created_user.id
  LEFT OUTER JOIN users updated_user ON issue.updated_user_id = updated_user.id
WHERE issue.project_id IN /*projectIds*/(1)
/*IF dto.spaceId != null*/AND project.space_id = /*dto.spaceId*/1/*END*/
/*IF dto.projectId != null && dto.projectId.length > 0*/AND issue.project_id IN /*dto.projectId*/(1)/*END*/
/*IF dto.issueTypeId != null && dto.issueTypeId.length > 0*/AND issue.issue_type_id IN /*dto.issueTypeId*/(1)/*END*/
/*IF dto.componentId != null && dto.componentId.length > 0*/AND (issue.id IN (SELECT ic.issue_id FROM issue_component ic WHERE ic.link_id IN /*dto.componentIdWithoutUnset*/(1))
  /*IF dto.unsetComponent*/OR NOT EXISTS (SELECT 1 FROM issue_component ic WHERE ic.issue_id = issue.id)/*END*/)/*END*/
/*IF dto.versionId != null && dto.versionId.length > 0*/AND (issue.id IN (SELECT iav.issue_id FROM issue_affectedversion iav WHERE iav.link_id IN /*dto.affectedVersionIdWithoutUnset*/(1))
  /*IF dto.unsetAffectedVersion*/OR NOT EXISTS (SELECT 1 FROM issue_affectedversion iav WHERE iav.issue_id = issue.id)/*END*/)/*END*/
/*IF dto.fixedVersionId != null && dto.fixedVersionId.length > 0*/AND (issue.id IN (SELECT ifv.issue_id FROM issue_fixedversion ifv WHERE ifv.link_id IN /*dto.fixedVersionIdWithoutUnset*/(1))
  /*IF dto.unsetFixedVersion*/OR NOT EXISTS (SELECT 1 FROM issue_fixedversion ifv WHERE ifv.issue_id = issue.id)/*END*/)/*END*/
/*IF dto.statusId != null && dto.statusId.length > 0*/AND issue.status_id IN /*dto.statusId*/(1)/*END*/
/*IF dto.priority != null && dto.priority.length > 0*/AND issue.priority IN /*dto.priority*/(3)/*END*/
/*IF dto.assignerId != null && dto.assignerId.length > 0*/AND (issue.assigner_id IN /*dto.assignerIdWithoutUnset*/(1)
  /*IF dto.unsetAssigner*/OR issue.assigner_id IS NULL/*END*/)/*END*/
/*IF dto.createdUserId != null && dto.createdUserId.length > 0*/AND issue.created_user_id IN /*dto.createdUserId*/(1)/*END*/
/*IF dto.resolutionId != null && dto.resolutionId.length > 0*/AND (issue.resolution_id IN /*dto.resolutionIdWithoutUnset*/(1)
  /*IF dto.unsetResolution*/OR issue.resolution_id IS NULL/*END*/)/*END*/
/*IF dto.file != null && (1 in dto.file)*/AND EXISTS (SELECT 1 FROM attachment a WHERE a.issue_id = issue.id)/*END*/
/*IF dto.file != null && (2 in dto.file)*/AND EXISTS (SELECT 1 FROM issue_shared_file_link isf WHERE isf.issue_id = issue.id)/*END*/
/*IF dto.createdRangeBegin != null*/AND issue.created >= /*dto.createdRangeBegin*/'2000-01-01'/*END*/
/*IF dto.createdRangeEnd != null*/AND issue.created < /*dto.createdRangeEnd*/'2100-01-01'/*END*/
/*IF dto.updatedRangeBegin != null*/AND issue.updated >= /*dto.updatedRangeBegin*/'2000-01-01'/*END*/
/*IF dto.updatedRangeEnd != null*/AND issue.updated < /*dto.updatedRangeEnd*/'2100-01-01'/*END*/
/*IF dto.startDateRangeBegin != null*/AND issue.start_date >= /*dto.startDateRangeBegin*/'2000-01-01'/*END*/
/*IF dto.startDateRangeEnd != null*/AND issue.start_date < /*dto.startDateRangeEnd*/'2100-01-01'/*END*/
/*IF dto.limitDateRangeBegin != null*/AND issue.limit_date >= /*dto.limitDateRangeBegin*/'2000-01-01'/*END*/
/*IF dto.limitDateRangeEnd != null*/AND issue.limit_date < /*dto.limitDateRangeEnd*/'2100-01-01'/*END*/
/*IF dto.parentChildIssue != null && dto.parentChildIssue.length > 0*/AND (1 = 0
  /*IF dto.findNotChildIssues()*/OR issue.parent_issue_id IS NULL/*END*/
  /*IF dto.findChildIssues()*/OR issue.parent_issue_id IS NOT NULL/*END*/
  /*IF 3 in dto.parentChildIssue*/OR (issue.parent_issue_id IS NULL AND NOT EXISTS (SELECT 1 FROM issue ch WHERE ch.parent_issue_id = issue.id))/*END*/
  /*IF dto.findParentIssues()*/OR EXISTS (SELECT 1 FROM issue ch WHERE ch.parent_issue_id = issue.id)/*END*/)/*END*/
/*IF dto.parentIssueId != null && dto.parentIssueId.length > 0*/AND issue.parent_issue_id IN /*dto.parentIssueId*/(1)/*END*/
/*IF dto.queryResultId != null*/AND issue.id IN /*dto.queryResultId*/(1)/*END*/
ORDER BY /*IF dto.attributeSort*//*$dto.attributeSortField*/, /*END*/
/*IF dto.sort == "ISSUE_TYPE"*/issue_type.display_order/*END*//*IF dto.sort == "COMPONENT"*/(SELECT c.display_order FROM component c WHERE c.id = issue.component_id)/*END*//*IF dto.sort == "VERSION"*/(SELECT v.display_order FROM version v WHERE v.id = issue.affected_version_id)/*END*/
/*IF dto.sort == "MILESTONE"*/(SELECT v.display_order FROM version v WHERE v.id = issue.fixed_version_id)/*END*//*IF dto.sort == "SUMMARY"*/issue.summary/*END*//*IF dto.sort == "STATUS"*/status.display_order/*END*/
/*IF dto.sort == "PRIORITY"*/issue.priority/*END*//*IF dto.sort == "CREATED"*/issue.created/*END*//*IF dto.sort == "UPDATED"*/issue.updated/*END*/
/*IF dto.sort == "CREATED_USER_ID"*/created_user.name/*END*//*IF dto.sort == "UPDATED_USER_ID"*/updated_user.name/*END*//*IF dto.sort == "ASSIGNER"*/assigner.name/*END*/
/*IF dto.sort == "START_DATE"*/issue.start_date/*END*//*IF dto.sort == "LIMIT_DATE"*/issue.limit_date/*END*//*IF dto.sort == "ESTIMATED_HOURS"*/issue.estimated_hours/*END*/
/*IF dto.sort == "ACTUAL_HOURS"*/issue.actual_hours/*END*//*IF dto.sort == "LIMIT_DATE,PRIORITY"*/issue.limit_date /*IF dto.order*/ASC-- ELSE DESC/*END*/, issue.priority/*END*//*IF dto.sort == "PROJECT"*/project.project_key/*END*/
/*IF dto.sort == "FILE_ATTACHMENT"*/(SELECT COUNT(*) FROM attachment a WHERE a.issue_id = issue.id)/*END*//*IF dto.sort == "FILE_SHARED"*/(SELECT COUNT(*) FROM issue_shared_file_link isf WHERE isf.issue_id = issue.id)/*END*//*IF dto.sort == "CHILD_ISSUE"*/(SELECT COUNT(*) FROM issue ch WHERE ch.parent_issue_id = issue.id)/*END*/

/*IF !dto.attributeSort && dto.sort != null && dto.sort != "ID"*/ /*IF dto.order*/ASC-- ELSE DESC/*END*/, /*END*/issue.id /*IF dto.order*/ASC-- ELSE DESC/*END*/
