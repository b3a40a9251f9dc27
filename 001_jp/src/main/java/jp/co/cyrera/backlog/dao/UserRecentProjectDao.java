/*
 * Lists the projects a user used recently and removes entries by project id. Entries for disabled
 * projects are never listed.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.UserRecentProject;

public abstract interface UserRecentProjectDao
{
	public static final Class<?> BEAN = UserRecentProject.class;

	public static final String findByUserId_ARGS = "user_id";
	/**
	 * Rows are sorted newest first by created, with updated ordering rows that share a created
	 * value. No row cap is applied here.
	 */
	public static final String findByUserId_QUERY = "user_recent_project.user_id=/*user_id*/1 AND project.disabled=0 ORDER BY created DESC, updated DESC";
	public static final String deleteNotProjectUser_ARGS = "project_id";

	public abstract void insert(UserRecentProject userRecentProject);

	public abstract void delete(UserRecentProject userRecentProject);

	public abstract List<UserRecentProject> findByUserId(Integer userId);

	public abstract void deleteNotProjectUser(Integer projectId);
}
