SELECT users.* FROM users WHERE users.id IN /*ids*/(1) ORDER BY users.id
