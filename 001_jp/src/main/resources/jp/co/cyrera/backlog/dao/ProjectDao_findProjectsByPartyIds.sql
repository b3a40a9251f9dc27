SELECT project.* FROM project
WHERE project.id IN (SELECT project_party.project_id FROM project_party WHERE project_party.party_id IN /*partyIds*/(1,2))
AND project.disabled = 0
ORDER BY project.display_order, project.id
