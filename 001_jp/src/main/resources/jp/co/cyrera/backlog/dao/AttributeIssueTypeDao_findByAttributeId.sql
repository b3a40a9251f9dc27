SELECT attribute_issue_type.*, issue_type.id AS id_0, issue_type.project_id AS project_id_0, issue_type.name AS name_0,
  issue_type.color AS color_0, issue_type.display_order AS display_order_0
FROM attribute_issue_type
  INNER JOIN attribute ON attribute_issue_type.attribute_id = attribute.id
  LEFT OUTER JOIN issue_type ON attribute_issue_type.issue_type_id = issue_type.id
WHERE attribute_issue_type.attribute_id = /*attributeId*/1 AND attribute.project_id = /*projectId*/1
ORDER BY issue_type.display_order
