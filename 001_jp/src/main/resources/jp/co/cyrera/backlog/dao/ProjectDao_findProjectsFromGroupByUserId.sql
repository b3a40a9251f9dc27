SELECT project.* FROM project
WHERE project.id IN (
	SELECT project_party.project_id FROM project_party INNER JOIN party_user ON party_user.party_id = project_party.party_id
	WHERE party_user.user_id = /*userId*/1
) AND project.disabled = 0
ORDER BY project.display_order, project.id
