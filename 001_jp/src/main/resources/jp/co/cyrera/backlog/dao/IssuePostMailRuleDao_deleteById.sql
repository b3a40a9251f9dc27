DELETE FROM issue_post_mail_rule WHERE id = /*id*/1
