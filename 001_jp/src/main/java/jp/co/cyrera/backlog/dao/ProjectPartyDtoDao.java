/*
 * Loads ProjectPartyDto rows for one project from an SQL file, as the null SQL_FILE constant
 * marks.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectPartyDto;

public interface ProjectPartyDtoDao {
	static final Class<?> BEAN = ProjectPartyDto.class;

	static final String findByProjectId_ARGS = "projectId";
	static final String findByProjectId_SQL_FILE = null;

	// {{{ projectId
	List<ProjectPartyDto> findByProjectId(Integer projectId);
	// }}}

}
