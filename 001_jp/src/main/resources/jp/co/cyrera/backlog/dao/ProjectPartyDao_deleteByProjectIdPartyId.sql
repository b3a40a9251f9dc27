DELETE FROM project_party WHERE project_id = /*projectId*/1 AND party_id = /*partyId*/1
