SELECT star.url FROM star
WHERE star.project_id IN /*projectIds*/(1,2)
AND star.created >= DATE_SUB(/*sunday*/'2000-01-09', INTERVAL 7 DAY) AND star.created < /*sunday*/'2000-01-09'
/*IF notRegexpQuery != null*/AND star.url NOT REGEXP /*notRegexpQuery*/'^x$'/*END*/
/*IF notLikeQuery1 != null*/AND star.url NOT LIKE /*notLikeQuery1*/'x%'/*END*/
/*IF notLikeQuery2 != null*/AND star.url NOT LIKE /*notLikeQuery2*/'x%'/*END*/
GROUP BY star.url
ORDER BY COUNT(*) DESC, MIN(star.created)
