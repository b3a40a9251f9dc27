/*
 * Tracks per-user notifications tied to project activities. Rows are inserted, updated and deleted
 * one at a time or by id list, and looked up by activity, by user and activity, or by a set of
 * activities for one user. Listings for a user are paged between min_id and max_id. Count methods
 * report a user's new notifications and the notifications relative to an activity, and
 * updateNotifyToRead marks a user's notifications as read in one call.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectActivityNotify;

public interface ProjectActivityNotifyDao {

	static final Class<?> BEAN = ProjectActivityNotify.class;

	static final String findById_ARGS = "id";
	static final String findByProjectActivityId_ARGS = "project_activity_id";
	static final String findByUserIdProjectActivityId_ARGS = "user_id, project_activity_id";
	/**
	 * The activity id array binds first and the user id second, which matches the method
	 * signature.
	 */
	static final String findByProjectActivityIds_ARGS = "project_activity_ids, user_id";
	static final String findByUserId_ARGS = "max_id, min_id, user_id, limit";
	static final String getNewlyNotifyCountByUserId_ARGS = "user_id";
	static final String updateNotifyToRead_ARGS = "user_id";
	/**
	 * latestId binds as latest_id, the first name, ahead of the activity and user ids.
	 */
	static final String getNotifyCountByProjectActivityId_ARGS = "latest_id, project_activity_id, user_id";
	/**
	 * Takes the same four bounds as findByUserId, so the count covers the same window that listing
	 * pages through.
	 */
	static final String getNotifyCountByUserId_ARGS = "max_id, min_id, user_id, limit";
	static final String deleteByIds_ARGS = "ids";

	void insert(ProjectActivityNotify projectActivityNotify);

	void update(ProjectActivityNotify projectActivityNotify);

	void delete(ProjectActivityNotify projectActivityNotify);

	ProjectActivityNotify findById(Long id);

	List<ProjectActivityNotify> findByProjectActivityId(Long projectActivityId);

	ProjectActivityNotify findByUserIdProjectActivityId(Integer userId, Long projectActivityId);

	List<ProjectActivityNotify> findByProjectActivityIds(Long[] projectActivityIds, Integer userId);

	List<ProjectActivityNotify> findByUserId(Long maxId, Long minId, Integer userId, int limit);

	int getNewlyNotifyCountByUserId(Integer userId);

	void updateNotifyToRead(Integer userId);

	int getNotifyCountByProjectActivityId(Long latestId, Long projectActivityId, Integer userId);

	int getNotifyCountByUserId(Long maxId, Long minId, Integer userId, int limit);

	void deleteByIds(List<Long> ids);

}
