INSERT INTO issue_post_mail_source (issue_post_mail_log_id, charset, mail_source, created_user_id, created, updated_user_id, updated)
SELECT /*issuePostMailLogId*/1, /*charset*/'UTF-8', job_blob_parameter.data, NULL, /*created*/'2000-01-01', NULL, /*created*/'2000-01-01'
FROM job_blob_parameter WHERE job_blob_parameter.job_queue_id = /*jobQueueId*/1
