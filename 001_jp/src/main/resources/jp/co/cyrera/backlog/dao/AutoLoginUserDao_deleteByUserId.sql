DELETE FROM autologin_user WHERE user_id = /*userId*/1
