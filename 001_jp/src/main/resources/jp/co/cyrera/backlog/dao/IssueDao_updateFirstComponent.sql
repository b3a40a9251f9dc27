UPDATE issue SET component_id = (SELECT MIN(ic.link_id) FROM issue_component ic WHERE ic.issue_id = issue.id)
WHERE id IN /*ids*/(1)
