/*
 * Declares insert for job parameters and a lookup of every parameter row for one job queue entry.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.JobParameter;

public interface JobParameterDao {

	public static final Class<?> BEAN = JobParameter.class;

	public int insert(JobParameter jobParameter);

	public static final String findByJobQueueId_ARGS = "jobQueueId";

	public static final String findByJobQueueId_QUERY = "JOB_QUEUE_ID=/*jobQueueID*/1";

	/**
	 * Returns a list, since one queue entry may carry several parameters.
	 */
	public List<JobParameter> findByJobQueueId(Long jobQueueId);
}
