SELECT * FROM licence_change_request
WHERE space_id = /*spaceId*/1 AND close = FALSE AND to_licence_type_id < from_licence_type_id
  AND changed_on <= /*date*/'2000-01-01'
ORDER BY changed_on DESC, id DESC
LIMIT 1
