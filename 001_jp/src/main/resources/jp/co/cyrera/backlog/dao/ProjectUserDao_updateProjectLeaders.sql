UPDATE project_user SET project_leader = /*isProjectLeader*/TRUE
WHERE project_id = /*projectId*/1 AND user_id IN /*userIds*/(1)
