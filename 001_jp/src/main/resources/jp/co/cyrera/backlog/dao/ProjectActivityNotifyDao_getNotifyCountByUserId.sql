SELECT COUNT(*) FROM (
  SELECT id FROM project_activity_notify WHERE user_id = /*user_id*/1
/*IF max_id != null*/AND id > /*max_id*/1/*END*/
/*IF min_id != null*/AND id < /*min_id*/1/*END*/
  ORDER BY id DESC LIMIT /*limit*/21) t
