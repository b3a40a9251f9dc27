/*
 * Tracks wiki or document pages a user viewed recently, in the same way as the recent-issue DAO.
 * Lookups skip disabled projects, and deleteNotProjectUser binds one project id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.UserRecentPage;

public abstract interface UserRecentPageDao
{
	public static final Class<?> BEAN = UserRecentPage.class;

	public static final String get_ARGS = "user_id,project_id,page_id";
	/**
	 * All three keys must match and the project must be enabled, or nothing is returned.
	 */
	public static final String get_QUERY = "user_recent_page.user_id=/*user_id*/ AND user_recent_page.project_id=/*project_id*/ AND user_recent_page.page_id=/*page_id*/ AND project.disabled=0";
	public static final String findByUserId_ARGS = "user_id,limit";
	/**
	 * Newest first by created, capped by the bound limit; a limit of 10 gives at most ten rows.
	 */
	public static final String findByUserId_QUERY = "user_recent_page.user_id=/*user_id*/ AND project.disabled=0 ORDER BY created DESC LIMIT /*limit*/";
	public static final String deleteNotProjectUser_ARGS = "project_id";

	public abstract void insert(UserRecentPage userRecentPage);

	public abstract void delete(UserRecentPage userRecentPage);

	public abstract UserRecentPage get(Integer userId, Integer projectId, Integer pageId);

	public abstract List<UserRecentPage> findByUserId(Integer userId, int limit);

	public abstract void deleteNotProjectUser(Integer projectId);
}
