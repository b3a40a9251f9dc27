/*
 * Reads and writes project activity entries. Besides insert, update and lookup by id, it lists
 * activities visible to a user across a set of projects, filters them by activity type or by
 * creator, and fetches batches by id. It also deletes a project's activities in bounded chunks.
 * The range variants take since_id and max_id bounds, so listings are paged by id instead of by
 * date.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.User;

public interface ProjectActivityDao {
	static final Class<?> BEAN = ProjectActivity.class;

	static final String findById_ARGS = "id";
	static final String getRelatedToUser_ARGS = "user, projectIds, end, limit";
	/**
	 * Adds ignoreIds to the id-range form, giving activity ids to leave out of the result.
	 */
	static final String getRelatedToUserByRange_ARGS = "user, projectIds, since_id, max_id, limit, ignoreIds";
	/**
	 * Filters by type within a single project and does not need a user.
	 */
	static final String findByTypes_ARGS = "projectId, types, since_id, max_id, limit";
	static final String findByCreatedUser_ARGS = "user, projectIds, createdUser, limit";
	static final String findByCreatedUserRange_ARGS = "user, projectIds, createdUser, since_id, max_id, limit";
	static final String findByIds_ARGS = "ids";
	/**
	 * The Java parameter is deleteLimit but it binds as limit, because binding goes by position in
	 * this list and not by spelling.
	 */
	static final String deleteByProjectIdWithLimit_ARGS = "projectId, limit";

	void insert(ProjectActivity projectActivity);

	void update(ProjectActivity projectActivity);

	ProjectActivity findById(Long id);

	List<ProjectActivity> getRelatedToUser(User user, Integer[] projectIds, Date end, int limit);

	List<ProjectActivity> getRelatedToUserByRange(User user, Integer[] projectIds, Long sinceId, Long maxId, int limit, Long[] ignoreIds);

	List<ProjectActivity> findByTypes(Integer projectId, Integer[] types, Long sinceId, Long maxId, int limit);

	List<ProjectActivity> findByCreatedUser(User user, Integer[] projectIds, User createdUser, int limit);

	List<ProjectActivity> findByCreatedUserRange(User user, Integer[] projectIds, User createdUser, Long sinceId, Long maxId, int limit);

	List<ProjectActivity> findByIds(Long[] ids);

	int deleteByProjectIdWithLimit(Integer projectId, int deleteLimit);
}
