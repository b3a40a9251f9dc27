SELECT * FROM issue_multi_update_transaction WHERE mail_sent = /*mail_sent*/false ORDER BY id
/*IF limit != null*/LIMIT /*limit*/10/*END*/
