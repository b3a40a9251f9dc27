DELETE FROM issue_filter_condition WHERE id = /*id*/1
