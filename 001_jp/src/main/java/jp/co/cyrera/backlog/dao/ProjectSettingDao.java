/*
 * Stores project settings and finds a project's setting by its id, while insert, update and delete
 * return affected row counts.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.ProjectSetting;

public interface ProjectSettingDao {

	static final Class<?> BEAN = ProjectSetting.class;

	static final String find_ARGS = "project_id";
	/**
	 * Filters on PROJECT_ID alone, and find returns a single setting.
	 */
	static final String find_QUERY = "project_setting.PROJECT_ID=/*project_id*/";

	int insert(ProjectSetting projectSetting);

	int delete(ProjectSetting projectSetting);

	// {{{ project_id
	ProjectSetting find(Integer project_id);
	// }}}

	int update(ProjectSetting projectSetting);

}
