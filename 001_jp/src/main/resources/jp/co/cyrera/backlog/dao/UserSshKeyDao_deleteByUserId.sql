DELETE FROM user_ssh_key WHERE user_id = /*userId*/1
