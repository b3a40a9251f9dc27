SELECT webhook_execution_history.* FROM webhook_execution_history
WHERE webhook_execution_history.project_id = /*projectId*/1 AND webhook_execution_history.id = /*historyId*/1
