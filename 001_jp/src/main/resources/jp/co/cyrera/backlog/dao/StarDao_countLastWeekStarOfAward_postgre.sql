SELECT COUNT(*) FROM star
WHERE star.project_id IN /*projectIds*/(1,2) AND star.award_id = /*awardId*/1
AND star.created >= CAST(/*endDate*/'2000-01-09' AS TIMESTAMP) - INTERVAL '7 days' AND star.created < /*endDate*/'2000-01-09'
