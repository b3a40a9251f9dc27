SELECT users.* FROM users
WHERE users.space_id = /*spaceId*/1 AND users.disabled = 0
/*IF roleType != null*/AND users.role_type = /*roleType*/1/*END*/
/*IF partyId != null*/AND users.id IN (SELECT party_user.user_id FROM party_user WHERE party_user.party_id = /*partyId*/1)/*END*/
ORDER BY users.name
