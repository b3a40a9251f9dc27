SELECT party.*, project_party.project_id, project_party.created AS project_party_created, project_party.updated AS project_party_updated
FROM party INNER JOIN project_party ON project_party.party_id = party.id
WHERE project_party.project_id = /*projectId*/1
ORDER BY party.display_order, party.id
