SELECT space.* FROM space
WHERE space.id IN (SELECT users.space_id FROM users WHERE users.mail_address = /*mailAddress*/'a@mail.example' AND users.disabled = 0)
ORDER BY space.id
