UPDATE star SET url = REPLACE(url, CONCAT('/', /*oldKey*/'A', '-'), CONCAT('/', /*newKey*/'B', '-'))
WHERE project_id = /*projectId*/1
