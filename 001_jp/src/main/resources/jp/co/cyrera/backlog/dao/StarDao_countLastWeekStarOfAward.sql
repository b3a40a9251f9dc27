SELECT COUNT(*) FROM star
WHERE star.project_id IN /*projectIds*/(1,2) AND star.award_id = /*awardId*/1
AND star.created >= DATE_SUB(/*endDate*/'2000-01-09', INTERVAL 7 DAY) AND star.created < /*endDate*/'2000-01-09'
