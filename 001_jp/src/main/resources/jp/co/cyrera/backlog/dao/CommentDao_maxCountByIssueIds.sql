SELECT COALESCE(MAX(t.cnt), 0) FROM (
  SELECT COUNT(*) AS cnt FROM comment WHERE issue_id IN /*issue_ids*/(1) GROUP BY issue_id) t
