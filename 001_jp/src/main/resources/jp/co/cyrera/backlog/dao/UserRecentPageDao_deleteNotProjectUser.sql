DELETE FROM user_recent_page WHERE project_id = /*project_id*/1
AND user_id NOT IN (SELECT project_user.user_id FROM project_user WHERE project_user.project_id = /*project_id*/1)
AND user_id NOT IN (
	SELECT party_user.user_id FROM party_user INNER JOIN project_party ON project_party.party_id = party_user.party_id
	WHERE project_party.project_id = /*project_id*/1
)
