SELECT users.* FROM users
INNER JOIN party_user ON party_user.user_id = users.id
WHERE users.space_id = /*spaceId*/1 AND party_user.party_id = /*partyId*/1 AND users.disabled = 0
ORDER BY users.name
