SELECT star.*,
	presenter.id AS id_0, presenter.space_id AS space_id_0, presenter.user_id AS user_id_0, presenter.name AS name_0,
	presenter.mail_address AS mail_address_0, presenter.lang AS lang_0, presenter.timezone AS timezone_0, presenter.icon AS icon_0,
	award.id AS id_1, award.space_id AS space_id_1, award.user_id AS user_id_1, award.name AS name_1,
	award.mail_address AS mail_address_1, award.lang AS lang_1, award.timezone AS timezone_1, award.icon AS icon_1,
	project.id AS id_2, project.space_id AS space_id_2, project.project_key AS project_key_2, project.name AS name_2
FROM star
INNER JOIN star_notify ON star_notify.star_id = star.id
LEFT OUTER JOIN users presenter ON presenter.id = star.presenter_id
LEFT OUTER JOIN users award ON award.id = star.award_id
LEFT OUTER JOIN project ON project.id = star.project_id
ORDER BY star.award_id, star.created, star.id
