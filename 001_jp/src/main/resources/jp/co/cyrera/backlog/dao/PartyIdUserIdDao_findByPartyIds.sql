SELECT party_id, user_id FROM party_user WHERE party_id IN /*partyIds*/(1) ORDER BY party_id, user_id
