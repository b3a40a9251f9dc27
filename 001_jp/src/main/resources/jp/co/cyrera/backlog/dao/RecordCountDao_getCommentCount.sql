SELECT COUNT(*) FROM comment WHERE comment.project_id = /*projectId*/1
