SELECT * FROM issue_multi_update_log WHERE tx_id = /*id*/1 ORDER BY id
