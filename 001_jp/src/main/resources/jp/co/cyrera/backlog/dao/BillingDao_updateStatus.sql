UPDATE billing SET status = /*to*/2
WHERE space_id = /*spaceId*/1 AND started_on = /*startedOn*/'2000-01-01' AND status = /*from*/1
