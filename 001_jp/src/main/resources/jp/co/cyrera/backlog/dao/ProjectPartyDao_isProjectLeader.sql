SELECT COUNT(*) > 0 FROM project_party
WHERE project_party.project_id = /*projectId*/1 AND project_party.party_id = /*partyId*/1 AND project_party.project_leader = TRUE
