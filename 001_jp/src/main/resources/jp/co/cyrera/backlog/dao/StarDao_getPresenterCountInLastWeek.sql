SELECT COUNT(DISTINCT star.presenter_id) FROM star
WHERE star.project_id IN /*projectIds*/(1,2) AND star.url = /*url*/'a'
AND star.created >= DATE_SUB(/*sunday*/'2000-01-09', INTERVAL 7 DAY) AND star.created < /*sunday*/'2000-01-09'
