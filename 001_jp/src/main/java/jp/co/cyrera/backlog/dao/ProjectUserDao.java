/*
 * Declares data access for project membership rows (ProjectUser), which link a user to a project
 * and carry a leader flag. Each method's arguments bind, in order, under the names listed in its
 * matching _ARGS constant. A method then runs SQL the framework generates, the inline _SQL text,
 * or an external SQL file when its _SQL_FILE is null. Membership checks, per-project and per-user
 * listings, bulk deletes and leader-flag updates all work on the same ProjectUser entity.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectUser;

public interface ProjectUserDao {

    /**
     * BEAN names the entity class that result rows map to and that the generated insert and delete
     * statements use.
     */
    public static final Class<?> BEAN = ProjectUser.class;

    public static final String findByProjectId_ARGS = "project_id";

    public static final String findByUserId_ARGS = "userId";

    public static final String deleteByProjectId_ARGS = "projectId";

    public static final String belongToProject_ARGS = "projectId, userId";

    public static final String belongToSameProject_ARGS = "user_id_1, user_id_2";

    public static final String deleteByUserId_ARGS = "userId";

    public static final String deleteByUserId_SQL = "delete from project_user where user_id=/*userId*/1";

    public static final String deleteByProjectIdUserId_ARGS = "projectId, userId";

    public static final String isProjectLeader_ARGS = "projectId, userId";

    public static final String isProjectLeaderIgnoreParty_ARGS = "projectId, userId";

    public static final String updateProjectLeaders_ARGS = "isProjectLeader, projectId, userIds";

    /**
     * A null SQL_FILE tells the framework to read this statement from a SQL file named after the
     * DAO and the method.
     */
    public static final String updateProjectLeaders_SQL_FILE = null;

    public static final String updateProjectLeader_ARGS = "isProjectLeader, projectIds, userId";

    public static final String updateProjectLeader_SQL_FILE = null;

    public static final String isProjectLeaderOfAnyProject_ARGS = "userId";

    void insert(ProjectUser bean);

    void delete(ProjectUser bean);

    List<ProjectUser> findByProjectId(Integer projectId);

    List<ProjectUser> findByUserId(Integer userId);

    void deleteByProjectId(Integer projectId);

    boolean belongToProject(Integer projectId, Integer userId);

    boolean belongToSameProject(Integer userId1, Integer userId2);

    void deleteByUserId(Integer userId);

    void deleteByProjectIdUserId(Integer projectId, Integer userId);

    boolean isProjectLeader(Integer projectId, Integer userId);

    boolean isProjectLeaderIgnoreParty(Integer projectId, Integer userId);

    /**
     * Sets one flag value for many users within a single project; updateProjectLeader below does
     * the reverse, one user across many projects.
     */
    void updateProjectLeaders(boolean isProjectLeaders, Integer projectId, List<Integer> userIds);

    void updateProjectLeader(Boolean isProjectLeader, List<Integer> projectIds, Integer userId);

    boolean isProjectLeaderOfAnyProject(Integer userId);
}
