SELECT * FROM notify_resource WHERE project_activity_notify_id IN /*ids*/(1) ORDER BY id
