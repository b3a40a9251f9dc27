SELECT * FROM issue_type WHERE id = /*ID*/1
