SELECT COUNT(DISTINCT star.presenter_id) FROM star
WHERE star.project_id IN /*projectIds*/(1,2) AND star.url = /*url*/'a'
AND star.created >= CAST(/*sunday*/'2000-01-09' AS TIMESTAMP) - INTERVAL '7 days' AND star.created < /*sunday*/'2000-01-09'
