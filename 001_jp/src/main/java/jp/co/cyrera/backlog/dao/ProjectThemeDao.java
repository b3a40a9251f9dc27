/*
 * Stores project themes and reads them for one project or for an array of projects, with insert
 * and update returning affected row counts.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectTheme;

public interface ProjectThemeDao {
	static final Class<?> BEAN = ProjectTheme.class;

	static final String getProjectThemeByProjectId_ARGS = "projectId";
	static final String getProjectThemeByProjectId_QUERY = "project_theme.PROJECT_ID=/*projectId*/";
	static final String findByProjectIds_ARGS = "projectIds";
	/**
	 * The projectIds array expands into the IN list, with (1,2) only the sample, and a project
	 * with no theme simply has no entry in the result.
	 */
	static final String findByProjectIds_QUERY = "project_id IN /*projectIds*/(1,2)";

	int insert(ProjectTheme projectTheme);

	int update(ProjectTheme projectTheme);

	// {{{ project_id
	ProjectTheme getProjectThemeByProjectId(Integer projectId);
	// }}}

	// {{{ project_ids
	List<ProjectTheme> findByProjectIds(Integer[] projectIds);
	// }}}

}
