SELECT COUNT(*) FROM page_tag_link WHERE page_tag_id = /*page_tag_id*/1
