SELECT project_party.* FROM project_party WHERE project_party.project_id IN /*projectIds*/(1,2)
ORDER BY project_party.project_id, project_party.party_id
