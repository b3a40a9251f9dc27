UPDATE attribute_issue_type SET issue_type_id = /*newIssueTypeId*/2
WHERE attribute_id IN /*attributeIds*/(1) AND issue_type_id = /*oldIssueTypeId*/1
