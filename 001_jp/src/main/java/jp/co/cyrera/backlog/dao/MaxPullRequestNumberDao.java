/*
 * Declares insert, update and delete for the per-repository maximum pull request number, plus a
 * lookup by repository id.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.MaxPullRequestNumber;

public interface MaxPullRequestNumberDao {

	public static final Class<?> BEAN = MaxPullRequestNumber.class;

	public void insert(MaxPullRequestNumber entity);

	public void delete(MaxPullRequestNumber entity);

	public void update(MaxPullRequestNumber entity);

	public static final String find_ARGS = "repositoryId";
	/**
	 * Filters on REPOSITORY_ID and returns one object, so one row per repository is expected.
	 */
	public static final String find_QUERY = "max_pull_request_number.REPOSITORY_ID = /*repositoryId*/";

	public MaxPullRequestNumber find(Integer repositoryId);
}
