SELECT COUNT(*) FROM users
WHERE users.space_id = /*condition.spaceId*/1 AND users.disabled = 0
/*IF condition.keyword != null && condition.keyword != ""*/AND (users.user_id LIKE CONCAT('%', /*condition.keyword*/'a', '%') OR users.name LIKE CONCAT('%', /*condition.keyword*/'a', '%') OR users.mail_address LIKE CONCAT('%', /*condition.keyword*/'a', '%'))/*END*/
/*IF condition.partyId != null*/AND users.id IN (SELECT party_user.user_id FROM party_user WHERE party_user.party_id = /*condition.partyId*/1)/*END*/
/*IF condition.roleTypeId != null*/AND users.role_type = /*condition.roleTypeId*/1/*END*/
