SELECT billing.* FROM billing
WHERE billing.space_id = /*spaceId*/1 AND billing.amount = /*amount*/1000
  AND EXISTS (SELECT 1 FROM paypal_subscription ps WHERE ps.space_id = billing.space_id AND ps.profile_id = /*profileId*/'x')
  AND billing.started_on <= /*date*/'2000-01-01' AND billing.expired_on >= /*date*/'2000-01-01'
ORDER BY billing.started_on DESC, billing.id DESC
LIMIT 1
