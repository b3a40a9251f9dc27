SELECT COUNT(*)
FROM party_user
  INNER JOIN users u ON party_user.user_id = u.id
WHERE party_user.party_id = /*condition.partyId*/1
/*IF condition.spaceId != null*/AND u.space_id = /*condition.spaceId*/1/*END*/
