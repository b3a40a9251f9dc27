UPDATE invoice SET status = /*toStatus*/2
WHERE billing_id = /*billingId*/1 AND status = /*fromStatus*/1
