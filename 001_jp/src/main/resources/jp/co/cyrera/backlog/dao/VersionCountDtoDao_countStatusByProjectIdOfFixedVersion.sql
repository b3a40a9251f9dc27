SELECT version.*,
	SUM(CASE WHEN issue.status_id = 1 THEN 1 ELSE 0 END) AS count_open,
	SUM(CASE WHEN issue.status_id = 2 THEN 1 ELSE 0 END) AS count_progress,
	SUM(CASE WHEN issue.status_id = 3 THEN 1 ELSE 0 END) AS count_resolved,
	SUM(CASE WHEN issue.status_id = 4 THEN 1 ELSE 0 END) AS count_closed
FROM version
LEFT OUTER JOIN issue_fixedversion ON issue_fixedversion.link_id = version.id
LEFT OUTER JOIN issue ON issue.id = issue_fixedversion.issue_id
WHERE version.project_id = /*project_id*/1
GROUP BY version.id
ORDER BY version.display_order, version.id
