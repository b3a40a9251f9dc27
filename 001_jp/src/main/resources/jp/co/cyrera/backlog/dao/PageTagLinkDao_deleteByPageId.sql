DELETE FROM page_tag_link WHERE page_id = /*page_id*/1
