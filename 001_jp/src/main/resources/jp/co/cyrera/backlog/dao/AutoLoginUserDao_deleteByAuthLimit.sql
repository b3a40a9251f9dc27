DELETE FROM autologin_user WHERE created < /*limitDate*/'2000-01-01'
