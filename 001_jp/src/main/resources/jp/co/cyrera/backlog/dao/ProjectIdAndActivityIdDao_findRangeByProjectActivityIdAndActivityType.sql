SELECT project_activity.project_id, project_activity.id AS activity_id FROM project_activity
WHERE project_activity.id BETWEEN /*firstActivityId*/1 AND /*lastActivityId*/2
AND project_activity.type IN /*activityTypes*/(1,2)
AND project_activity.project_id IN /*projectIds*/(1,2)
ORDER BY project_activity.id DESC
