DELETE FROM job_shared_file_updated WHERE id IN /*ids*/(1)
