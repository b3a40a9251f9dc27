SELECT users.* FROM users
WHERE users.space_id = /*spaceId*/1 AND users.disabled = 0
AND users.id IN (
	SELECT project_user.user_id FROM project_user WHERE project_user.project_id IN /*projectIds*/(1)
	UNION
	SELECT party_user.user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
	WHERE project_party.project_id IN /*projectIds*/(1)
)
ORDER BY users.name
