SELECT shared_file.* FROM shared_file
WHERE shared_file.project_id = /*condition.projectId*/1
/*IF condition.fromDate != null*/AND shared_file.updated >= /*condition.fromDate*/'2000-01-01 00:00:00'/*END*/
/*IF condition.toDate != null*/AND shared_file.updated <= /*condition.toDate*/'2000-01-01 00:00:00'/*END*/
/*IF condition.updatedUserId != null*/AND shared_file.updated_user_id = /*condition.updatedUserId*/1/*END*/
/*IF condition.query != null && condition.query != ""*/AND shared_file.name LIKE /*condition.queryLike*/'%a%'/*END*/
/*IF condition.sort == "UPDATED"*/ORDER BY shared_file.updated DESC, shared_file.id-- ELSE ORDER BY shared_file.dir, shared_file.name
/*END*/
