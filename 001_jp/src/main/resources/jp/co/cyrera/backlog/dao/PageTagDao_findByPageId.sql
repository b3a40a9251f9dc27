SELECT page_tag.* FROM page_tag
  INNER JOIN page_tag_link ON page_tag_link.page_tag_id = page_tag.id
WHERE page_tag_link.page_id = /*page_id*/1
ORDER BY page_tag_link.display_order, page_tag.id
