DELETE FROM star WHERE project_id = /*projectId*/1 AND (url = /*url*/'a' OR url LIKE /*commentUrl*/'a#comment-%')
