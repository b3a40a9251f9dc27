SELECT COUNT(*) FROM issue_component WHERE link_id = /*componentId*/1
