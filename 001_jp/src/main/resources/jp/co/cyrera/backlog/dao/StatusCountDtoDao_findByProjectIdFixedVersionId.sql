SELECT status.id, status.label, status.display_order, COUNT(issue.id) AS count FROM status
LEFT OUTER JOIN issue ON issue.status_id = status.id AND issue.project_id = /*project_id*/1
	AND issue.id IN (SELECT issue_fixedversion.issue_id FROM issue_fixedversion WHERE issue_fixedversion.link_id = /*version_id*/1)
GROUP BY status.id, status.label, status.display_order
ORDER BY status.display_order, status.id
