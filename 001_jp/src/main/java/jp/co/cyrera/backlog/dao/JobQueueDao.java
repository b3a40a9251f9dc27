/*
 * Declares the job queue: insert and update entries, claim the least recently updated entries of a
 * job under a row lock, and purge entries in a given status last updated before a cut-off.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.JobQueue;

public interface JobQueueDao {
	public static final Class<?> BEAN = JobQueue.class;

	public int insert(JobQueue jobQueue);

	public int update(JobQueue jobQueue);

	public static final String findFirstUpadtedByNameAndStatusForUpdate_ARGS = "jobName, status, limit";

	/**
	 * FOR UPDATE locks the selected rows until the transaction ends, so claimed entries should be
	 * updated in that same transaction. Rows come least recently updated first, up to limit.
	 */
	public static final String findFirstUpadtedByNameAndStatusForUpdate_QUERY = "JOB_NAME=/*jobName*/'jobname' AND STATUS=/*status*/0 ORDER BY UPDATED ASC LIMIT /*limit*/1 FOR UPDATE";
	public List<JobQueue> findFirstUpadtedByNameAndStatusForUpdate(String name, Integer status, int limit);

	public static final String deleteExpiredsByStatus_ARGS = "status,expire,limit";

	public static final String deleteExpiredsByStatus_SQL = "DELETE FROM job_queue WHERE status = /*status*/2 AND updated < /*expire*/'2014-04-01 00:00:00' LIMIT /*limit*/1";
	/**
	 * PostgreSQL has no LIMIT on DELETE, so this variant picks the ids in a subquery that applies
	 * the limit.
	 */
	public static final String deleteExpiredsByStatus_postgre_SQL = "DELETE FROM job_queue WHERE id IN (" +
			"  SELECT id FROM job_queue" +
			"     WHERE status = /*status*/2" +
			"      AND updated < /*expire*/'2014-04-01 00:00:00' LIMIT /*limit*/1)";

	/**
	 * Returns the number of rows deleted, at most limit. A result below limit means no more
	 * expired rows matched.
	 */
	public int deleteExpiredsByStatus(Integer status, Date expireDate, int limit);
}
