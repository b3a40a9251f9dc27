SELECT * FROM default_issue_type WHERE lang = /*LANG*/'ja' ORDER BY display_order, id
