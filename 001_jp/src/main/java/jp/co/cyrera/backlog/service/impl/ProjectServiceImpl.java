/*
 * Project service for a space: it creates projects and their starting data, updates keys and
 * settings, deletes projects in stages through queued jobs, and manages which users, groups and
 * leaders belong to a project. Creation inserts the project, makes its creator a member, then adds
 * the home page, storage, issue types and settings. Deletion disables the row and queues a
 * DeleteProjectJob whose deleteKind parameter moves from issue to projectActivity to project
 * across the delete...AndQueueNextJob methods. Membership changes write activities and
 * notifications, then clear per-user data for non-members through deleteNotProjectUser. Theme
 * names come from two injected maps keyed by theme type.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dao.ActiveProjectUserDtoDao;
import jp.co.cyrera.backlog.dao.ComponentCountDtoDao;
import jp.co.cyrera.backlog.dao.GitDao;
import jp.co.cyrera.backlog.dao.PartyDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectMailDao;
import jp.co.cyrera.backlog.dao.ProjectPartyDao;
import jp.co.cyrera.backlog.dao.ProjectPartyDtoDao;
import jp.co.cyrera.backlog.dao.ProjectPartyUserDao;
import jp.co.cyrera.backlog.dao.ProjectSettingDao;
import jp.co.cyrera.backlog.dao.ProjectThemeDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.ProjectUserDtoDao;
import jp.co.cyrera.backlog.dao.StarDao;
import jp.co.cyrera.backlog.dao.StatusCountDtoDao;
import jp.co.cyrera.backlog.dao.SubversionDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.UserRecentIssueDao;
import jp.co.cyrera.backlog.dao.UserRecentPageDao;
import jp.co.cyrera.backlog.dao.UserRecentProjectDao;
import jp.co.cyrera.backlog.dao.UserWatchDao;
import jp.co.cyrera.backlog.dao.VersionCountDtoDao;
import jp.co.cyrera.backlog.dto.ActiveProjectUserDto;
import jp.co.cyrera.backlog.dto.ComponentCountDto;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.FindProjectUserCondition;
import jp.co.cyrera.backlog.dto.ProjectPartyDto;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.StatusCountDto;
import jp.co.cyrera.backlog.dto.VersionCountDto;
import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.ProjectTheme;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserRecentProject;
import jp.co.cyrera.backlog.job.DeleteProjectJob;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;
import jp.co.cyrera.backlog.service.webdav.WebdavService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Collaborators are set through the setters below and never checked for null, so each one must be
 * set before any method that uses it runs; the session user is the one dependency looked up at
 * call time, through getUserSession.
 */
public class ProjectServiceImpl extends BaseService implements ProjectService {

  private ProjectDao projectDao;
  private StatusCountDtoDao statusCountDtoDao;
  private ComponentCountDtoDao componentCountDtoDao;
  private StatusService statusService;
  private ProjectUserDtoDao projectUserDtoDao;
  private ProjectPartyUserDao projectPartyUserDao;
  private ActiveProjectUserDtoDao activeProjectUserDtoDao;
  private ProjectUserDao projectUserDao;
  private PartyDao partyDao;
  private ProjectPartyDao projectPartyDao;
  private ProjectPartyDtoDao projectPartyDtoDao;
  private ProjectMailDao projectMailDao;
  private VersionCountDtoDao versionCountDtoDao;
  private StarDao starDao;
  private UserRecentProjectDao userRecentProjectDao;
  private UserRecentIssueDao userRecentIssueDao;
  private UserRecentPageDao userRecentPageDao;
  private UserWatchDao userWatchDao;
  private SubversionDao subversionDao;
  private UserDao userDao;
  private GitDao gitDao;
  private RecordCountService recordCountService;
  private PageService pageService;
  private WebdavService webdavService;
  private SubversionService subversionService;
  private IssueService issueService;
  private IssueTypeService issueTypeService;
  private GitService gitService;
  private ProjectThemeDao projectThemeDao;
  private UserService userService;
  private PartyService partyService;
  private ProjectActivityService projectActivityService;
  private JobQueueService jobQueueService;
  private JobParameterService jobParameterService;
  private ProjectActivityNotifyService projectActivityNotifyService;
  private ProjectSettingDao projectSettingDao;
  /**
   * Map a theme type number to a theme name: the first map is used for the older UI, the second
   * for the new one. A type that is not a key gives a null name rather than an error.
   */
  private Map<Integer, String> themeColorRepository;
  private Map<Integer, String> newThemeColorRepository;

  public void setProjectDao(ProjectDao projectDao) {
    this.projectDao = projectDao;
  }

  public void setStatusCountDtoDao(StatusCountDtoDao statusCountDtoDao) {
    this.statusCountDtoDao = statusCountDtoDao;
  }

  public void setComponentCountDtoDao(ComponentCountDtoDao componentCountDtoDao) {
    this.componentCountDtoDao = componentCountDtoDao;
  }

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  public void setProjectUserDtoDao(ProjectUserDtoDao projectUserDtoDao) {
    this.projectUserDtoDao = projectUserDtoDao;
  }

  public void setProjectPartyUserDao(ProjectPartyUserDao projectPartyUserDao) {
    this.projectPartyUserDao = projectPartyUserDao;
  }

  public void setActiveProjectUserDtoDao(ActiveProjectUserDtoDao activeProjectUserDtoDao) {
    this.activeProjectUserDtoDao = activeProjectUserDtoDao;
  }

  public void setProjectUserDao(ProjectUserDao projectUserDao) {
    this.projectUserDao = projectUserDao;
  }

  public void setPartyDao(PartyDao partyDao) {
    this.partyDao = partyDao;
  }

  public void setProjectPartyDao(ProjectPartyDao projectPartyDao) {
    this.projectPartyDao = projectPartyDao;
  }

  public void setProjectPartyDtoDao(ProjectPartyDtoDao projectPartyDtoDao) {
    this.projectPartyDtoDao = projectPartyDtoDao;
  }

  public void setProjectMailDao(ProjectMailDao projectMailDao) {
    this.projectMailDao = projectMailDao;
  }

  public void setVersionCountDtoDao(VersionCountDtoDao versionCountDtoDao) {
    this.versionCountDtoDao = versionCountDtoDao;
  }

  public void setStarDao(StarDao starDao) {
    this.starDao = starDao;
  }

  public void setUserRecentProjectDao(UserRecentProjectDao userRecentProjectDao) {
    this.userRecentProjectDao = userRecentProjectDao;
  }

  public void setUserRecentIssueDao(UserRecentIssueDao userRecentIssueDao) {
    this.userRecentIssueDao = userRecentIssueDao;
  }

  public void setUserRecentPageDao(UserRecentPageDao userRecentPageDao) {
    this.userRecentPageDao = userRecentPageDao;
  }

  public void setUserWatchDao(UserWatchDao userWatchDao) {
    this.userWatchDao = userWatchDao;
  }

  public void setSubversionDao(SubversionDao subversionDao) {
    this.subversionDao = subversionDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public void setGitDao(GitDao gitDao) {
    this.gitDao = gitDao;
  }

  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  public void setPageService(PageService pageService) {
    this.pageService = pageService;
  }

  public void setWebdavService(WebdavService webdavService) {
    this.webdavService = webdavService;
  }

  public void setSubversionService(SubversionService subversionService) {
    this.subversionService = subversionService;
  }

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setIssueTypeService(IssueTypeService issueTypeService) {
    this.issueTypeService = issueTypeService;
  }

  public void setGitService(GitService gitService) {
    this.gitService = gitService;
  }

  public void setProjectThemeDao(ProjectThemeDao projectThemeDao) {
    this.projectThemeDao = projectThemeDao;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setPartyService(PartyService partyService) {
    this.partyService = partyService;
  }

  public void setProjectActivityService(ProjectActivityService projectActivityService) {
    this.projectActivityService = projectActivityService;
  }

  public void setJobQueueService(JobQueueService jobQueueService) {
    this.jobQueueService = jobQueueService;
  }

  public void setJobParameterService(JobParameterService jobParameterService) {
    this.jobParameterService = jobParameterService;
  }

  public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
    this.projectActivityNotifyService = projectActivityNotifyService;
  }

  public void setProjectSettingDao(ProjectSettingDao projectSettingDao) {
    this.projectSettingDao = projectSettingDao;
  }

  /**
   * Returns the map held by this service itself, so changes made by a caller are seen by later
   * theme lookups.
   */
  public Map<Integer, String> getThemeColorRepository() {
    return themeColorRepository;
  }

  public void setThemeColorRepository(Map<Integer, String> themeColorRepository) {
    this.themeColorRepository = themeColorRepository;
  }

  public Map<Integer, String> getNewThemeColorRepository() {
    return newThemeColorRepository;
  }

  public void setNewThemeColorRepository(Map<Integer, String> newNewThemeColorRepository) {
    this.newThemeColorRepository = newNewThemeColorRepository;
  }

  @Override
  public List<Project> getProjects(Space space) {
    // The space must be non-null; only its id is passed on.
    return projectDao.getProjects(space.getId());
  }

  @Override
  public List<Project> findByUserId(final Integer userId) {
    // A user with no projects gets an immutable empty list, and projectDao is never called with an
    // empty id array.
    Integer[] projectIds = userService.getProjectIds(userId);
    if (projectIds.length == 0) {
      return Collections.emptyList();
    }
    return projectDao.findByIds(projectIds);
  }

  @Override
  public Project getProject(Integer projectId) {
    return projectDao.getProject(projectId);
  }

  @Override
  public void createProject(Space space, Project project) {
    // New projects get the settings from getDefaultSettingForNewProject; getProjectSetting falls
    // back to the old-project defaults only when no row is stored.
    createProject(space, project, ProjectSetting.getDefaultSettingForNewProject());
  }

  @Override
  public void createProject(Space space, Project project, ProjectSetting projectSetting) {
    // The record-count check runs before anything is written, so whatever it does for a space at
    // its limit happens before the insert.
    recordCountService.getProjectCount(space.getId()).checkAddRecord();
    project.setSpaceId(space.getId());
    project.setDisplayOrder(Project.DEFAULT_DISPLAY_ORDER);
    // Every later step reads project.getId(), so the insert must come first and must fill in the
    // generated id.
    projectDao.insert(project);
    // The creator becomes a member through addPermission(Integer, int), which also records an
    // activity and notifies the creator unless the creator is the session user; a null
    // created-user id fails when it is unboxed to int.
    addPermission(project.getId(), project.getCreatedUserId());
    pageService.createHomePage(project);
    if (space.getLicence().isFileSharing()) {
      // The store path is made only when the licence allows file sharing, and it uses the
      // creator's User looked up in this space.
      webdavService.createWebdavStorePath(project, userDao.getUser(space.getId(), project.getCreatedUserId()));
    }
    issueTypeService.createDefaultIssueType(project);
    // The setting can only point to the project once the insert has given it an id;
    // updateProjectSetting then inserts, since no setting row exists yet.
    projectSetting.setProjectId(project.getId());
    updateProjectSetting(projectSetting);
  }

  @Override
  public boolean existProjectByKey(Space space, String key) {
    // A null key counts as not existing, and no query is run.
    if (key == null) {
      return false;
    }
    Project project = projectDao.findByKey(space.getId(), key);
    return project != null;
  }

  @Override
  public void updateProject(Project project, User user) {
    // The stored row is read before the update, because the old key and the old parent-child flag
    // are needed afterwards.
    Project current = projectDao.getProject(project.getId());
    projectDao.update(project);
    String oldKey = current.getKey();
    String newKey = project.getKey();
    Space space = spaceDao.getSpace(project.getSpaceId());

    boolean necessaryToMoveWebdavStorePath;
    boolean necessaryToMoveSubversionInternalRepository;
    boolean necessaryToMoveGitInternalRepository;
    // The licence and repository checks run only when the key changed. For example, renaming ABC
    // to XYZ with file sharing and an internal Git repository sets the WebDAV and Git flags and
    // leaves Subversion false. An unchanged key sets all three to false, so nothing is moved. The
    // project must exist, since current is dereferenced here.
    if (!current.getKey().equals(project.getKey())) {
      necessaryToMoveWebdavStorePath = necessaryToMoveWebdavStorePath(space);
      necessaryToMoveSubversionInternalRepository = necessaryToMoveSubversionInternalRepository(space, project);
      necessaryToMoveGitInternalRepository = necessaryToMoveGitInternalRepository(space, project);
      // プロジェクトキーの変更時にstar.urlを更新
      starDao.updateProjectKey(project.getId(), current.getKey(), project.getKey());
    } else {
      necessaryToMoveWebdavStorePath = false;
      necessaryToMoveSubversionInternalRepository = false;
      necessaryToMoveGitInternalRepository = false;
    }
    // 親子課題機能を使用しないに変更にした場合、親課題IDをクリア
    if (current.getUseParentChildIssue() && !project.getUseParentChildIssue()) {
      issueService.clearParentIssueId(project.getId());
    }
    if (necessaryToMoveWebdavStorePath) {
      // The WebDAV move is given the stored project as it was before the update, while the
      // repository moves below are given the updated project; all three get both the old key and
      // the new key.
      webdavService.moveWebdavStorePath(current, user, oldKey, newKey);
    }
    if (necessaryToMoveSubversionInternalRepository) {
      subversionService.moveInternalRepository(space, project, user, oldKey, newKey);
    }
    if (necessaryToMoveGitInternalRepository) {
      gitService.moveInternalRepository(project, user, oldKey, newKey);
    }
  }

  @Override
  public void updateProject(Project project, ProjectSetting projectSetting, User user) {
    // The project is updated before its setting, and the setting must already carry the project
    // id, or updateProjectSetting throws.
    updateProject(project, user);
    updateProjectSetting(projectSetting);
  }

  private boolean necessaryToMoveWebdavStorePath(Space space) {
    Licence licence = space.getLicence();
    // The WebDAV store is moved whenever the licence allows file sharing, whatever the project
    // holds.
    return licence.isFileSharing();
  }

  /**
   * True only when the licence includes Subversion and the project's Subversion record exists and
   * is internal; an external repository is left where it is.
   */
  private boolean necessaryToMoveSubversionInternalRepository(Space space, Project project) {
    Licence licence = space.getLicence();
    if (licence.isSubversion()) {
      Subversion subversion = subversionService.getSubversion(project);
      if (subversion != null && subversion.isInternal()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Follows the Subversion check, with the Git licence flag and the project's Git record.
   */
  private boolean necessaryToMoveGitInternalRepository(Space space, Project project) {
    Licence licence = space.getLicence();
    if (licence.isGit()) {
      Git git = gitService.getGit(project);
      if (git != null && git.isInternal()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<StatusCountDto> getIssueStatusCount(Integer projectId) {
    return statusCountDtoDao.findByProjectId(projectId);
  }

  @Override
  public List<StatusCountDto> getIssueStatusCountByFixedVersion(Integer projectId, Integer versionId) {
    return statusCountDtoDao.findByProjectIdFixedVersionId(projectId, versionId);
  }

  @Override
  public List<ComponentCountDto> getIssueComponentCount(Integer projectId) {
    // The row whose id equals FindIssueCondition.UNSET_ID is given the localized "not set"
    // category label. The method returns at the first match, so at most one row is renamed and the
    // rest keep the names from the DAO.
    List<ComponentCountDto> dtos = componentCountDtoDao.countStatusByProjectId(projectId);
    for (ComponentCountDto dto : dtos) {
      if (dto.getId().equals(FindIssueCondition.UNSET_ID)) {
        dto.setName(
            TextProviderUtil.getTextProvider().getText("lbl.notSet.category"));
        return dtos;
      }
    }
    return dtos;
  }

  @Override
  public void deleteProjectPhysically(Project project) {
    // Removes the row at once, with no disabled marker, no queued jobs and no cleanup of storage
    // or repositories.
    projectDao.delete(project);
  }

  @Override
  public void deleteProject(Project project, User user) {
    // The row is marked deleted and the staged job is queued before any storage is removed, so the
    // job is queued even if a store deletion below fails.
    deleteProjectWithoutStore(project);
    Space space = spaceDao.getSpace(project.getSpaceId());
    Licence licence = space.getLicence();
    // Webdav保存領域削除
    if (licence.isFileSharing()) {
      // Each store is removed only when the licence includes that feature; the repository calls
      // run whether or not the project has a repository of that kind.
      webdavService.deleteWebdavStore(project, user);
    }
    // Subversionリポジトリ削除
    if (licence.isSubversion()) {
      subversionService.deleteInternalRepository(project, user);
    }
    // Gitリポジトリ削除
    if (licence.isGit()) {
      gitService.deleteInternalRepository(project, user);
    }
  }

  @Override
  public void deleteProjectWithoutStore(Project project) {
    // disabledを最大値+1に設定して削除状態に変更
    int maxDisabled = projectDao.getMaxDisabled(project.getSpaceId(), project.getKey());
    project.setDisabled(maxDisabled + 1);
    projectDao.update(project);
    // ProjectUser の削除
    projectUserDao.deleteByProjectId(project.getId());
    // The queue row is inserted first because its generated id is what the job parameters attach
    // to. The first stage always has deleteKind "issue".
    JobQueue jobQueue = new JobQueue();
    jobQueue.setJobName(DeleteProjectJob.class.getName());
    jobQueueService.insert(jobQueue);
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("projectId", project.getId().toString());
    parameters.put("deleteKind", "issue");
    jobParameterService.insertFromMap(jobQueue.getId(), parameters);
  }

  @Override
  public int deleteIssuesAndQueueNextJob(Integer projectId, int limit) {
    // A new job is queued on every call, and the next stage depends on the count. For example,
    // with 250 issues and a limit of 100, the calls delete 100, 100, 50 and 0. Each of the first
    // three queues another "issue" job, and only the call that deletes 0 moves the chain on to
    // "projectActivity". A limit that deletes nothing on the first call moves on at once.
    int count = issueService.deleteByProjectIdWithLimit(projectId, limit);
    JobQueue jobQueue = new JobQueue();
    jobQueue.setJobName(DeleteProjectJob.class.getName());
    jobQueueService.insert(jobQueue);
    if (count == 0) {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("projectId", projectId.toString());
      parameters.put("deleteKind", "projectActivity");
      jobParameterService.insertFromMap(jobQueue.getId(), parameters);
    } else {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("projectId", projectId.toString());
      parameters.put("deleteKind", "issue");
      jobParameterService.insertFromMap(jobQueue.getId(), parameters);
    }
    return count;
  }

  @Override
  public int deleteProjectAcitivitiesAndQueueNextJob(Integer projectId, int limit) {
    // Works like the issue stage one step later: a call that deletes no activities queues a job of
    // kind "project", and any other count queues another "projectActivity" round.
    int count = projectActivityService.deleteByProjectIdWithLimit(projectId, limit);
    JobQueue jobQueue = new JobQueue();
    jobQueue.setJobName(DeleteProjectJob.class.getName());
    jobQueueService.insert(jobQueue);
    if (count == 0) {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("projectId", projectId.toString());
      parameters.put("deleteKind", "project");
      jobParameterService.insertFromMap(jobQueue.getId(), parameters);
    } else {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("projectId", projectId.toString());
      parameters.put("deleteKind", "projectActivity");
      jobParameterService.insertFromMap(jobQueue.getId(), parameters);
    }
    return count;
  }

  @Override
  public Integer countProjectUser(Integer projectId) {
    // A null id counts as zero members, without a query.
    if (projectId == null) {
      return 0;
    }
    return projectUserDtoDao.countByProjectId(projectId);
  }

  @Override
  public List<ProjectUserDto> findProjectUser(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    // Reads through projectPartyUserDao, while findProjectUserWithoutGroup reads through
    // projectUserDtoDao. changePermissions and cancelPermission take their member ids from this
    // method.
    return projectPartyUserDao.findByProjectId(projectId);
  }

  @Override
  public List<ProjectUserDto> findProjectUserWithoutGroup(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    return projectUserDtoDao.findByProjectId(projectId);
  }

  @Override
  public List<ProjectPartyDto> findProjectParty(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    return projectPartyDtoDao.findByProjectId(projectId);
  }

  @Override
  public List<ActiveProjectUserDto> findProjectUserOrderByLatestUpdated(Integer projectId, Integer count) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    // The count is passed to the DAO unchanged, and the ordering by latest update is the DAO's.
    return activeProjectUserDtoDao.findByProjectIdOrderByLatestUpdated(projectId, count);
  }

  @Override
  public void changePermissions(Integer projectId, int[] allowUsers) {
    // Treats the requested ids as the full new member list. For example, current members {1,2,3}
    // and allowUsers [2,4] add 4 and leave 2, and the ids still in the set, 1 and 3, are
    // cancelled. A null allowUsers cancels every current member.
    List<ProjectUserDto> oldProjectUsers = findProjectUser(projectId);
    HashSet<Integer> oldProjectUserIdsSet = new HashSet<Integer>();
    for (ProjectUserDto projectUser : oldProjectUsers) {
      oldProjectUserIdsSet.add(projectUser.getId());
    }
    if (allowUsers != null) {
      for (int allowUserId : allowUsers) {
        // Removing a kept id from the set is what keeps it out of the cancel list below.
        if (oldProjectUserIdsSet.contains(allowUserId)) {
          oldProjectUserIdsSet.remove(allowUserId);
        } else {
          addPermission(projectId, allowUserId);
        }
      }
    }
    // ここに来た時点でoldProjectUserIdsSetに残っているIDは削除されたprojectUserのIDなので、権限削除処理を行う
    cancelPermission(projectId, new ArrayList<Integer>(oldProjectUserIdsSet));
    // Runs even when nothing was cancelled, because cancelPermission returns without calling it
    // when its list is empty.
    deleteNotProjectUser(projectId);
  }

  @Override
  public void addPermission(Integer projectId, List<Integer> allowUserIds, String invitationMessage) {
    List<ProjectUser> projectUsers = new ArrayList<ProjectUser>();
    for (Integer userId : allowUserIds) {
      User user = userDao.getUserByUserId(userId);
      // A disabled value of 0 marks an active user. An id with no user, or a disabled user, is
      // skipped without error.
      if (user != null && user.getDisabled().equals(0)) { // 存在し、論理削除されていないユーザのみ追加
        ProjectUser projectUser = addProjectUser(projectId, user);
        projectUsers.add(projectUser);
      }
    }
    // All added users share one activity. It is still written when no one was added, since the
    // list is passed on even if empty.
    addProjectUserActivity(projectUsers, invitationMessage);
  }

  @Override
  public void addPermission(Integer projectId, List<Integer> allowUserIds, List<Integer> allowPartyIds, String invitationMessage) {
    // Starts from the direct members. The block below adds users who belong to groups already in
    // the project, so that notExists can tell which group users are new to the project.
    List<Integer> alreadyExistsUserIds = projectUserDao.findByProjectId(projectId).stream()
        .map(projectUser -> projectUser.getUserId())
        .collect(Collectors.toList());

    // The predicate reads alreadyExistsUserIds every time it is tested, so ids added to the list
    // later are also treated as existing.
    Predicate<Integer> notExists = userId -> alreadyExistsUserIds.stream()
        .noneMatch(existsUserId -> existsUserId.equals(userId));

    // 既存グループ経由の参加ユーザを加える
    projectPartyDao.findByProjectId(projectId).stream()
        .map(projectParty -> partyService.getUsersByPartyId(projectParty.getPartyId()))
        .flatMap(lst -> lst.stream())
        .map(PartyUser::getUserId)
        .distinct()
        .filter(notExists)
        .forEach(alreadyExistsUserIds::add);

    // プロジェクトにユーザ追加
    List<ProjectUser> addedProjectUsers = allowUserIds.stream()
        .map(userId -> userDao.getUserByUserId(userId))
        .filter(user -> user != null && user.getDisabled().equals(0))
        .map(user -> addProjectUser(projectId, user))
        .collect(Collectors.toList());

    // プロジェクトにグループ追加
    List<ProjectParty> addedProjectParty = allowPartyIds.stream()
        .map(partyId -> partyService.getParty(partyId))
        .filter(party -> party != null)
        .map(party -> addProjectParty(projectId, party))
        .collect(Collectors.toList());

    // 追加するユーザ
    addedProjectParty.stream()
        .map(projectParty -> partyService.getUsersByPartyId(projectParty.getPartyId()))
        .flatMap(lst -> lst.stream())
        .map(PartyUser::getUserId)
        .distinct()
        .filter(notExists)
        .forEach(userId -> {
          ProjectUser projectUser = new ProjectUser();
          projectUser.setProjectId(projectId);
          projectUser.setUserId(userId);
          projectUser.setUser(userDao.getUserByUserId(userId));
          addedProjectUsers.add(projectUser);
        });

    // distinct() drops repeated entries only where ProjectUser.equals treats them as equal, for
    // example a user both added directly and reached through a new group.
    addProjectUserActivity(addedProjectUsers.stream().distinct().collect(Collectors.toList()), invitationMessage);

    // The group activity is written after the user activity, and it is written even when no group
    // was added.
    projectActivityService.addProjectPartyAddedActivity(addedProjectParty);
  }

  @Override
  public void addPermission(Integer projectId, int allowUser) {
    List<Integer> allowUserIds = new ArrayList<Integer>();
    allowUserIds.add(Integer.valueOf(allowUser));
    // A single id is wrapped in a list and passed with a null invitation message.
    addPermission(projectId, allowUserIds, null);
  }

  /**
   * Inserts the membership row and returns it with the User attached, so the activity written
   * later can read the user without another lookup.
   */
  private ProjectUser addProjectUser(Integer projectId, User allowUser) {
    ProjectUser projectUser = new ProjectUser();
    projectUser.setProjectId(projectId);
    projectUser.setUserId(allowUser.getId());
    projectUser.setUser(allowUser);
    projectUserDao.insert(projectUser);
    return projectUser;
  }

  /**
   * Follows addProjectUser, for a group link with its Party attached.
   */
  private ProjectParty addProjectParty(Integer projectId, Party allowParty) {
    ProjectParty projectParty = new ProjectParty();
    projectParty.setProjectId(projectId);
    projectParty.setPartyId(allowParty.getId());
    projectParty.setParty(allowParty);
    projectPartyDao.insert(projectParty);
    return projectParty;
  }

  /**
   * Requires a logged-in session user. Everyone added shares one activity, and each added user is
   * notified except the session user; for example, when user 5 adds users 5 and 7, only 7 is
   * notified.
   */
  private void addProjectUserActivity(List<ProjectUser> projectUsers, String invitationMessage) {
    User loginUser = getUserSession().getUser();
    Integer loginUserId = loginUser.getId();
    ProjectActivity activity = projectActivityService.addProjectUserAddedActivity(projectUsers, invitationMessage);
    for (ProjectUser projectUser : projectUsers) {
      Integer allowUserId = projectUser.getUserId();
      if (!loginUserId.equals(allowUserId)) {
        projectActivityNotifyService.addProjectUserActivityNotify(activity, allowUserId,
                                                                  ProjectActivityNotify.REASON_PROJECT_USER_ADDED);
      }
    }
  }

  @Override
  public void cancelPermission(Integer projectId, List<Integer> cancelUserIds) {
    // A null or empty list changes nothing, and in that case deleteNotProjectUser is not called
    // either.
    if (cancelUserIds != null && !cancelUserIds.isEmpty()) {
      List<ProjectUserDto> projectUsers = findProjectUser(projectId);
      HashSet<Integer> projectUserIdsSet = new HashSet<Integer>();
      for (ProjectUserDto projectUser : projectUsers) {
        projectUserIdsSet.add(projectUser.getId());
      }
      List<ProjectUser> addActivityUsers = new ArrayList<ProjectUser>();
      for (Integer cancelUserId : cancelUserIds) {
        // Only ids found among the current members are handled; an id whose user no longer exists
        // is skipped, and its membership row is left alone.
        if (projectUserIdsSet.contains(cancelUserId)) {
          User user = userDao.getUserByUserId(cancelUserId);
          if (user == null) {
            continue;
          }
          projectUserDao.deleteByProjectIdUserId(projectId, cancelUserId);
          // If belongToProject still reports membership once the direct row is gone, the user
          // keeps their notifications and no removal activity is written for them.
          if (!projectUserDao.belongToProject(projectId, cancelUserId)) {
            projectActivityNotifyService.deleteProjectUserActivityNotify(projectId, cancelUserId);
            ProjectUser addActivityUser = new ProjectUser();
            addActivityUser.setProjectId(projectId);
            addActivityUser.setUserId(cancelUserId);
            addActivityUser.setUser(user);
            addActivityUsers.add(addActivityUser);
          }
        }
      }
      if (!addActivityUsers.isEmpty()) {
        projectActivityService.addProjectUserDeletedActivity(addActivityUsers);
      }
      // Clears per-user data such as watches and recent items for users who are no longer members;
      // it runs once after all removals.
      deleteNotProjectUser(projectId);
    }
  }

  @Override
  public void cancelPartyPermission(Integer projectId, List<Integer> cancelPartyIds) {
    // Only a null list returns early. An empty list still writes an empty deletion activity and
    // calls deleteNotProjectUser.
    if (cancelPartyIds == null) {
      return;
    }

    // Repeated ids are removed first. Each delete runs inside map, so the rows are removed as the
    // stream is collected, and ids with no party are skipped.
    List<ProjectParty> deletedProjectParties = cancelPartyIds.stream()
        .distinct()
        .map(partyId -> partyDao.getParty(partyId))
        .filter(party -> party != null)
        .map(party -> {
          projectPartyDao.deleteByProjectIdPartyId(projectId, party.getId());
          ProjectParty deletedProjectParty = new ProjectParty();
          deletedProjectParty.setProjectId(projectId);
          deletedProjectParty.setPartyId(party.getId());
          deletedProjectParty.setParty(party);
          return deletedProjectParty;
        })
        .collect(Collectors.toList());

    projectActivityService.addProjectPartyDeletedActivity(deletedProjectParties);

    // プロジェクトに参加していないユーザのユーザごと独自の設定などを削除する
    deleteNotProjectUser(projectId);
  }

  @Override
  public Project getProjectByKey(Space space, String projectKey) {
    // A null key returns null, and no query is run.
    if (projectKey == null) {
      return null;
    }
    return projectDao.findByKey(space.getId(), projectKey);
  }

  @Override
  public List<VersionCountDto> getIssueFixedVersionCount(Integer projectId) {
    // A null id returns an empty list. As with categories, only the first row with UNSET_ID is
    // given the localized "not set" milestone label.
    if (projectId == null) {
      return Collections.emptyList();
    }
    List<VersionCountDto> dtos = versionCountDtoDao.countStatusByProjectIdOfFixedVersion(projectId);
    for (VersionCountDto dto : dtos) {
      if (dto.getId().equals(FindIssueCondition.UNSET_ID)) {
        dto.setName(TextProviderUtil.getTextProvider().getText("lbl.notSet.milestone"));
        return dtos;
      }
    }
    return dtos;
  }

  @Override
  public boolean belongToProject(Integer projectId, Integer userId) {
    // Unlike the finder methods, a null argument here throws instead of returning an empty result.
    if (projectId == null) {
      throw new IllegalArgumentException("projectId is null.");
    }
    if (userId == null) {
      throw new IllegalArgumentException("userId is null.");
    }

    return projectUserDao.belongToProject(projectId, userId);
  }

  @Override
  public List<Project> findByUserIdOrderRecent(final Integer userId) {
    // Projects the user opened recently come first, in the order userRecentProjectDao returns
    // them, and every other joined project follows in its own order. For example, joined projects
    // A, B, C with recent list [C, A] give C, A, B. A user with no recent entries gets the joined
    // list as it is, without Subversion or Git attached.
    if (userId == null) {
      return Collections.emptyList();
    }
    // Space配下の所属プロジェクトを全取得
    Integer[] joinedProjectIds = userService.getProjectIds(userId);
    if (joinedProjectIds.length == 0) {
      return Collections.emptyList();
    }
    List<Project> orderedAllProjects = projectDao.findByIdsOrderArchived(joinedProjectIds);
    if (orderedAllProjects.size() == 0) {
      return Collections.emptyList();
    }
    List<UserRecentProject> userRecentProjects = userRecentProjectDao.findByUserId(
        userId);
    if (userRecentProjects.size() == 0) {
      return orderedAllProjects;
    }
    // Subversion情報、Git情報をまとめて取得しMapに入れる
    int size = orderedAllProjects.size();
    Integer[] projectIds = new Integer[size];
    for (int i = 0; i < size; i++) {
      projectIds[i] = orderedAllProjects.get(i).getId();
    }

    Map<Integer, Subversion> projectSubversionMap = new HashMap<Integer, Subversion>();
    List<Subversion> subversions = subversionDao.findByProjectIds(projectIds);
    for (Subversion subversion : subversions) {
      subversion.setUrl(null); // URLは使わないのでnullに
      projectSubversionMap.put(subversion.getProjectId(), subversion);
    }
    Map<Integer, Git> projectGitMap = new HashMap<Integer, Git>();
    List<Git> gits = gitDao.findByProjectIds(projectIds);
    for (Git git : gits) {
      projectGitMap.put(git.getProjectId(), git);
    }
    // プロジェクト一覧に情報をマッピング
    Subversion emptySubversion = new Subversion();
    Git emptyGit = new Git();
    List<Project> list = new ArrayList<Project>(userRecentProjects.size());
    for (UserRecentProject userRecentProject : userRecentProjects) {
      // Only the recent projects, which come from userRecentProject, get repository data; the
      // projects added in the loop below keep whatever they were loaded with.
      Project project = userRecentProject.getProject();
      Integer projectId = project.getId();
      // Subversion
      if (projectSubversionMap.containsKey(projectId)) {
        project.setSubversion(projectSubversionMap.get(projectId));
      } else {
        // 空のオブジェクトを設定
        project.setSubversion(emptySubversion);
      }
      // Git
      if (projectGitMap.containsKey(projectId)) {
        project.setGit(projectGitMap.get(projectId));
      } else {
        // 空のオブジェクトを設定
        project.setGit(emptyGit);
      }
      list.add(project);
    }
    // 最近のプロジェクトの後に残りのプロジェクトを追加
    for (Project project : orderedAllProjects) {
      // contains compares with Project.equals, so a recent project is skipped here only if it
      // equals the matching project in the joined list.
      if (!list.contains(project)) {
        list.add(project);
      }
    }
    return list;
  }

  @Override
  public ProjectTheme getProjectTheme(Integer projectId, boolean useNewUI) {
    // A null id gives a default theme with a null project id and no theme name, and nothing is
    // read from storage.
    if (projectId == null) {
      return createDefaultProjectTheme(projectId);
    }
    ProjectTheme projectTheme = projectThemeDao.getProjectThemeByProjectId(projectId);
    if (projectTheme == null) {
      projectTheme = createDefaultProjectTheme(projectId);
    }
    // The project must exist, because its space is read through getProject.
    Space space = spaceDao.getSpace(projectDao.getProject(projectId).getSpaceId());
    // The older map is used only when the licence does not enable the new UI and the caller did
    // not ask for it; every other case uses the new map.
    if (!space.getLicence().isNewUI() && !useNewUI) {
      projectTheme.setThemeTypeName(themeColorRepository.get(projectTheme.getThemeType()));
    } else {
      projectTheme.setThemeTypeName(newThemeColorRepository.get(projectTheme.getThemeType()));
    }
    return projectTheme;
  }

  private ProjectTheme createDefaultProjectTheme(Integer projectId) {
    ProjectTheme defaultTheme = ProjectTheme.getDefaultTheme();
    // The project id is set on whatever object ProjectTheme.getDefaultTheme returns.
    defaultTheme.setProjectId(projectId);
    return defaultTheme;
  }

  @Override
  public int updateProjectTheme(ProjectTheme projectTheme) {
    // A theme with no id is inserted and any other theme is updated; the DAO's return value is
    // passed back as it is.
    if (projectTheme.getId() == null) {
      return projectThemeDao.insert(projectTheme);
    }
    return projectThemeDao.update(projectTheme);
  }

  @Override
  public List<ProjectTheme> findProjectThemesByProjectIds(Integer[] projectIds) {
    List<ProjectTheme> projectThemes = projectThemeDao.findByProjectIds(projectIds);
    // The new-UI map is always used here, and projects with no stored theme get no entry in the
    // result.
    projectThemes.forEach(
        theme -> theme.setThemeTypeName(newThemeColorRepository.get(theme.getThemeType())));
    return projectThemes;
  }

  @Override
  public int deleteById(Integer id) {
    // Passes the DAO's count of deleted rows back to the caller.
    return projectDao.deleteById(id);
  }

  private final UserSession getUserSession() {
    // The session is looked up from the singleton container on every call, so the container must
    // be initialised and must provide a UserSession with a user.
    return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
  }

  @Override
  public void cancelProjectLeader(Integer projectId, List<Integer> cancelUserIds) {
    // A null or empty list makes no DAO call; otherwise the leader flag is set to false for the
    // listed user ids.
    if (cancelUserIds != null && !cancelUserIds.isEmpty()) {
      projectUserDao.updateProjectLeaders(false, projectId, cancelUserIds);
    }
  }

  @Override
  public void cancelProjectLeaderParty(Integer projectId, List<Integer> cancelPartyIds) {
    if (cancelPartyIds != null && !cancelPartyIds.isEmpty()) {
      projectPartyDao.updateProjectLeaders(false, projectId, cancelPartyIds);
    }
  }

  @Override
  public void addProjectLeader(Integer projectId, List<Integer> allowUserIds) {
    // Sets the leader flag to true for the listed users, and does nothing for a null or empty
    // list.
    if (allowUserIds != null && !allowUserIds.isEmpty()) {
      projectUserDao.updateProjectLeaders(true, projectId, allowUserIds);
    }
  }

  @Override
  public void addProjectLeader(Integer projectId, List<Integer> allowUserIds, List<Integer> allowPartyIds) {
    // Users and groups are checked separately, so either list may be null or empty while the other
    // is still applied.
    if (allowUserIds != null && !allowUserIds.isEmpty()) {
      projectUserDao.updateProjectLeaders(true, projectId, allowUserIds);
    }
    if (allowPartyIds != null && !allowPartyIds.isEmpty()) {
      projectPartyDao.updateProjectLeaders(true, projectId, allowPartyIds);
    }
  }

  @Override
  public ProjectSetting getProjectSetting(Integer projectId) {
    if (projectId == null) {
      throw new IllegalArgumentException("projectId is required.");
    }
    ProjectSetting projectSetting = projectSettingDao.find(projectId);
    // A project with no stored row gets the old-project defaults, which are not saved;
    // createProject stores the new-project defaults, so projects created through it already have a
    // row.
    if (projectSetting == null) {
      // 未登録の場合は、旧プロジェクト向けのデフォルト設定を返却
      return ProjectSetting.getDefaultSettingForOldProject(projectId);
    }
    return projectSetting;
  }

  @Override
  public int updateProjectSetting(ProjectSetting projectSetting) {
    if (projectSetting == null) {
      throw new IllegalArgumentException("projectSetting is required.");
    }
    if (projectSetting.getProjectId() == null) {
      throw new IllegalArgumentException("projectId is required.");
    }
    // Inserts when no row exists for the project and updates otherwise, so one method serves both
    // creation and edits.
    if (projectSettingDao.find(projectSetting.getProjectId()) == null) {
      return projectSettingDao.insert(projectSetting);
    }
    return projectSettingDao.update(projectSetting);
  }

  @Override
  public void deleteNotProjectUser(Integer projectId) {
    // Removes mail, recent project, recent issue, recent page and watch data for users who no
    // longer belong to the project. Each of the cancel and change methods calls this after
    // removing members.
    projectMailDao.deleteNotProjectUser(projectId);
    userRecentProjectDao.deleteNotProjectUser(projectId);
    userRecentIssueDao.deleteNotProjectUser(projectId);
    userRecentPageDao.deleteNotProjectUser(projectId);
    userWatchDao.deleteNotProjectUser(projectId);
  }

  @Override
  public List<Project> findProjectsFromGroupByUserId(Integer userId) {
    // Passes the user id straight to projectDao, with no null check.
    return projectDao.findProjectsFromGroupByUserId(userId);
  }

  @Override
  public List<Project> findProjectsFromOnlyAGroupByUserId(Integer userId, Integer partyId) {
    // Passes the user and group ids straight to projectDao.
    return projectDao.findProjectsFromOnlyAGroupByUserId(userId, partyId);
  }

  @Override
  public List<Project> findProjectsByPartyIds(Integer[] partyIds) {
    // A null or empty array gives an empty list without a query.
    if (partyIds == null || partyIds.length == 0) {
      return Collections.emptyList();
    }
    return projectDao.findProjectsByPartyIds(partyIds);
  }

  @Override
  public List<ProjectUserDto> findProjectUserWithoutGroupByCondition(FindProjectUserCondition condition) {
    // A condition with no project id gives an empty list; the condition itself must not be null.
    if (condition.getProjectId() == null) {
      return Collections.emptyList();
    }
    return projectUserDtoDao.findByCondition(condition);
  }

  @Override
  public int countProjectUserByCondition(FindProjectUserCondition condition) {
    if (condition.getProjectId() == null) {
      return 0;
    }
    // A clone is changed, so the caller's condition keeps its own limit and offset for the page
    // query. For example, a condition with limit 20 and offset 40 is counted with limit -1 and
    // offset 0, and the caller's object still holds 20 and 40.
    FindProjectUserCondition copy = condition.clone();
    copy.setLimit(-1);
    copy.setOffset(0);
    return projectUserDtoDao.countByCondition(copy);
  }
}
