SELECT webhook_execution_history.* FROM webhook_execution_history
WHERE webhook_execution_history.project_id = /*projectId*/1
ORDER BY webhook_execution_history.id DESC
LIMIT /*limit*/20 OFFSET /*offset*/0
