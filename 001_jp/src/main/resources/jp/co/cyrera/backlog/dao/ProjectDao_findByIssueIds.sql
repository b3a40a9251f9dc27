SELECT project.* FROM project
WHERE project.id IN (SELECT issue.project_id FROM issue WHERE issue.id IN /*issue_ids*/(1,2)) AND project.disabled = 0
ORDER BY project.display_order, project.id
