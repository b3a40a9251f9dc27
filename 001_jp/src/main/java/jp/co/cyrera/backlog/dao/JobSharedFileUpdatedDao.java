/*
 * Declares a queue of shared-file update jobs: insert, a batch read oldest first, and deletion
 * singly or by an array of ids.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.JobSharedFileUpdated;

public interface JobSharedFileUpdatedDao {
    public static final Class<?> BEAN = JobSharedFileUpdated.class;

    public void insert(JobSharedFileUpdated job);

    public void delete(JobSharedFileUpdated job);

    public static final String getJobs_ARGS = "limit";
    /**
     * 1=1 is an always-true filter so that ORDER BY and LIMIT can follow. At most limit rows are
     * returned, oldest created first.
     */
    public static final String getJobs_QUERY = "1=1 ORDER BY created LIMIT /*limit*/";
    public List<JobSharedFileUpdated> getJobs(int limit);

    public static final String deleteByIds_ARGS = "ids";
    public void deleteByIds(Long[] ids);
}
