DELETE FROM remote_address WHERE space_id = /*spaceId*/1
