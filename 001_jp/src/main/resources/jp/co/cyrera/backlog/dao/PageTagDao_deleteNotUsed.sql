DELETE FROM page_tag WHERE project_id = /*project_id*/1
  AND NOT EXISTS (SELECT 1 FROM page_tag_link WHERE page_tag_link.page_tag_id = page_tag.id)
