DELETE FROM reminder WHERE user_id = /*userId*/1
