SELECT issue_affectedversion.*, version.id AS id_0, version.project_id AS project_id_0, version.name AS name_0, version.display_order AS display_order_0
FROM issue_affectedversion
  LEFT OUTER JOIN version ON issue_affectedversion.link_id = version.id
WHERE issue_affectedversion.issue_id = /*issueId*/1
ORDER BY version.display_order, version.name
