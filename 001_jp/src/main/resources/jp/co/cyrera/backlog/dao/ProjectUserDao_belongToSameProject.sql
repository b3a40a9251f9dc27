SELECT COUNT(*) > 0 FROM (
	SELECT project_user.project_id, project_user.user_id FROM project_user
	UNION
	SELECT project_party.project_id, party_user.user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
) m1 INNER JOIN (
	SELECT project_user.project_id, project_user.user_id FROM project_user
	UNION
	SELECT project_party.project_id, party_user.user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
) m2 ON m2.project_id = m1.project_id
WHERE m1.user_id = /*user_id_1*/1 AND m2.user_id = /*user_id_2*/2
