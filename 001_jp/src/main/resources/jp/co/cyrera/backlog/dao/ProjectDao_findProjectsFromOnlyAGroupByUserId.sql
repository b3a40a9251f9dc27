SELECT project.* FROM project
INNER JOIN project_party ON project_party.project_id = project.id AND project_party.party_id = /*partyId*/1
WHERE project.disabled = 0
AND NOT EXISTS (SELECT 1 FROM project_user WHERE project_user.project_id = project.id AND project_user.user_id = /*userId*/1)
AND NOT EXISTS (
	SELECT 1 FROM project_party other INNER JOIN party_user ON party_user.party_id = other.party_id
	WHERE other.project_id = project.id AND other.party_id <> /*partyId*/1 AND party_user.user_id = /*userId*/1
)
ORDER BY project.display_order, project.id
