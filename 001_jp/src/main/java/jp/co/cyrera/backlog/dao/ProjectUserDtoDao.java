/*
 * Reads project membership as ProjectUserDto rows, filtered by project, by user, by user and
 * project together, or by a FindProjectUserCondition. The project and condition queries each have
 * a count method alongside. The three lookups with a null _SQL_FILE read their statements from
 * external SQL files, and arguments bind under the names in the _ARGS constants.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindProjectUserCondition;
import jp.co.cyrera.backlog.dto.ProjectUserDto;

public interface ProjectUserDtoDao {

    public static final Class<?> BEAN = ProjectUserDto.class;

    public static final String findByProjectId_ARGS = "projectId";

    public static final String findByProjectId_SQL_FILE = null;

    public static final String countByProjectId = "projectId";

    public static final String findByUserId_ARGS = "userId";

    public static final String findByUserId_SQL_FILE = null;

    /**
     * Names bind in this order, user first, matching the parameter order of findByUserAndProject.
     */
    public static final String findByUserAndProject_ARGS = "userId,projectId";

    public static final String findByUserAndProject_SQL_FILE = null;

    public static final String findByCondition_ARGS = "condition";

    public static final String countByCondition_ARGS = "condition";

    public List<ProjectUserDto> findByProjectId(Integer projectId);

    public Integer countByProjectId(Integer projectId);

    public List<ProjectUserDto> findByUserId(Integer userId);

    public ProjectUserDto findByUserAndProject(Integer userId, Integer projectId);

    /**
     * The whole condition object binds as "condition", so its SQL reads filter values from that
     * object's properties.
     */
    public List<ProjectUserDto> findByCondition(FindProjectUserCondition condition);

    public int countByCondition(FindProjectUserCondition condition);
}
