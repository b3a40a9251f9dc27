/*
 * Declares one insert for job failure causes, returning an int count.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.JobFailCause;

public interface JobFailCauseDao {
	public static final Class<?> BEAN = JobFailCause.class;

	public int insert(JobFailCause jobFailCause);
}
