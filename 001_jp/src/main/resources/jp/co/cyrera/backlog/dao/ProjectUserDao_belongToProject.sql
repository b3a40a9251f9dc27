SELECT COUNT(*) > 0 FROM (
	SELECT project_user.user_id FROM project_user WHERE project_user.project_id = /*projectId*/1 AND project_user.user_id = /*userId*/1
	UNION ALL
	SELECT party_user.user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
	WHERE project_party.project_id = /*projectId*/1 AND party_user.user_id = /*userId*/1
) members
