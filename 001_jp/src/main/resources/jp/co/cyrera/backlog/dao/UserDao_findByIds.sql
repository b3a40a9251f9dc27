SELECT users.* FROM users WHERE users.id IN /*userIds*/(1) ORDER BY users.name
