UPDATE project_user SET project_leader = /*isProjectLeader*/TRUE
WHERE project_id IN /*projectIds*/(1) AND user_id = /*userId*/1
