SELECT subversion.* FROM subversion WHERE subversion.project_id IN /*projectIds*/(1,2) ORDER BY subversion.project_id
