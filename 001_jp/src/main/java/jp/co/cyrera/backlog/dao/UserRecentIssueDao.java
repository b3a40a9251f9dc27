/*
 * Tracks issues a user viewed recently. The single lookup and the newest-first list both skip
 * entries whose project is disabled. deleteNotProjectUser takes a project id and binds it as
 * project_id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.UserRecentIssue;

public abstract interface UserRecentIssueDao
{
	public static final Class<?> BEAN = UserRecentIssue.class;

	public static final String get_ARGS = "user_id,project_id,issue_id";
	/**
	 * All three keys must match and the project must be enabled, so an entry for a disabled
	 * project's issue is not found.
	 */
	public static final String get_QUERY = "user_recent_issue.user_id=/*user_id*/ AND user_recent_issue.project_id=/*project_id*/ AND user_recent_issue.issue_id=/*issue_id*/ AND project.disabled=0";
	public static final String findByUserId_ARGS = "user_id, limit";
	/**
	 * LIMIT is bound from limit; a limit of 5 returns the five newest rows by created.
	 */
	public static final String findByUserId_QUERY = "user_recent_issue.user_id=/*user_id*/ AND project.disabled=0 ORDER BY created DESC LIMIT /*limit*/";
	public static final String deleteNotProjectUser_ARGS = "project_id";

	public abstract void insert(UserRecentIssue userRecentIssue);

	public abstract void delete(UserRecentIssue userRecentIssue);

	public abstract UserRecentIssue get(Integer userId, Integer projectId, Integer issueId);

	public abstract List<UserRecentIssue> findByUserId(Integer userId, int limit);

	public abstract void deleteNotProjectUser(Integer projectId);
}
