UPDATE project_party SET project_leader = /*isProjectLeader*/TRUE
WHERE project_id = /*projectId*/1 AND party_id IN /*partyIds*/(1,2)
