SELECT issue_attribute.*, issue.id AS id_0, issue.project_id AS project_id_0, issue.key_id AS key_id_0, issue.summary AS summary_0
FROM issue_attribute
  LEFT OUTER JOIN issue ON issue_attribute.issue_id = issue.id
WHERE issue_attribute.attribute_id = /*attributeId*/1
ORDER BY issue_attribute.id
