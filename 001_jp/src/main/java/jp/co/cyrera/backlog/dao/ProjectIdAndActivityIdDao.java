/*
 * Reads project-id and activity-id pairs into ProjectIdAndActivityId beans for activities whose
 * ids fall between a first and a last id, narrowed to the given activity types and projects.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectIdAndActivityId;

public interface ProjectIdAndActivityIdDao {
	static final Class<?> BEAN = ProjectIdAndActivityId.class;

	/**
	 * The names bind in signature order: first id, last id, type array, then project array.
	 */
	static final String findRangeByProjectActivityIdAndActivityType_ARGS = "firstActivityId, lastActivityId, activityTypes, projectIds";

	List<ProjectIdAndActivityId> findRangeByProjectActivityIdAndActivityType(Long firstActivityId, Long lastActivityId, Integer[] activityTypes, Integer[] projectIds);
}
