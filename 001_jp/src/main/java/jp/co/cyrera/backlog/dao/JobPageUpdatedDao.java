/*
 * Declares a queue of page-update jobs: rows are inserted, read oldest first in batches, then
 * deleted singly or by an array of ids.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.JobPageUpdated;

public interface JobPageUpdatedDao {
	public static final Class<?> BEAN = JobPageUpdated.class;

	public void insert(JobPageUpdated jobPageUpdateds);

	public void delete(JobPageUpdated jobPageUpdateds);

	public static final String getJobs_ARGS = "limit";
	/**
	 * 1=1 gives an always-true filter so that ORDER BY and LIMIT can follow. At most limit rows
	 * are returned, oldest created first.
	 */
	public static final String getJobs_QUERY = "1=1 ORDER BY created LIMIT /*limit*/";

	public List<JobPageUpdated> getJobs(int limit);

	public static final String deleteByIds_ARGS = "ids";
	public void deleteByIds(Long[] ids);

	public void insertWithPageIdAndType(JobPageUpdated jobPageUpdated);

}
