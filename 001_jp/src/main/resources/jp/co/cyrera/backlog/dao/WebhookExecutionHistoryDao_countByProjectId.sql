SELECT COUNT(*) FROM webhook_execution_history WHERE webhook_execution_history.project_id = /*projectId*/1
