DELETE FROM job_page_updated WHERE id IN /*ids*/(1)
