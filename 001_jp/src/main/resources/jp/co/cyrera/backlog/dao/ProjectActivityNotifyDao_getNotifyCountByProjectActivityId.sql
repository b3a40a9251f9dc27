SELECT COUNT(*) FROM project_activity_notify
WHERE project_activity_id = /*project_activity_id*/1 AND user_id = /*user_id*/1
/*IF latest_id != null*/AND id >= /*latest_id*/1/*END*/
