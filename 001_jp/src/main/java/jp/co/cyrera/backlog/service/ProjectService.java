/*
 * Declares project operations keyed by a Space or by boxed Integer project and user ids. It covers
 * creation, update and deletion, membership of users and parties, leaders, themes and settings,
 * issue counts, and member queries. Several operations come as overload pairs where the longer
 * form adds a ProjectSetting, a party id list or an invitation message. A few bulk deletions take
 * an int limit and return an int, so a caller can work through a project in bounded steps.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.dto.ActiveProjectUserDto;
import jp.co.cyrera.backlog.dto.ComponentCountDto;
import jp.co.cyrera.backlog.dto.FindProjectUserCondition;
import jp.co.cyrera.backlog.dto.ProjectPartyDto;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.StatusCountDto;
import jp.co.cyrera.backlog.dto.VersionCountDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.ProjectTheme;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

/**
 * Project lookup, membership, permissions, leaders, themes and settings. Many overloads differ
 * only by an extra ProjectSetting, party list or invitationMessage argument.
 */
public interface ProjectService {
    List<Project> getProjects(Space space);

    List<Project> findByUserId(Integer userId);

    Project getProject(Integer projectId);

    /**
     * The shorter createProject overload omits ProjectSetting. updateProject follows the same
     * pattern below.
     */
    void createProject(Space space, Project project);

    void createProject(Space space, Project project, ProjectSetting projectSetting);

    /**
     * The status counts come in two forms: across the whole project, or restricted to one fixed
     * version id.
     */
    List<StatusCountDto> getIssueStatusCount(Integer projectId);

    List<StatusCountDto> getIssueStatusCountByFixedVersion(Integer projectId, Integer versionId);

    List<ComponentCountDto> getIssueComponentCount(Integer projectId);

    List<VersionCountDto> getIssueFixedVersionCount(Integer projectId);

    void updateProject(Project project, User user);

    void updateProject(Project project, ProjectSetting projectSetting, User user);

    /**
     * deleteProject takes the acting user, while deleteProjectWithoutStore takes only the project.
     */
    void deleteProject(Project project, User user);

    void deleteProjectWithoutStore(Project project);

    @Deprecated
    void deleteProjectPhysically(Project project);

    List<ProjectUserDto> findProjectUser(Integer projectId);

    List<ProjectPartyDto> findProjectParty(Integer projectId);

    List<ProjectUserDto> findProjectUserWithoutGroup(Integer projectId);

    Integer countProjectUser(Integer projectId);

    /**
     * count is a boxed Integer, so the type admits null.
     */
    List<ActiveProjectUserDto> findProjectUserOrderByLatestUpdated(Integer projectId, Integer count);

    /**
     * changePermissions takes a primitive int[], while the addPermission and cancelPermission
     * forms take List<Integer>.
     */
    void changePermissions(Integer projectId, int[] userIds);

    void addPermission(Integer projectId, List<Integer> userIds, String invitationMessage);

    /**
     * This single-user overload takes a primitive int userId and no invitation message.
     */
    void addPermission(Integer projectId, int userId);

    /**
     * The widest addPermission overload, taking users and parties together, with the invitation
     * message, which may be null.
     */
    void addPermission(Integer projectId, List<Integer> userIds, List<Integer> partyIds, String invitationMessage);

    void cancelPermission(Integer projectId, List<Integer> userIds);

    /**
     * Party permissions are cancelled separately from user permissions, and take party ids.
     */
    void cancelPartyPermission(Integer projectId, List<Integer> partyIds);

    Project getProjectByKey(Space space, String key);

    boolean existProjectByKey(Space space, String key);

    /**
     * Answers membership as a boolean for one user and one project id.
     */
    boolean belongToProject(Integer projectId, Integer userId);

    List<Project> findByUserIdOrderRecent(Integer userId);

    /**
     * useNewUI selects which theme variant is looked up. updateProjectTheme reports its result as
     * an int.
     */
    ProjectTheme getProjectTheme(Integer projectId, boolean useNewUI);

    int updateProjectTheme(ProjectTheme projectTheme);

    List<ProjectTheme> findProjectThemesByProjectIds(Integer[] projectIds);

    /**
     * Both deletion steps take a per-call limit and return an int.
     */
    int deleteIssuesAndQueueNextJob(Integer projectId, int limit);

    int deleteProjectAcitivitiesAndQueueNextJob(Integer projectId, int limit);

    int deleteById(Integer id);

    /**
     * Leaders are added and cancelled by id lists. The two-list addProjectLeader overload handles
     * party ids too, while cancelling parties uses cancelProjectLeaderParty.
     */
    void cancelProjectLeader(Integer projectId, List<Integer> ids);

    void cancelProjectLeaderParty(Integer projectId, List<Integer> ids);

    void addProjectLeader(Integer projectId, List<Integer> ids);

    void addProjectLeader(Integer projectId, List<Integer> ids, List<Integer> projectPartyIds);

    ProjectSetting getProjectSetting(Integer projectId);

    int updateProjectSetting(ProjectSetting setting);

    void deleteNotProjectUser(Integer projectId);

    List<Project> findProjectsFromGroupByUserId(Integer userId);

    /**
     * Unlike findProjectsFromGroupByUserId, this restricts the lookup to one groupId.
     */
    List<Project> findProjectsFromOnlyAGroupByUserId(Integer userId, Integer groupId);

    List<Project> findProjectsByPartyIds(Integer[] partyIds);

    /**
     * The list query and countProjectUserByCondition take the same FindProjectUserCondition.
     */
    List<ProjectUserDto> findProjectUserWithoutGroupByCondition(FindProjectUserCondition condition);

    int countProjectUserByCondition(FindProjectUserCondition condition);
}
