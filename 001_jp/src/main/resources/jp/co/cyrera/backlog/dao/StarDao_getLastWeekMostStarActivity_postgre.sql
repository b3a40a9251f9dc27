SELECT star.*, users.id AS id_1, users.space_id AS space_id_1, users.user_id AS user_id_1, users.name AS name_1,
	users.mail_address AS mail_address_1, users.role_type AS role_type_1, users.lang AS lang_1, users.icon AS icon_1, users.disabled AS disabled_1
FROM star LEFT OUTER JOIN users ON users.id = star.award_id
WHERE star.project_id IN /*projectIds*/(1,2) AND star.url = /*url*/'a'
AND star.created >= CAST(/*sunday*/'2000-01-09' AS TIMESTAMP) - INTERVAL '7 days' AND star.created < /*sunday*/'2000-01-09'
ORDER BY star.created DESC, star.id DESC
LIMIT 1
