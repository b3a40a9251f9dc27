/*
 * Declares one read that returns ComponentCountDto rows for a project, with its parameter bound
 * under the name project_id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.ComponentCountDto;

public interface ComponentCountDtoDao {

  static final Class<?> BEAN = ComponentCountDto.class;

  static final String countStatusByProjectId_ARGS = "project_id";

  List<ComponentCountDto> countStatusByProjectId(Integer projectId);

}
