DELETE FROM star_notify WHERE star_id IN /*starIds*/(1,2) AND created < /*before*/'2000-01-01 00:00:00'
