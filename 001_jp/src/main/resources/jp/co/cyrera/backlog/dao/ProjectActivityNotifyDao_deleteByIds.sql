DELETE FROM project_activity_notify WHERE id IN /*ids*/(1)
