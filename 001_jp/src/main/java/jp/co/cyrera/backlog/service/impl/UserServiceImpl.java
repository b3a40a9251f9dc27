/*
 * Manages the user accounts of a space: creating them with a generated initial key and a mail,
 * updating them, disabling them, importing them from Active Directory, and managing their project
 * memberships, notification-mail settings, recent-access lists, activity feed, SSH keys and API
 * keys. Collaborators arrive through the setters, and the session user is looked up in the S2
 * container on demand. Most reads go to the DAOs, while writes touching several tables go through
 * update, which merges the caller's object into the stored row. getProjectIds supplies the user's
 * membership list, and many methods return early when that list is empty.
 */
package jp.co.cyrera.backlog.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.ApiKeyDao;
import jp.co.cyrera.backlog.dao.AutoLoginUserDao;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.MailDao;
import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.PartyUserDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectMailDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.ProjectUserDtoDao;
import jp.co.cyrera.backlog.dao.SimpleUserDao;
import jp.co.cyrera.backlog.dao.UserActivityDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dao.UserProfileDao;
import jp.co.cyrera.backlog.dao.UserRecentIssueDao;
import jp.co.cyrera.backlog.dao.UserRecentPageDao;
import jp.co.cyrera.backlog.dao.UserRecentProjectDao;
import jp.co.cyrera.backlog.dao.UserSettingDao;
import jp.co.cyrera.backlog.dao.UserSshKeyDao;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchCondition;
import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;
import jp.co.cyrera.backlog.dto.FindPartyUserCondition;
import jp.co.cyrera.backlog.dto.FindUserCondition;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.SimpleUserDto;
import jp.co.cyrera.backlog.dto.UserActivity;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.ApiKey;
import jp.co.cyrera.backlog.entity.AuthType;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.PartyUser;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserProfile;
import jp.co.cyrera.backlog.entity.UserRecentIssue;
import jp.co.cyrera.backlog.entity.UserRecentPage;
import jp.co.cyrera.backlog.entity.UserRecentProject;
import jp.co.cyrera.backlog.entity.UserSshKey;
import jp.co.cyrera.backlog.service.ActiveDirectoryService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.service.common.CommonUserService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.support.AuthKeyGenerator;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.dao.NotSingleRowUpdatedRuntimeException;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Every collaborator is set through a setter and none in the constructor, so an instance only
 * works after the container has injected each dependency the called method uses.
 */
public class UserServiceImpl extends BaseService implements UserService {

	/**
	 * Milliseconds (60000 = 60 s) within which consecutive UPDATE_DAV activities are folded into
	 * one entry in getUserActivities; the gap is measured from the first activity of the current
	 * group, not from the previous one.
	 */
	private static final int SHARED_FILE_SHANGE_SET_GROUPING_LIMIT_TIME = 60000;

	/**
	 * Row cap passed to the DAO when listing recent issues and recent pages.
	 */
	private static final int USER_RECENT_FETCH_LIMIT = 50;

	private UserDao userDao;

	private MailDao mailDao;

	private UserSettingDao userSettingDao;

	private UserProfileDao userProfileDao;

	private ProjectDao projectDao;

	private ProjectUserDao projectUserDao;

	private PartyUserDao partyUserDao;

	private ProjectUserDtoDao projectUserDtoDao;

	private ProjectMailDao projectMailDao;

	private UserActivityDao userActivityDao;

	private AutoLoginUserDao autoLoginUserDao;

	private CommonDao commonDao;

	private UserRecentProjectDao userRecentProjectDao;

	private UserRecentIssueDao userRecentIssueDao;

	private UserRecentPageDao userRecentPageDao;

	private IssueDao issueDao;

	private PageDao pageDao;

	private UserSshKeyDao userSshKeyDao;

	private ApiKeyDao apiKeyDao;

	private SimpleUserDao simpleUserDao;

	private CommonUserService commonUserService;

	private ProjectService projectService;

	private RecordCountService recordCountService;

	private SendMailService sendMailService;

	private SubversionService subversionService;

	private ActiveDirectoryService activeDirectoryService;

	private IconService iconService;

	/**
	 * Produces the plain initial key of the given length that create mails to a new user.
	 */
	private AuthKeyGenerator authKeyGenerator;

	private ProjectActivityService projectActivityService;

	private ProjectActivityNotifyService projectActivityNotifyService;

	private CyreraAccountService cyreraAccountService;

	public UserServiceImpl() {
        super();
    }

	/**
	 * The setters below only store the injected collaborator; no method checks for a missing one,
	 * so an absent injection shows up later as a NullPointerException at first use.
	 */
	public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

	public void setMailDao(MailDao mailDao) {
        this.mailDao = mailDao;
    }

	public void setUserSettingDao(UserSettingDao userSettingDao) {
        this.userSettingDao = userSettingDao;
    }

	public void setUserProfileDao(UserProfileDao userProfileDao) {
        this.userProfileDao = userProfileDao;
    }

	public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

	public void setProjectUserDao(ProjectUserDao projectUserDao) {
        this.projectUserDao = projectUserDao;
    }

	public void setPartyUserDao(PartyUserDao partyUserDao) {
        this.partyUserDao = partyUserDao;
    }

	public void setProjectUserDtoDao(ProjectUserDtoDao projectUserDtoDao) {
        this.projectUserDtoDao = projectUserDtoDao;
    }

	public void setProjectMailDao(ProjectMailDao projectMailDao) {
        this.projectMailDao = projectMailDao;
    }

	public void setUserActivityDao(UserActivityDao userActivityDao) {
        this.userActivityDao = userActivityDao;
    }

	public void setAutoLoginUserDao(AutoLoginUserDao autoLoginUserDao) {
        this.autoLoginUserDao = autoLoginUserDao;
    }

	public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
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

	public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

	public void setPageDao(PageDao pageDao) {
        this.pageDao = pageDao;
    }

	public void setUserSshKeyDao(UserSshKeyDao userSshKeyDao) {
        this.userSshKeyDao = userSshKeyDao;
    }

	public void setApiKeyDao(ApiKeyDao apiKeyDao) {
        this.apiKeyDao = apiKeyDao;
    }

	public void setSimpleUserDao(SimpleUserDao simpleUserDao) {
        this.simpleUserDao = simpleUserDao;
    }

	public void setCommonUserService(CommonUserService commonUserService) {
        this.commonUserService = commonUserService;
    }

	public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

	public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

	public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

	public void setSubversionService(SubversionService subversionService) {
        this.subversionService = subversionService;
    }

	public void setActiveDirectoryService(ActiveDirectoryService activeDirectoryService) {
        this.activeDirectoryService = activeDirectoryService;
    }

	public void setIconService(IconService iconService) {
        this.iconService = iconService;
    }

	public void setAuthKeyGenerator(AuthKeyGenerator authKeyGenerator) {
        this.authKeyGenerator = authKeyGenerator;
    }

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
        this.projectActivityService = projectActivityService;
    }

	public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

	public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

	/**
	 * Quota check, key generation, insert and mail run in this order, so a user is mailed only
	 * after being inserted and no key is generated when the count check stops creation.
	 */
	@Override
	public void create(User user, User owner) {
        if (user == null) {
            throw new IllegalArgumentException("user is null.");
        }

        recordCountService.getUserCount(user.getSpaceId()).checkAddRecord();

        // 認証キー生成
        String password = authKeyGenerator.generate(8);

        // 登録メールを送信しユーザーを登録
        user.setPassword(DigestUtil.stringToDigest(password));

        commonUserService.insert(user);

        // メール送信
        sendMailService.sendCreateUserMail(user, owner, password);
    }

	/**
	 * owner must be non-null whenever projects is non-empty, because its id is compared in the
	 * loop.
	 */
	@Override
	public void createWithProjects(User user, List<Project> projects, User owner) {
        create(user, owner);
        if (projects == null || projects.size() <= 0) {
            return;
        }

        List<ProjectActivity> activities = new ArrayList<ProjectActivity>();
        for (Project project : projects) {
            // The project is reloaded by id, so the space check below uses the stored spaceId
            // rather than the one on the caller's object.
            project = projectDao.getProject(project.getId());
            if (!project.getSpaceId().equals(user.getSpaceId())) {
                log.warn("異なるスペースのプロジェクトに対してユーザを参加させようとしました [user.id=" + user.getId() + ", project.id=" + project.getId()
                    + "]");
                continue;
            }
            ProjectUser projectUser = new ProjectUser();
            projectUser.setProjectId(project.getId());
            projectUser.setUserId(user.getId());
            projectUser.setUser(user);
            projectUserDao.insert(projectUser);
            ProjectActivity activity = projectActivityService.addProjectUserAddedActivity(projectUser);

            Integer ownerId = owner.getId();
            // The added user is notified only when someone else added them; for example owner id 7
            // adding user id 7 records the activity but no notification.
            if (!ownerId.equals(user.getId())) {
                projectActivityNotifyService.addProjectUserActivityNotify(activity, user.getId(),
                    ProjectActivityNotify.REASON_PROJECT_USER_ADDED);
            }

            activities.add(activity);
        }
        // Grouping runs once, after every membership activity exists, so it sees the whole batch;
        // an empty list skips the call.
        if (!activities.isEmpty()) {
            projectActivityService.updateContentJsonForGrouping(activities);
        }
    }

	@Override
	public List<User> getUsersBySpaceId(Integer spaceId) {
        return userDao.getUsers(spaceId);
    }

	@Override
	public List<User> getAvailableUsers(Integer spaceId) {
        return userDao.getAvailableUsers(spaceId);
    }

	@Override
	public User getUser(Integer userId) {
        return userDao.getUserByUserId(userId);
    }

	/**
	 * Disables the user rather than removing the row. The disabled value is one above the current
	 * maximum for this space and user id, so repeated deletions of the same user id stay distinct:
	 * with an existing maximum of 2 the user gets 3. After the row is saved through update, the
	 * memberships, auto-login entries and SSH keys are removed, and a linked account is restored
	 * if one exists.
	 */
	@Override
	public void delete(User user) {
        int nextDisabled = userDao.getMaxDisabled(user.getSpaceId(), user.getUserId()) + 1;
        user.setDisabled(nextDisabled);
        update(user);
        projectUserDao.deleteByUserId(user.getId());
        partyUserDao.deleteByUserId(user.getId());
        autoLoginUserDao.deleteByUserId(user.getId());
        userSshKeyDao.deleteByUserId(user.getId());
        // Nulabアカウント連携済みの場合は、紐付けを解除し、既存のアカウンと同期する
        CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());
        if (cyreraAccount != null) {
            cyreraAccountService.restoreAndUpdateFromUserOriginalData(cyreraAccount);
        }
    }

	@Override
	public void deletePhysical(User user) {
        // Physical removal of the row only; memberships and other dependent rows are left to the
        // caller.
        userDao.delete(user);
    }

	/**
	 * Loads the stored row and copies only the listed fields onto it, so fields not copied keep
	 * their stored values. user.getMail() must not be null because equalsContents is called on it.
	 * The mail settings row is written only when its contents differ, while the user setting row
	 * is always written.
	 */
	@Override
	public void update(User user) {
        final User oldUser = userDao.getUserByUserId(user.getId());
        boolean updateMail = false;

        oldUser.setName(user.getName());
        oldUser.setMailAddress(user.getMailAddress());
        oldUser.setPassword(user.getPassword());
        oldUser.setIcon(user.getIcon());
        if (!user.getMail().equalsContents(oldUser.getMail())) {
            updateMail = true;
            oldUser.setMail(user.getMail());
        }
        oldUser.setUserSetting(user.getUserSetting());
        oldUser.setRoleType(user.getRoleType());
        oldUser.setDisabled(user.getDisabled());
        oldUser.setLang(user.getLang());
        oldUser.setTimezone(user.getTimezone());

        // The user row is written before the mail and setting rows, each through its own DAO.
        userDao.update(oldUser);
        if (updateMail) {
            mailDao.update(oldUser.getMail());
        }
        userSettingDao.update(oldUser.getUserSetting());
        BeanUtil.copyProperties(user, oldUser);
    }

	@Override
	public void updateOnlyUser(User user) {
        // Writes the given object as is, with no reload, no merge and no mail or setting update,
        // unlike update.
        userDao.update(user);
    }

	@Override
	public boolean existUserId(Space space, String userId) {
        // space must be non-null; only its id is used for the lookup.
        final User user = userDao.findByUserId(space.getId(), userId);

        return (user != null);
    }

	@Override
	public User getUser(Space space, String userId) {
        // Returns null instead of querying when either argument is missing.
        if (space != null && userId != null) {
            return userDao.findByUserId(space.getId(), userId);
        }
        return null;
    }

	@Override
	public List<User> getUsersByPartyId(Integer spaceId, Integer partyId) {
        return userDao.findByPartyId(spaceId, partyId);
    }

	@Override
	public List<User> getUsersByRoleAndPartyId(Integer spaceId, Integer roleType, Integer partyId) {
        return userDao.findByRoleAndPartyId(spaceId, roleType, partyId);
    }

	@Override
	public List<User> getUsersByProjectIds(Integer spaceId, List<Integer> projectIds) {
        // Returns an empty list without querying when the space is unknown or no project ids are
        // given.
        if (spaceId == null || projectIds == null || projectIds.isEmpty()) {
            return Collections.emptyList();
        }

        return userDao.findByProjectIds(spaceId, projectIds);
    }

	@Override
	public void updateLoginTime(User user) {
        // The timestamp comes from CommonDao rather than the JVM clock, and is also set on the
        // passed object so the caller sees the stored value without a reload.
        Timestamp loginTime = commonDao.getNow();
        userDao.updateLastLoginTime(user.getId(), loginTime);
        user.setLastLoginTime(loginTime);
    }

	@Override
	public int getUserCount(Integer spaceId) {
        // A null space counts as zero users instead of reaching the DAO.
        if (spaceId == null) {
            return 0;
        }

        return userDao.countBySpaceId(spaceId);
    }

	/**
	 * Attaches to each of the user's notification settings the Project it belongs to. The projects
	 * are fetched in one query and indexed by id; a setting whose project is not among the user's
	 * memberships gets a null project.
	 */
	@Override
	public List<ProjectMail> getProjectMail(final User user) {
        if (user == null) {
            return Collections.emptyList();
        }

        List<ProjectUserDto> projectUserDtos = projectUserDtoDao.findByUserId(user.getId());
        Integer[] projectIds = getProjectIds(user.getId());

        // プロジェクトはない
        if (projectIds.length == 0) {
            return Collections.emptyList();
        }

        List<Project> projects = projectDao.findByIds(projectIds);

        Map<Integer, Project> projectMap = new HashMap<Integer, Project>();
        for (Project project : projects) {
            projectMap.put(project.getId(), project);
        }

        List<ProjectMail> projectMails = new ArrayList<ProjectMail>(projectUserDtos.size());

        for (ProjectUserDto dto : projectUserDtos) {
            ProjectMail projectMail = dto.getProjectMail();
            projectMail.setProject(projectMap.get(projectMail.getProjectId()));
            projectMails.add(projectMail);
        }
        return projectMails;
    }

	/**
	 * Replaces all of the user's project notification settings. A submitted entry is kept only if
	 * its userId is this user's and its project is one of the user's memberships; for example,
	 * with memberships {1, 2}, entries for projects 2 and 5 give one stored row for project 2.
	 */
	@Override
	public void updateProjectMail(final User user, List<ProjectMail> projectMails) {
        Integer[] projectIds = getProjectIds(user.getId());

        // プロジェクトが一つもない場合 delete insert しない
        if (projectIds.length == 0) {
            // Returning before the delete leaves any existing rows untouched for a user with no
            // projects.
            return;
        }

        // 一度すべての設定を削除
        projectMailDao.deleteByUserId(user.getId());

        // 改めて受信可能なプロジェクトのみ更新
        List<Project> projects = projectDao.findByIds(projectIds);
        Set<Integer> projectIdSet = new HashSet<Integer>();

        for (Project project : projects) {
            projectIdSet.add(project.getId());
        }

        for (ProjectMail projectMail : projectMails) {
            // 所属していないプロジェクトの情報を取り込もうとしたらスルー
            if (!user.getId().equals(projectMail.getUserId()) || !projectIdSet.contains(projectMail.getProjectId())) {
                continue;
            }
            // A fresh entity is built from the listed flags only, so ids or other values on the
            // submitted object are not inserted.
            ProjectMail pm = new ProjectMail();
            pm.setProjectId(projectMail.getProjectId());
            pm.setUserId(projectMail.getUserId());
            pm.setIssue(projectMail.getIssue());
            pm.setComment(projectMail.getComment());
            pm.setAllIssue(projectMail.getAllIssue());
            pm.setAssignedIssue(projectMail.getAssignedIssue());
            pm.setCreatedIssue(projectMail.getCreatedIssue());
            pm.setWiki(projectMail.getWiki());
            pm.setNotified(projectMail.getNotified());
            pm.setSummary(projectMail.getSummary());
            pm.setSubversion(projectMail.getSubversion());
            pm.setGit(projectMail.getGit());
            projectMailDao.insert(pm);
        }
    }

	/**
	 * For each non-null user: set the space and the default icon, check the quota, store the key's
	 * digest and insert. If the quota check stops the loop part way, the earlier users of the list
	 * are already inserted. Mails go out only after every insert has run, each carrying that
	 * user's plain key.
	 */
	@Override
	public void create(Space space, List<User> users, User owner) {
        if (space == null) {
            return;
        }

        List<User> createdUsers = new ArrayList<User>(users.size());
        for (User user : users) {
            if (user == null) {
                continue;
            }

            user.setSpaceId(space.getId());
            user.setIcon(iconService.getDefault().getName());

            // The count is re-checked per user, so each insert of the batch is counted before the
            // next check.
            recordCountService.getUserCount(space.getId()).checkAddRecord();

            // 認証キー生成
            String password = authKeyGenerator.generate(8);

            // 登録メールを送信しユーザーを登録
            user.setPassword(DigestUtil.stringToDigest(password));

            commonUserService.insert(user);

            // The plain key is put back into the object after the insert so the mail loop can read
            // it; the caller's User objects therefore hold the plain key afterwards.
            user.setPassword(password);

            createdUsers.add(user);
        }

        // メール送信
        for (User user : createdUsers) {
            sendMailService.sendCreateUserMail(user, owner, user.getPassword());
        }

        users = createdUsers;
    }

	/**
	 * space must be non-null when userId is given. With no stored profile, an unsaved UserProfile
	 * holding the user is returned, so callers always get an object for an existing user.
	 */
	@Override
	public UserProfile getUserProfile(Space space, String userId) {
        // params
        if (userId == null) {
            return null;
        }

        User user = userDao.findByUserId(space.getId(), userId);
        if (user == null) {
            log.warn("user is not found [" + space.getKey() + ":" + userId + "]");
            return null;
        }

        UserProfile profile = userProfileDao.getByUserId(user.getId());
        if (profile == null) {
            profile = new UserProfile();
            profile.setUser(user);
        }

        return profile;
    }

	/**
	 * The user is updated through update first; then the profile is inserted with the user's id if
	 * none exists, or otherwise only sex, location, biography and urls are copied onto the stored
	 * one.
	 */
	@Override
	public void updateWithProfile(User user, UserProfile profile) {
        if (user == null || profile == null) {
            log.warn("user or profile is null");
            return;
        }

        // ユーザーの情報を更新
        update(user);

        // プロフィールの情報を更新
        UserProfile up = userProfileDao.getByUserId(user.getId());
        if (up == null) {
            profile.setUserId(user.getId());
            userProfileDao.insert(profile);
        } else {
            up.setSex(profile.getSex());
            up.setLocation(profile.getLocation());
            up.setBiography(profile.getBiography());
            up.setUrls(profile.getUrls());
            userProfileDao.update(up);
        }
    }

	/**
	 * Returns the user's activities as seen by viewer, restricted to viewer's projects. viewer
	 * must be non-null. A null priorTo means now, and num below 1 means 50. Runs of shared-file
	 * updates are folded into one entry, and for developer viewers Subversion commits by the user
	 * are merged in, with the list re-sorted and cut to num.
	 */
	@Override
	public List<UserActivity> getUserActivities(User user, Date priorTo, int num, User viewer) {
        if (user == null) {
            log.warn("user is null");
            return Collections.emptyList();
        }

        // param validation
        if (priorTo == null) {
            priorTo = new Date();
        }
        if (num < 1) {
            num = 50;
        }

        Integer[] viewerProjectIds = getProjectIds(viewer.getId());
        // A viewer without projects sees nothing, whatever the user did.
        if (viewerProjectIds.length == 0) {
            log.warn("view has no project");
            return Collections.emptyList();
        }

        List<UserActivity> temp = userActivityDao.getLatest(user.getId(), priorTo, num, viewerProjectIds, viewer
                .getRole().isDeveloper());

        List<UserActivity> activities = new ArrayList<UserActivity>();

        // merge DAV update activity
        UserActivity lastDavActivity = null;
        List<String> merged = new ArrayList<String>();
        // Folds each UPDATE_DAV activity into the open group if it lies within 60 s of the group's
        // first activity, otherwise closes the group and opens a new one. For example DAV entries
        // at 12:01:00, 12:00:30 and 11:59:50 give a 30 s gap and then a 70 s gap, so the first two
        // form one entry and the third starts another. The first activity's own title is not added
        // to merged, only those folded into it.
        for (UserActivity activity : temp) {
            if (activity.getType().equals(UserActivity.ACTIVITY_TYPE.UPDATE_DAV.toString())) {
                if (lastDavActivity != null
                        && lastDavActivity.getUpdatedOn().getTime() - activity.getUpdatedOn().getTime() <= SHARED_FILE_SHANGE_SET_GROUPING_LIMIT_TIME) {
                    merged.add(activity.getTitle());
                } else {
                    if (lastDavActivity != null) {
                        mergeDavUpdate(lastDavActivity, merged);
                        activities.add(lastDavActivity);
                        lastDavActivity = null;
                    }
                    lastDavActivity = activity;
                }
            } else {
                // A non-DAV activity closes any open group before it is added, so groups never
                // span other activity types.
                if (lastDavActivity != null) {
                    mergeDavUpdate(lastDavActivity, merged);
                    activities.add(lastDavActivity);
                    lastDavActivity = null;
                }
                activities.add(activity);
            }
        }

        // Flushes a group still open when the list ends.
        if (lastDavActivity != null) {
            mergeDavUpdate(lastDavActivity, merged);
            activities.add(lastDavActivity);
        }

        // Subversion コミットログ (開発者のみ)
        Date oldest = activities.size() > 0 ? activities.get(activities.size() - 1).getUpdatedOn() : new Date();
        Integer[] projectIds = getProjectIds(user.getId());

        // TODO プロジェクトが複数ってのはもうなくしてもいいのか？
        // TODO 最終アクセスからという設計にするべきなのか。
        if (viewer.getRole().isDeveloper() && projectIds.length > 0) {
            List<Project> projects = projectDao.findByIds(projectIds);

            for (Project project : projects) {
                // Commits are read only for active projects of the user in which the viewer is
                // also a member and whose repository is internal.
                if (!project.isArchived() && projectUserDao.belongToProject(project.getId(), viewer.getId())) {
                    Subversion subversion = subversionService.getSubversion(project);
                    if (subversion != null && subversion.isInternal()) {
                        try {
                            List<Revision> revisions = subversionService.getLatestRevisionsByAuthor(project,
                                    user.getUserId(), num, oldest, viewer);
                            addRevisionsToActivitiesAndSortSublist(activities, user, project, revisions, num);
                        } catch (BacklogRuntimeException e) {
                            log.warn(e);
                        }
                    }
                }
            }
        }

        return activities;
    }

	/**
	 * Both related-user lookups return a new empty list, not null, for a missing user or a user
	 * without projects, and otherwise pass the user's own project ids to the DAO.
	 */
	@Override
	public List<User> getRelatedUsers(User user, int limit) {
        if (user == null) {
            return new ArrayList<User>();
        }

        Integer[] projectIds = getProjectIds(user.getId());

        // プロジェクトはない
        if (projectIds.length == 0) {
            return new ArrayList<User>();
        }

        return userDao.getRelatedUsers(user.getSpaceId(), user.getId(), projectIds, limit);
    }

	@Override
	public List<User> getRelatedUsersForSearch(User user, int limit) {
        if (user == null) {
            return new ArrayList<User>();
        }

        Integer[] projectIds = getProjectIds(user.getId());

        // プロジェクトはない
        if (projectIds.length == 0) {
            return new ArrayList<User>();
        }

        return userDao.getRelatedUsersForSearch(user.getSpaceId(), user.getId(), projectIds, limit);
    }

	/**
	 * Moves the project to the front of the user's recent projects. Nothing changes if the project
	 * is missing, the user is not a member, or the first entry returned by findByUserId is already
	 * this project. Otherwise any existing row for the project is deleted and a new one inserted,
	 * so each project appears at most once.
	 */
	@Override
	public void pushUserRecentProject(User user, Integer projectId) {
        if (user == null || projectId == null) {
            return;
        }

        Project project = projectDao.getProject(projectId);
        if (project == null) {
            return;
        }

        // 自分が参加しているもののみ追加可能
        if (!projectUserDao.belongToProject(projectId, user.getId())) {
            log.warn("参加していないプロジェクトを最近アクセスに追加しようとしました [user.id=" + user.getId() + ", projectId=" + projectId);
            return;
        }

        List<UserRecentProject> before = userRecentProjectDao.findByUserId(user.getId());
        // Only the first entry is compared, so pushing the project that is already first writes
        // nothing.
        if (before.size() > 0 && before.get(0).getProjectId().equals(projectId)) {
            log.debug("最後にアクセスしたプロジェクトと同じなので更新しない");
            return;
        }

        // 既存のレコードは削除
        List<UserRecentProject> after = new ArrayList<UserRecentProject>();
        for (UserRecentProject userRecentProject : before) {
            if (userRecentProject.getProjectId().equals(projectId)) {
                userRecentProjectDao.delete(userRecentProject);
            } else {
                after.add(userRecentProject);
            }
        }

        // モデル更新
        UserRecentProject latest = new UserRecentProject();
        latest.setUserId(user.getId());
        latest.setProjectId(projectId);
        userRecentProjectDao.insert(latest);

        after.add(0, latest);
    }

	/**
	 * Refreshes the recent entry for an issue by deleting the existing row for this user, project
	 * and issue and inserting a new one. Only issues of projects the user belongs to are recorded.
	 */
	@Override
	public void pushUserRecentIssue(User user, Integer issueId) {
        if (user == null || issueId == null) {
            return;
        }

        Issue issue = issueDao.getIssue(issueId);
        if (issue == null) {
            return;
        }

        // 自分が参加しているもののみ追加可能
        if (!projectUserDao.belongToProject(issue.getProjectId(), user.getId())) {
            log.warn("参加していないプロジェクトの課題を最近アクセスに追加しようとしました [user.id=" + user.getId() + ", projectId="
                + issue.getProjectId());
            return;
        }

        UserRecentIssue exists = userRecentIssueDao.get(user.getId(), issue.getProjectId(), issueId);
        try {
            if (exists != null) {
                userRecentIssueDao.delete(exists);
            }

            // モデル更新
            UserRecentIssue current = new UserRecentIssue();
            current.setUserId(user.getId());
            current.setProjectId(issue.getProjectId());
            current.setIssueId(issueId);
            userRecentIssueDao.insert(current);
        } catch (SQLRuntimeException e) {
            log.warn(e, e);
        } catch (NotSingleRowUpdatedRuntimeException e) {
            log.warn(e, e);
        }
    }

	/**
	 * Only the id is set on this User; pushUserRecentIssue needs nothing else from it.
	 */
	@Override
	public void pushUserRecentIssueByAddComment(Comment comment) {
        User user = new User();
        user.setId(comment.getCreatedUserId());
        UserRecentIssue userRecentIssue = getUserRecentIssue(user, comment.getProjectId(), comment.getIssueId());
        // The entry is refreshed when none exists or when the commenter has no unread comments
        // counted since the entry's updated time; with a count above zero the entry and its time
        // stay as they are.
        if (userRecentIssue == null
                || recordCountService.getUnreadCommentCount(comment.getCreatedUserId(), comment.getIssueId(),
                        userRecentIssue.getUpdated()).getRecordCount() <= 0) {
            pushUserRecentIssue(user, comment.getIssueId());
        }
    }

	@Override
	public UserRecentIssue getUserRecentIssue(User user, Integer projectId, Integer issueId) {
        return userRecentIssueDao.get(user.getId(), projectId, issueId);
    }

	@Override
	public void pushUserRecentPage(User user, Integer pageId) {
        if (user == null || pageId == null) {
            return;
        }

        Page page = pageDao.getPage(pageId);
        if (page == null) {
            return;
        }

        // 自分が参加しているもののみ追加可能
        if (!projectUserDao.belongToProject(page.getProjectId(), user.getId())) {
            log.warn("参加していないプロジェクトのWikiを最近アクセスに追加しようとしました [user.id=" + user.getId() + ", projectId="
                + page.getProjectId());
            return;
        }

        UserRecentPage exists = userRecentPageDao.get(user.getId(), page.getProjectId(), pageId);
        try {
            if (exists != null) {
                userRecentPageDao.delete(exists);
            }

            // モデル更新
            UserRecentPage current = new UserRecentPage();
            current.setUserId(user.getId());
            current.setProjectId(page.getProjectId());
            current.setPageId(pageId);
            userRecentPageDao.insert(current);
        } catch (SQLRuntimeException e) {
            log.warn(e, e);
        } catch (NotSingleRowUpdatedRuntimeException e) {
            log.warn(e, e);
        }
    }

	/**
	 * The issue of each entry is pointed at the entry's Project object, so both references share
	 * one instance.
	 */
	@Override
	public List<UserRecentIssue> findUserRecentIssues(User user) {
        if (user == null) {
            return Collections.emptyList();
        }

        List<UserRecentIssue> recents = userRecentIssueDao.findByUserId(user.getId(),
            UserServiceImpl.USER_RECENT_FETCH_LIMIT);
        for (UserRecentIssue userRecentIssue : recents) {
            // 同じプロジェクトインスタンスを使うように
            userRecentIssue.getIssue().setProject(userRecentIssue.getProject());
        }

        return recents;
    }

	@Override
	public List<UserRecentPage> findUserRecentPages(User user) {
        if (user == null) {
            return Collections.emptyList();
        }

        return userRecentPageDao.findByUserId(user.getId(), UserServiceImpl.USER_RECENT_FETCH_LIMIT);
    }

	/**
	 * Returns a new empty key instead of null when the user has none.
	 */
	@Override
	public UserSshKey getUserSshKey(User user) {
        UserSshKey userSshKey = userSshKeyDao.getByUserId(user.getId());
        return userSshKey != null ? userSshKey : new UserSshKey();
    }

	/**
	 * Saves one SSH key for the user and returns the saved entity. When the id names a stored key,
	 * that key must belong to the user; its content, fingerprint and memo are updated. Otherwise,
	 * including when the id matches no row, a new key is inserted for the user's space and user
	 * id.
	 */
	@Override
	public UserSshKey updateUserSshKey(User user, UserSshKey userSshKey) {
        UserSshKey saved = null;
        if (userSshKey.getId() != null) {
            saved = userSshKeyDao.getUserSshKey(userSshKey.getId());
        }

        if (saved != null && !user.getId().equals(saved.getUserId())) {
            throw new IllegalArgumentException("ssh key does not belong to user.");
        }

        if (saved != null) {
            saved.setContent(userSshKey.getContent());
            // The fingerprint is recomputed after the content is set, so it matches the new
            // content.
            saved.updateFingerprint();
            saved.setMemo(userSshKey.getMemo());
            userSshKeyDao.update(saved);
        } else {
            userSshKey.setSpaceId(user.getSpaceId());
            userSshKey.setUserId(user.getId());
            // The fingerprint is computed before the duplicate lookup, which needs it; a key with
            // the same fingerprint anywhere in the space rejects the insert.
            userSshKey.updateFingerprint();

            UserSshKey duplicated = userSshKeyDao.getByFingerPrint(user.getSpaceId(), userSshKey.getFingerprint());
            if (duplicated != null) {
                throw new BacklogRuntimeException("err.sshkey.space.duplicated");
            }
            userSshKeyDao.insert(userSshKey);
        }

        return saved != null ? saved : userSshKey;
    }

	@Override
	public List<UserSshKey> findUserSshKey(User user) {
        return userSshKeyDao.findByUserId(user.getId());
    }

	@Override
	public int deleteUserSshKey(UserSshKey userSshKey) {
        // Returns 0 when the key is not stored, otherwise the count returned by the DAO delete.
        UserSshKey saved = userSshKeyDao.getUserSshKey(userSshKey.getId());
        if (saved == null) {
            return 0;
        }
        return userSshKeyDao.delete(saved);
    }

	@Override
	public List<User> getUsers(List<Integer> userIds) {
        return userDao.getUsersByUserIds(userIds);
    }

	/**
	 * Returns the ids in DAO order, and an empty array rather than null when the user has no
	 * memberships, so callers can test length directly.
	 */
	@Override
	public Integer[] getProjectIds(Integer userId) {
        List<ProjectUser> projectUsers = projectUserDao.findByUserId(userId);

        int size = projectUsers.size();
        if (size == 0) {
            return new Integer[0];
        }

        Integer[] projectIds = new Integer[size];

        for (int i = 0; i < size; i++) {
            projectIds[i] = projectUsers.get(i).getProjectId();
        }

        return projectIds;
    }

	@Override
	public ActiveDirectorySearchResult searchActiveDirectoryUsers(Space space,
            ActiveDirectorySearchCondition condition) {
        // Users already registered with an address in the searched domain are fetched with the
        // pattern "%@" + domain, for example "%@example.com", and passed along to the directory
        // search.
        List<User> registeredUsers = userDao.getAdAuthUsers(space.getId(), "%@" + condition.getSearchDomain());
        ActiveDirectorySearchResult users = activeDirectoryService.search(condition.getAdUserId(),
                condition.getAdPassword(), condition.getSearchDomain(), condition.getSearchName(), registeredUsers);
        return users;
    }

	/**
	 * Creates one Active Directory user per element of users and returns users.size(). The quota
	 * is checked once for the whole batch before any insert. Party and projects are kept only when
	 * their spaceId, as set on the passed objects, matches the space. Each user joins the party
	 * and every kept project; then each project gets one activity listing all added users, and
	 * each added user is notified. Mails go out last.
	 */
	@Override
	public int createAdUsers(Space space, List<User> users, User owner, int roleType, Party paramParty,
            List<Project> paramProjects) {
        recordCountService.getUserCount(space.getId()).checkAddRecord(users.size());

        // 同じスペース以外からPartyがきた場合はnullを設定
        Party party = (paramParty == null) ? null : (paramParty.getSpaceId().equals(space.getId())) ? paramParty : null;

        // 同じスペース以外からProjectがきた場合は除去
        List<Project> projects = new ArrayList<Project>();
        for (Project project : paramProjects) {
            if (project == null) {
                continue;
            }
            if (project.getSpaceId().equals(space.getId())) {
                projects.add(project);
            } else {
                log.warn("異なるスペースのプロジェクトに対してユーザを参加させようとしました [space.id=" + space.getId() + ", project.id="
                    + project.getId() + "]");
            }
        }

        Map<Integer, List<ProjectUser>> projectUsersMap = new HashMap<Integer, List<ProjectUser>>();
        for (User user : users) {
            // A fresh User is inserted for each element, carrying only the copied fields, the role
            // and the directory auth type; the caller's objects are not inserted.
            User newUser = new User();
            newUser.setSpaceId(space.getId());
            newUser.setUserId(user.getUserId());
            newUser.setName(user.getName());
            newUser.setMailAddress(user.getMailAddress());
            newUser.setRoleType(roleType);
            newUser.setAuthType(AuthType.ACTIVE_DIRECTORY.getValue());
            newUser.setAuthValue(user.getAuthValue());

            commonUserService.insert(newUser);

            // 指定のPartyに登録
            if (party != null) {
                PartyUser partyUser = new PartyUser();
                partyUser.setPartyId(party.getId());
                partyUser.setUserId(newUser.getId());
                partyUserDao.insert(partyUser);
            }

            // 指定のProjectに登録
            for (Project project : projects) {
                ProjectUser projectUser = new ProjectUser();
                projectUser.setProjectId(project.getId());
                projectUser.setUserId(newUser.getId());
                projectUser.setUser(newUser);
                projectUserDao.insert(projectUser);

                // Memberships are collected per project id so each project gets a single activity
                // for the whole batch.
                List<ProjectUser> projectUsers = projectUsersMap.get(project.getId());
                if (projectUsers == null) {
                    projectUsers = new ArrayList<ProjectUser>();
                    projectUsersMap.put(project.getId(), projectUsers);
                }
                projectUsers.add(projectUser);
            }
        }

        if (!projectUsersMap.isEmpty()) {
            // Iterating over projects rather than the map keeps activities in the order of the
            // kept project list.
            for (Project project : projects) {
                List<ProjectUser> projectUsers = projectUsersMap.get(project.getId());
                if (projectUsers != null && !projectUsers.isEmpty()) {
                    ProjectActivity activity = projectActivityService.addProjectUserAddedActivity(projectUsers, null);

                    for (ProjectUser projectUser : projectUsers) {
                        // Unlike createWithProjects, every added user is notified, with no
                        // comparison against owner.
                        projectActivityNotifyService.addProjectUserActivityNotify(activity, projectUser.getUserId(),
                                ProjectActivityNotify.REASON_PROJECT_USER_ADDED);
                    }
                }
            }
        }

        for (User user : users) {
            // The auth type is set on the caller's objects because those, not the inserted copies,
            // are passed to the mail.
            user.setAuthType(AuthType.ACTIVE_DIRECTORY.getValue());
            sendMailService.sendCreateUserMailForAdUsers(user, owner);
        }

        return users.size();
    }

	@Override
	public List<User> getUsersByCondition(FindUserCondition condition) {
        return userDao.findByCondition(condition);
    }

	@Override
	public int countUsersByCondition(FindUserCondition condition) {
        // Paging values are reset on a clone, so the count covers every matching row and the
        // caller's condition keeps its limit and offset.
        final FindUserCondition copy = condition.clone();
        copy.setLimit(-1);
        copy.setOffset(0);
        return userDao.countUsersByCondition(copy);
    }

	@Override
	public List<PartyUser> getPartyUsersByCondition(FindPartyUserCondition condition) {
        return partyUserDao.findByCondition(condition);
    }

	@Override
	public int countPartyUsersByCondition(FindPartyUserCondition condition) {
        // Same cloning as countUsersByCondition, applied to the group-member condition.
        final FindPartyUserCondition copy = condition.clone();
        copy.setLimit(-1);
        copy.setOffset(0);
        return partyUserDao.countUsersByCondition(copy);
    }

	@Override
	public List<SimpleUserDto> getSimpleAvailableUsers(Integer spaceId) {
        return simpleUserDao.getAvailableUsers(spaceId);
    }

	/**
	 * Writes the collected titles into the group's content: the first three joined with ", " and
	 * followed by " ... " when more than three, otherwise all joined with "," and no space. For
	 * example a to e give " a, b, c ... ", and a, b give " a,b". A group of one gets a single
	 * space. Clearing merged is needed because the same list is reused for the next group.
	 */
	private void mergeDavUpdate(UserActivity lastDavActivity, List<String> merged) {
        StringBuilder sb = new StringBuilder(" ");
        if (merged.size() > 3) {
            sb.append(StringUtils.join(merged.subList(0, 3), ", ")).append(" ... ");
        } else {
            sb.append(StringUtils.join(merged, ","));
        }

        lastDavActivity.setContent(sb.toString());
        merged.clear();
    }

	private void addRevisionsToActivitiesAndSortSublist(List<UserActivity> activities, User user, Project project,
            List<Revision> revisions, int maxNum) {
        // An empty revision list returns before the sort and trim, leaving activities untouched.
        if (revisions.size() == 0) {
            return;
        }
        // Activityと同じ形にする
        String type = UserActivity.ACTIVITY_TYPE.COMMIT_SVN.toString();
        String projectKey = project.getKey();

        for (Revision revision : revisions) {
            String author = revision.getAuthor();
            // Only revisions whose author equals the user's login id become activities; others are
            // dropped.
            if (author != null && author.equals(user.getUserId())) {
                UserActivity activity = new UserActivity();
                String revisionNumber = revision.getNumber() + "";
                activity.setType(type);
                activity.setProjectKey(projectKey);
                // The link joins project key and revision number, for example key PRJ and revision
                // 42 give "PRJ/42".
                activity.setLinkParam(projectKey + "/" + revisionNumber);
                activity.setLinkName(revisionNumber);
                activity.setContent(revision.getMessage());
                activity.setUpdatedOn(revision.getDate());

                activities.add(activity);
            }
        }

        // Sorting uses UserActivity's natural order and the list is cut back to maxNum after every
        // project, so it never grows beyond that between calls.
        Collections.sort(activities);
        if (activities.size() > maxNum) {
            activities.subList(maxNum, activities.size()).clear();
        }
    }

	/**
	 * Sets the user's direct project memberships to projectIds and then saves the user through
	 * update. Projects reached through the user's groups are neither added nor removed here. For
	 * example with stored {1,2,3}, requested {2,3,4} and group projects {1}: toAdd is {4},
	 * toDelete is empty because 1 is excluded, and the kept set is {2,3}.
	 */
	@Override
	public void updateWithProjects(User user, Integer[] projectIds) {
        final List<Integer> projectsFromParties = projectService.findProjectsFromGroupByUserId(user.getId()).stream()
                .map(Project::getId).collect(Collectors.toList());
        final List<Integer> newProjectIdList = new ArrayList<Integer>();
        for (int i = 0; i < projectIds.length; i++) {
            newProjectIdList.add(projectIds[i]);
        }
        final List<Integer> oldProjectIdList = Arrays.asList(this.getProjectIds(user.getId()));
        final List<Integer> toAdd = ((List<Integer>) CollectionUtils.subtract(newProjectIdList, oldProjectIdList))
                .stream().filter(id -> !projectsFromParties.contains(id)).collect(Collectors.toList());
        final List<Integer> toDelete = ((List<Integer>) CollectionUtils.subtract(oldProjectIdList, newProjectIdList))
                .stream().filter(id -> !projectsFromParties.contains(id)).collect(Collectors.toList());
        // The intersection is the set of projects the user stays in; leader rights on these are
        // cleared below when the role changes.
        final List<Integer> toDeleteProjectAdmins = (List<Integer>) CollectionUtils.intersection(oldProjectIdList,
            newProjectIdList);

        // The acting user comes from the container session, so this method needs a current
        // UserSession; notifications are skipped when users edit themselves.
        User loginUser = getUserSession().getUser();

        Integer ownerId = loginUser.getId();

        List<ProjectActivity> activities = new ArrayList<ProjectActivity>();
        // 追加
        for (int i = 0; i < toAdd.size(); i++) {
            // Each added project is reloaded and skipped with a warning when it belongs to another
            // space.
            Project project = projectDao.getProject(toAdd.get(i));
            if (!project.getSpaceId().equals(user.getSpaceId())) {
                log.warn("異なるスペースのプロジェクトに対してユーザを参加させようとしました [user.id=" + user.getId() + ", project.id=" + project.getId()
                    + "]");
                continue;
            }
            ProjectUser projectUser = new ProjectUser();
            projectUser.setProjectId(project.getId());
            projectUser.setUserId(user.getId());
            projectUser.setUser(user);
            projectUserDao.insert(projectUser);
            ProjectActivity activity = projectActivityService.addProjectUserAddedActivity(projectUser);

            if (!ownerId.equals(user.getId())) {
                projectActivityNotifyService.addProjectUserActivityNotify(activity, user.getId(),
                    ProjectActivityNotify.REASON_PROJECT_USER_ADDED);
            }

            activities.add(activity);
        }
        // 削除
        for (int i = 0; i < toDelete.size(); i++) {
            Integer projectId = toDelete.get(i);
            projectUserDao.deleteByProjectIdUserId(projectId, user.getId());
            projectActivityNotifyService.deleteProjectUserActivityNotify(projectId, user.getId());
            ProjectUser projectUser = new ProjectUser();
            projectUser.setProjectId(projectId);
            projectUser.setUserId(user.getId());
            projectUser.setUser(user);
            ProjectActivity activity = projectActivityService.addProjectUserDeletedActivity(projectUser);
            activities.add(activity);
            // Called after the membership row is deleted, with the project id only.
            projectService.deleteNotProjectUser(projectId);
        }
        // 上書き前のユーザー情報取得
        final User oldUser = userDao.getUserByUserId(user.getId());
        // プロジェクトリーダーの削除
        if (toDeleteProjectAdmins != null && toDeleteProjectAdmins.size() > 0) {
            // Leader rights on kept projects are removed only when the stored role is
            // GROUP_DEVELOPER and the new role differs.
            if (oldUser.getRoleType().equals(Role.GROUP_DEVELOPER) && !oldUser.getRoleType().equals(user.getRoleType())) {
                // 削除対象プロジェクトのリーダー権限解除
                projectUserDao.updateProjectLeader(null, toDeleteProjectAdmins, user.getId());
            }
        }
        update(user); // データベース更新

        // Grouping runs once over both added and deleted activities.
        if (!activities.isEmpty()) {
            projectActivityService.updateContentJsonForGrouping(activities);
        }
    }

	@Override
	public User findByMailAddress(Integer spaceId, String mailAddress) {
        return userDao.findByMailAddress(spaceId, mailAddress);
    }

	@Override
	public void updateFromOriginalDataBySpaceId(Integer spaceId) {
        userDao.updateFromOriginalDataBySpaceId(spaceId);
    }

	@Override
	public List<ApiKey> findApiKeysByUserId(Integer userId) {
        return apiKeyDao.findByUserId(userId);
    }

	@Override
	public ApiKey generateApiKey(Integer userId, String memo) {
        // A 64-character random string becomes the key; a null memo is stored as an empty string
        // and the scope as 0.
        String key = StringUtil.makeRandomString(64);
        ApiKey apiKey = new ApiKey();
        apiKey.setApiKey(key);
        apiKey.setUserId(userId);
        apiKey.setMemo(memo == null ? "" : memo);
        apiKey.setScope(0);
        apiKeyDao.insert(apiKey);
        return apiKey;
    }

	@Override
	public void deleteApiKey(String apiKey, Integer userId) {
        ApiKey key = apiKeyDao.find(apiKey);
        // A key belonging to another user, or an unknown key, is left in place with no error.
        if (key != null && key.getUserId().equals(userId)) {
            apiKeyDao.delete(key);
        }
    }

	@Override
	public void updateMail(final User user, final Mail mail, final List<ProjectMail> projectMails) {
        // The mail settings row is written first; project settings then follow the rules of
        // updateProjectMail, so they stay untouched when the user has no projects.
        mailDao.update(mail);
        this.updateProjectMail(user, projectMails);
    }

	@Override
	public List<ProjectMail> getProjectMails(final User user) {
        if (user == null) {
            return Collections.emptyList();
        }

        // Unlike getProjectMail, returns the stored rows without attaching projects or filtering
        // by membership.
        return projectMailDao.getByUserId(user.getId());

    }

	@Override
	public void updateProjectMailCommentOff(Integer userId) {
        projectMailDao.updateCommentOffByUserId(userId);
    }

	/**
	 * Looked up on each call from the singleton S2 container rather than injected, so the current
	 * session's component is returned.
	 */
	private final UserSession getUserSession() {
        return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    }

}
