/*
 * Lists the users of one project as ProjectUserDto beans, looked up by project id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectUserDto;

public interface ProjectPartyUserDao {

	static final Class<?> BEAN = ProjectUserDto.class;
	static final String findByProjectId_ARGS = "projectId";

	List<ProjectUserDto> findByProjectId(Integer projectId);

}
