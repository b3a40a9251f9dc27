DELETE FROM space_order WHERE created < /*limit_date*/'2000-01-01 00:00:00'
