DELETE FROM attribute_issue_type WHERE attribute_id = /*attributeId*/1
