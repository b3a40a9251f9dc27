DELETE FROM attribute WHERE id = /*id*/1
