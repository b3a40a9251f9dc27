SELECT users.* FROM users
WHERE users.space_id = /*condition.spaceId*/1 AND users.disabled = 0
/*IF condition.keyword != null && condition.keyword != ""*/AND (users.user_id LIKE CONCAT('%', /*condition.keyword*/'a', '%') OR users.name LIKE CONCAT('%', /*condition.keyword*/'a', '%') OR users.mail_address LIKE CONCAT('%', /*condition.keyword*/'a', '%'))/*END*/
/*IF condition.partyId != null*/AND users.id IN (SELECT party_user.user_id FROM party_user WHERE party_user.party_id = /*condition.partyId*/1)/*END*/
/*IF condition.roleTypeId != null*/AND users.role_type = /*condition.roleTypeId*/1/*END*/
ORDER BY
/*IF condition.sort == "userId"*/users.user_id/*END*/
/*IF condition.sort == "name"*/users.name/*END*/
/*IF condition.sort == "mail"*/users.mail_address/*END*/
/*IF condition.sort == "roleType"*/users.role_type/*END*/
/*IF condition.sort == "lastLoginTime"*/users.last_login_time/*END*/
/*IF condition.sort == null*/users.id/*END*/
/*IF condition.order*/ASC-- ELSE DESC
/*END*/, users.id
