SELECT MIN(t.updated) FROM (
  SELECT updated FROM login_history WHERE user_id = /*user_id*/1 ORDER BY updated DESC LIMIT /*count*/10) t
