DELETE FROM reminder WHERE created < /*date*/'2000-01-01 00:00:00'
