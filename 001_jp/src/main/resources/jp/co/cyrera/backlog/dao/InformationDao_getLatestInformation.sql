SELECT information.* FROM information
WHERE information.title = /*infoKey*/'x' AND information.lang = /*lang*/'ja'
  AND information.created <= /*now*/'2000-01-01'
/*IF updatedAfter != null*/AND information.updated > /*updatedAfter*/'2000-01-01'/*END*/
ORDER BY information.created DESC, information.id DESC
LIMIT 1
