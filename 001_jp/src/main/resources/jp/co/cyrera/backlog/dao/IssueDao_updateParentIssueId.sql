UPDATE issue SET parent_issue_id = NULL WHERE id IN /*ids*/(1)
