/*
 * Records project activity-feed entries and reads them back for display. Each add method builds a
 * ProjectActivity with a converter from the dto.activity.converter package and passes it to
 * insertActivity. insertActivity stores the row and then notifies the webhook service. The read
 * methods fetch rows through ProjectActivityDao and merge rows that share a group (tagged earlier
 * by updateContentJsonForGrouping) in groupingActivities. They then attach Project objects in
 * fillProject and finish in convertActivities, which enriches the content JSON and turns each row
 * into an Activity through its ActivityType. The content JSON string on each ProjectActivity is
 * the shared state: every step parses it, edits it and writes it back, so a step that fails to
 * parse logs the error and leaves the text as the previous step left it.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.IssueTypeDao;
import jp.co.cyrera.backlog.dao.ProjectActivityDao;
import jp.co.cyrera.backlog.dao.ProjectActivityNotifyDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectIdAndActivityIdDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.dao.StatusDao;
import jp.co.cyrera.backlog.dto.FindActivityCondition;
import jp.co.cyrera.backlog.dto.ProjectIdAndActivityId;
import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.activity.IssueActivity;
import jp.co.cyrera.backlog.dto.activity.VersionActivity;
import jp.co.cyrera.backlog.dto.activity.WikiActivity;
import jp.co.cyrera.backlog.dto.activity.converter.FileAddedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.FileDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.FileUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.GitRepositoryCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCommentedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCommentedNotifyActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueMultiUpdateActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.IssueUpdatedSharedFileLinkedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectPartyAddedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectPartyDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectUserAddedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.ProjectUserDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestCommentedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.PullRequestUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.SvnCommittedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.VersionCreatedOrDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.VersionUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiAttachedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiCreatedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiDeletedActivityConverter;
import jp.co.cyrera.backlog.dto.activity.converter.WikiUpdatedActivityConverter;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.dto.subversion.Revision;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.entity.IssueSharedFileLink;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.ProjectParty;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WebhookService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.support.AssetSupport;
import jp.co.cyrera.backlog.util.DiffUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.loom.engine.WikiEngine;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-call state of its own: every field is a collaborator. The logger and
 * getBacklogContext used below are not declared here, so they come from a supertype.
 */
public class ProjectActivityServiceImpl extends BaseService implements ProjectActivityService {

    /**
     * Collaborators are set only through the setters below. No method checks them for null, so
     * every collaborator a called method reaches must be set first.
     */
    private CommonDao commonDao;
    private ProjectDao projectDao;
    private ProjectUserDao projectUserDao;
    private ProjectActivityDao projectActivityDao;
    private ProjectIdAndActivityIdDao projectIdAndActivityIdDao;
    private ProjectActivityNotifyDao projectActivityNotifyDao;
    private SharedFileDao sharedFileDao;
    private IssueTypeDao issueTypeDao;
    private StatusDao statusDao;
    private StatusService statusService;
    private AttributeService attributeService;
    private WikiEngine wikiEngine;
    private UserService userService;
    private PartyService partyService;
    private IssueService issueService;
    private WebhookService webhookService;
    private AttachmentService attachmentService;
    private PageService pageService;
    private VersionService versionService;
    private AssetSupport assetSupport;
    private CyreraAccountService cyreraAccountService;

    public void setCommonDao(CommonDao commonDao) {
        this.commonDao = commonDao;
    }

    public void setProjectDao(ProjectDao projectDao) {
        this.projectDao = projectDao;
    }

    public void setProjectUserDao(ProjectUserDao projectUserDao) {
        this.projectUserDao = projectUserDao;
    }

    public void setProjectActivityDao(ProjectActivityDao projectActivityDao) {
        this.projectActivityDao = projectActivityDao;
    }

    public void setProjectIdAndActivityIdDao(ProjectIdAndActivityIdDao projectIdAndActivityIdDao) {
        this.projectIdAndActivityIdDao = projectIdAndActivityIdDao;
    }

    public void setProjectActivityNotifyDao(ProjectActivityNotifyDao projectActivityNotifyDao) {
        this.projectActivityNotifyDao = projectActivityNotifyDao;
    }

    public void setSharedFileDao(SharedFileDao sharedFileDao) {
        this.sharedFileDao = sharedFileDao;
    }

    public void setIssueTypeDao(IssueTypeDao issueTypeDao) {
        this.issueTypeDao = issueTypeDao;
    }

    public void setStatusDao(StatusDao statusDao) {
        this.statusDao = statusDao;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setWikiEngine(WikiEngine wikiEngine) {
        this.wikiEngine = wikiEngine;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setPartyService(PartyService partyService) {
        this.partyService = partyService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setWebhookService(WebhookService webhookService) {
        this.webhookService = webhookService;
    }

    public void setAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setAssetSupport(AssetSupport assetSupport) {
        this.assetSupport = assetSupport;
    }

    public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
        this.cyreraAccountService = cyreraAccountService;
    }

    /**
     * Stores the row first and only then checks the operation user ids. A missing created or
     * updated user id therefore raises BacklogRuntimeException after the DAO insert has already
     * been issued. The webhook notification at the end runs only when both ids are set. Every add
     * method reaches this method, directly or through a delegating overload.
     */
    private void insertActivity(ProjectActivity activity) {
        projectActivityDao.insert(activity);
        if (activity.getCreatedUserId() == null || activity.getUpdatedUserId() == null) throw new BacklogRuntimeException("Empty operation user id.");
        webhookService.notifyActivity(activity);
    }

    @Override
    public ProjectActivity get(Long id) {
        return projectActivityDao.findById(id);
    }

    @Override
    public List<Activity> getRelatedToUser(User user, boolean usingNewUI) {
        if (user == null) return Collections.emptyList();

        // A user with no project membership gets an empty list before any activity query runs.
        Integer[] projectIds = getProjectIds(user);
        if (projectIds.length == 0) return Collections.emptyList();

        List<ProjectActivity> activities = projectActivityDao.getRelatedToUser(user, projectIds, commonDao.getNow(), 10);
        List<ProjectActivity> groups = groupingActivities(activities, projectIds, usingNewUI);

        // grouping shrinks the list, so fetch older activities to fill the gap
        while (groups.size() < activities.size()) {

            // The smallest id among the rows fetched so far becomes the upper bound of the next
            // page. Ids listed inside already grouped entries that fall below it are passed as ids
            // to skip, so they do not come back as separate entries.
            final Long minId = getMinId(activities);
            final Long[] ignoreIds = getIgnoredActivityIds(groups, minId);

            // The page size is exactly the shortfall, activities.size() - groups.size(), so the
            // combined list never grows past the original row count.
            List<ProjectActivity> oldActivities = projectActivityDao.getRelatedToUserByRange(user, projectIds, null, minId, activities.size() - groups.size(), ignoreIds);
            // When nothing older exists, the loop stops with fewer entries than requested.
            if (CollectionUtils.isEmpty(oldActivities)) {
                break;
            }
            // groups becomes the new working list and is extended in place. Its masters already
            // hold an "activities" array instead of "group_project_activities", so they pass
            // through the next groupingActivities call unchanged alongside the older rows.
            activities = groups;
            activities.addAll(oldActivities);

            groups = groupingActivities(activities, projectIds, usingNewUI);
        }
        // After the loop, groups is the final list, whether it was filled or the DAO ran out.
        activities = groups;

        fillProject(activities);

        return convertActivities(user, activities, false);
    }

    /**
     * Collects the ids listed inside each grouped entry's "activities" array that are strictly
     * below minId. Example: with minId 100 and a group listing ids 98, 101 and 105, only 98 is
     * collected. Entries without that key add nothing, and an entry whose JSON fails to parse is
     * logged and skipped.
     */
    private Long[] getIgnoredActivityIds(List<ProjectActivity> activities, Long minId) {
        List<Long> ignoredIdList = new ArrayList<Long>();
        for (ProjectActivity activity : activities) {
            try {
                JSONObject content = new JSONObject(activity.getContentJson());
                if (content.has("activities")) {
                    JSONArray array = content.getJSONArray("activities");
                    final int n_array = array.length();
                    for (int i = 0; i < n_array; ++i) {
                        JSONObject group = array.getJSONObject(i);
                        Long id = group.getLong("id");
                        // minId must be non-null here. The caller passes the minimum of a
                        // non-empty list, because the refill loop only runs when activities is
                        // larger than groups.
                        if (minId.compareTo(id) > 0) ignoredIdList.add(id);
                    }
                }

            } catch (JSONException e) {
                log.error("JSON の変換に失敗しました [" + activity.toString() + "]", e);
            }
        }

        if (ignoredIdList.isEmpty()) return new Long[0];
        return ignoredIdList.toArray(new Long[0]);
    }

    /**
     * Linear scan for the smallest id; returns null for a null or empty list.
     */
    private Long getMinId(List<ProjectActivity> activities) {
        Long minId = null;
        if (activities != null) {
            for (ProjectActivity activity : activities) {
                if (minId == null || minId > activity.getId()) {
                    minId = activity.getId();
                }
            }
        }

        return minId;
    }

    /**
     * Merges activities of the same group into one entry. Members of a group carry identical
     * "group_project_activities" arrays, so the array's string form serves as the group key. The
     * first row seen with a key stays as the group's master, and later rows with the same key are
     * dropped. A second pass replaces each master's array with an "activities" array whose entries
     * carry the type's enum name and a project summary. Rows without the key pass through
     * untouched.
     */
    private List<ProjectActivity> groupingActivities(List<ProjectActivity> activities, Integer[] projectIds, boolean usingNewUI) {
        final List<ProjectActivity> groups = new ArrayList<ProjectActivity>();
        final Map<Long, ProjectActivity> map = new HashMap<Long, ProjectActivity>();
        HashSet<String> hs = new HashSet<String>();

        for (ProjectActivity activity : activities) {
            // Each row is added before its JSON is parsed, so a row whose JSON cannot be parsed
            // stays in the result as an ungrouped entry.
            groups.add(activity);
            try {
                JSONObject jsonObject = new JSONObject(activity.getContentJson());
                // Only rows tagged by updateContentJsonForGrouping carry this key.
                if (jsonObject.has("group_project_activities")) {
                    String groupProjectActivities = jsonObject.get("group_project_activities").toString();
                    //グループに存在するか確認
                    if (!hs.contains(groupProjectActivities)) {
                        // map holds masters only, keyed by activity id; hs holds the group keys
                        // already seen.
                        map.put(activity.getId(), activity);
                        hs.add(groupProjectActivities);
                    } else {
                        //同じグループの活動は重複するので除外
                        groups.remove(activity);
                    }
                }
            } catch (JSONException e) {
                log.error("JSON の変換に失敗しました [" + activity.toString() + "]", e);
            }
        }
        // Both lookups run once per call, after every master is known.
        final Map<Long, Integer> projectIdAndActivityIdMap = getProjectIdAndActivityIdMap(map, projectIds);
        final Map<Integer, Project> projectMap = getProjectMap(projectIds);
        // Iterates the masters in HashMap order. The order is harmless because each master is
        // edited in place and groups already fixes the output order.
        for (Long masterId : map.keySet()) {
            ProjectActivity activity = map.get(masterId);
            try {
                JSONObject jsonObject = new JSONObject(activity.getContentJson());

                JSONArray activitiesArray = new JSONArray();
                JSONArray groupActivities = jsonObject.getJSONArray("group_project_activities");
                final int n_groupActivities = groupActivities.length();
                for (int i = 0; i < n_groupActivities; ++i) {
                    JSONObject groupJson = groupActivities.getJSONObject(i);
                    final Long id = groupJson.getLong("id");
                    final Integer type = groupJson.getInt("type");
                    groupJson.remove("type");
                    // The stored numeric type is replaced by the ActivityType name, so each entry
                    // carries the name rather than the stored number.
                    groupJson.put("type", ActivityType.get(type).name());

                    // A member is left out of the "activities" array when it has no entry in the
                    // lookup map, which covers only the two fixed activity types and the caller's
                    // projects. It is also left out when its project is not one of the caller's
                    // projects. A group can therefore shrink to fewer members, or to none, for
                    // this user.
                    final Integer projectId = projectIdAndActivityIdMap.get(id);
                    //自分が追加されたプロジェクトのアクティビティか確認
                    if (projectId == null || !ArrayUtils.contains(projectIds, projectId)) continue;
                    Project project = projectMap.get(projectId);
                    // A project id missing from projectMap also drops the member; projectMap holds
                    // only the projects found for the caller's ids.
                    if (project != null) {
                        JSONObject projectJson = new JSONObject();
                        projectJson.put("id", project.getId());
                        projectJson.put("name", project.getName());
                        projectJson.put("icon", getProjectIconPath(project, usingNewUI));
                        projectJson.put("key", project.getKey());

                        groupJson.put("project", projectJson);
                        activitiesArray.put(groupJson);
                    }
                }
                // The group key is removed, so a later grouping pass over the same object treats
                // the master as an ordinary row.
                jsonObject.remove("group_project_activities");
                jsonObject.put("activities", activitiesArray);

                activity.setContentJson(jsonObject.toString());
            } catch (JSONException e) {
                log.error("JSON の変換に失敗しました [" + activity.toString() + "]", e);
            }
        }
        return groups;

    }

    /**
     * For every master, asks the DAO for the project of each activity in the id range bounded by
     * the group's first and last entries. The query is restricted to the fixed activity types 15
     * and 16 and to the caller's projects. The answers are merged into one map from activity id to
     * project id. With no masters, no query runs and the map is empty.
     */
    private Map<Long, Integer> getProjectIdAndActivityIdMap(Map<Long, ProjectActivity> map, Integer[] projectIds) {
        List<ProjectIdAndActivityId> projectIdAndActivityIds = new ArrayList<ProjectIdAndActivityId>();
        if (!map.isEmpty()) {
            for (Long masterId : map.keySet()) {
                ProjectActivity activity = map.get(masterId);
                try {
                    JSONObject jsonObject = new JSONObject(activity.getContentJson());
                    JSONArray groupActivities = jsonObject.getJSONArray("group_project_activities");

                    // An empty group array makes getJSONObject(0) throw JSONException, which is
                    // logged, and that master contributes nothing.
                    Long firstActivityId = groupActivities.getJSONObject(0).getLong("id");
                    Long lastActivityId = groupActivities.getJSONObject(groupActivities.length() - 1).getLong("id");
                    final Integer[] activityTypes = {15, 16};

                    final List<ProjectIdAndActivityId> ids =
                            projectIdAndActivityIdDao.findRangeByProjectActivityIdAndActivityType(firstActivityId, lastActivityId, activityTypes, projectIds);
                    projectIdAndActivityIds.addAll(ids);

                } catch (JSONException e) {
                    log.error("JSON の変換に失敗しました [" + activity.toString() + "]", e);
                }
            }
        }

        // The same activity id can be returned twice, for example from two ranges that overlap;
        // the first entry is kept.
        return projectIdAndActivityIds.stream().collect(Collectors.toMap(projectIdAndActivityId -> projectIdAndActivityId.getActivityId(), projectIdAndActivityId -> projectIdAndActivityId.getProjectId(), (first, second) -> first));
    }

    /**
     * Fetches the caller's projects in one query, keyed by id. Collectors.toMap without a merge
     * function throws IllegalStateException if the result repeats a project id.
     */
    private Map<Integer, Project> getProjectMap(Integer[] projectIds) {
        return projectDao.findByIds(projectIds).stream().collect(Collectors.toMap(Project::getId, project -> project));
    }

    /**
     * Uses the project's own icon when it has one. Otherwise it uses the space image action when
     * the current space has an image, and else a fixed default icon path. The space is read from
     * the context even when the project icon wins.
     */
    private String getProjectIconPath(Project project, boolean usingNewUi) {
        Space space = getBacklogContext().getSpace();
        if (project != null && StringUtils.isNotEmpty(project.getIcon()))
            return project.getIcon();
        else {
            if (space != null && space.isImg())
                return "SpaceImage.action";
            return "images/_newUI/icon/project_icons/01.png";
        }
    }

    @Override
    public List<Activity> getRelatedToUser(User user, Long sinceId, Long maxId, Long[] ignoreIds, boolean usingNewUI) {
        if (user == null) return Collections.emptyList();

        Integer[] projectIds = getProjectIds(user);
        if (projectIds.length == 0) return Collections.emptyList();

        List<ProjectActivity> activities = projectActivityDao.getRelatedToUserByRange(user, projectIds, sinceId, maxId, 10, ignoreIds);
        activities = groupingActivities(activities, projectIds, usingNewUI);
        fillProject(activities);
        return convertActivities(user, activities, false);
    }

    @Override
    public List<Activity> getActivitiesWithConditions(FindActivityCondition conditions, boolean usingNewUI) {
        return getActivitiesWithConditions(conditions, false, usingNewUI);
    }

    @Override
    public List<Activity> getShortActivitiesWithConditions(FindActivityCondition conditions, boolean usingNewUI) {
        return getActivitiesWithConditions(conditions, true, usingNewUI);
    }

    /**
     * Returns an empty list for null conditions, a null user or null project ids. Without activity
     * types, it runs the user-scoped range query with the condition's limit and ignore list. With
     * activity types, it queries by type for the first project id only, and neither the user nor
     * the ignore ids narrow that query.
     */
    private List<Activity> getActivitiesWithConditions(FindActivityCondition conditions, boolean ellipsis, boolean usingNewUI) {
        if (conditions == null) return Collections.emptyList();

        User user = conditions.getUser();
        if (user == null) return Collections.emptyList();

        Integer[] projectIds = conditions.getProjectIds();
        if (projectIds == null) return Collections.emptyList();

        int fetchLimit = conditions.getFetchLimit();
        Integer[] activityTypes = conditions.getActivityTypes();
        Long sinceId = conditions.getSinceId();
        Long maxId = conditions.getMaxId();
        Long[] ignoreIds = conditions.getIgnoreIds();

        List<ProjectActivity> activities;
        if (activityTypes == null) {
            activities = projectActivityDao.getRelatedToUserByRange(user, projectIds, sinceId, maxId, fetchLimit, ignoreIds);
        } else {
            // projectIds must have at least one element on this branch, because only projectIds[0]
            // is read.
            activities = projectActivityDao.findByTypes(projectIds[0], activityTypes, sinceId, maxId, fetchLimit);
        }
        activities = groupingActivities(activities, projectIds, usingNewUI);
        fillProject(activities);
        return convertActivities(user, activities, ellipsis);

    }

    @Override
    public List<Activity> getGitActivitiesByProject(User user, Project project, Long sinceId, Long maxId) {
        if (user == null || project == null) return Collections.emptyList();

        List<ProjectActivity> activities = projectActivityDao.findByTypes(project.getId(), ActivityType.getGitActivityTypes(), sinceId, maxId, 10);
        fillProject(activities);
        return convertActivities(user, activities, false);
    }

    @Override
    public List<ProjectActivity> getGitProjectActivitiesByProject(User user, Project project, int num) {
        if (user == null || project == null) return Collections.emptyList();
        return projectActivityDao.findByTypes(project.getId(), ActivityType.getGitActivityTypes(), null, null, num);
    }

    @Override
    public ProjectActivity getGitProjectActivityByRepository(Project project, String repoName, Long maxId) {
        if (project == null || repoName == null) return null;
        final List<ProjectActivity> projectActivities = projectActivityDao.findByTypes(project.getId(), new Integer[]{ActivityType.GIT_PUSHED.getId()}, null, maxId, 50);

        if (projectActivities.isEmpty()) {
            log.warn(String.format("activity がアーカイブ済みか見つかりませんでした [ project=%d, repoName=%s ]", project.getId(), repoName));
            // The placeholder carries only id -1 and no content, so callers can tell a not-found
            // result from a real row by its id.
            final ProjectActivity dummyActivity = new ProjectActivity();
            dummyActivity.setId(-1L);
            return dummyActivity;
        }

        // Every row in a batch that reaches the recursion is a non-match, because a match returns
        // at once. minActivityId therefore ends as the smallest id of the whole batch.
        long minActivityId = Long.MAX_VALUE;
        for (ProjectActivity projectActivity : projectActivities) {
            try {
                JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
                String repos = jsonObject.getJSONObject("repository").getString("name");
                if (!repos.equals(repoName)) {
                    minActivityId = Math.min(minActivityId, projectActivity.getId());
                } else {
                    return projectActivity;
                }
            } catch (JSONException e) {
                log.error("JSON の変換に失敗しました [" + projectActivity.toString() + "]", e);
                return null;
            }
        }
        return getGitProjectActivityByRepository(project, repoName, minActivityId);
    }

    @Override
    public List<Activity> getRelatedToUserByCreatedUser(User user, User createdUser, Long sinceId, Long maxId, boolean usingNewUI) {
        if (user == null || createdUser == null) return Collections.emptyList();

        Integer[] projectIds = getProjectIds(user);
        if (projectIds.length == 0) return Collections.emptyList();

        List<ProjectActivity> activities = projectActivityDao.findByCreatedUserRange(user, projectIds, createdUser, sinceId, maxId, 50);
        activities = groupingActivities(activities, projectIds, usingNewUI);
        fillProject(activities);
        return convertActivities(user, activities, false);
    }

    /**
     * Maps the user's project memberships to project ids in DAO order. A user with no memberships
     * gets an empty array, which each caller in this class treats as an empty feed.
     */
    private final Integer[] getProjectIds(User user) {
        List<ProjectUser> projectUsers = projectUserDao.findByUserId(user.getId());
        int size = projectUsers.size();
        if (size == 0) return new Integer[0];

        Integer[] projectIds = new Integer[size];
        for (int i = 0; i < size; i ++) {
            projectIds[i] = projectUsers.get(i).getProjectId();
        }
        return projectIds;
    }

    /**
     * Attaches a Project to each activity, loading each distinct project id once per call.
     * containsKey is used, so a null returned by the DAO is cached and not looked up again.
     */
    private final void fillProject(List<ProjectActivity> activities) {
        Map<Integer, Project> projectCache = new HashMap<Integer, Project>();
        for (ProjectActivity activity : activities) {
            Integer projectId = activity.getProjectId();
            if (! projectCache.containsKey(projectId)) {
                Project project = projectDao.getProject(projectId);
                projectCache.put(projectId, project);
            }
            activity.setProject(projectCache.get(projectId));
        }
    }

    /**
     * Turns stored rows into Activity objects for one viewing user. This user's notifications for
     * all rows are fetched in one query and keyed by activity id. The space's full project list is
     * loaded once for wiki rendering. Each row's JSON is then enriched in a fixed order before its
     * ActivityType converts it with the matching notification, which is null when the user has
     * none for that row.
     */
    private final List<Activity> convertActivities(User user, List<ProjectActivity> projectActivities,
                                                   boolean ellipsis) {
        // An empty input returns before any query runs.
        if (projectActivities.size() == 0) return Collections.emptyList();

        List<Long> projectActivityIds = new ArrayList<Long>(projectActivities.size());
        for (ProjectActivity projectActivity : projectActivities) {
            projectActivityIds.add(projectActivity.getId());
        }
        List<ProjectActivityNotify> notifies = projectActivityNotifyDao
                .findByProjectActivityIds(projectActivityIds.toArray(new Long[0]), user.getId());
        Map<Long, ProjectActivityNotify> notifyMap = new HashMap<Long, ProjectActivityNotify>();
        for (ProjectActivityNotify notify : notifies) {
            // If the DAO returns two notifications for the same activity, the later one wins.
            notifyMap.put(notify.getProjectActivityId(), notify);
        }
        List<Project> allProjects = projectDao.getProjects(user.getSpaceId());
        List<Activity> activities = new ArrayList<Activity>();
        for (ProjectActivity projectActivity : projectActivities) {
            // applyWikiFormat runs first, so the later steps add their fields to already rendered
            // text. All enrichment happens before the role check below.
            applyWikiFormat(projectActivity, allProjects, ellipsis);
            setContentToProjectUserActivity(projectActivity);
            setContentToProjectPartyActivity(projectActivity);
            appendNotifyUsersToContentJson(projectActivity);
            appendSharedFileDetailsToContentJson(projectActivity);
            appendAttachedFileDetailsToContentJson(projectActivity);

            // For a viewer whose role is not developer, any row whose enriched JSON has a
            // "shared_files" key is left out of the result entirely. So is any row whose JSON
            // cannot be parsed here. The remove call only touches the discarded local copy.
            if (!user.getRole().isDeveloper()) {
                try {
                    JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
                    if (jsonObject.has("shared_files")) {
                        jsonObject.remove("shared_files");
                        continue;
                    }
                } catch (JSONException e) {
                    log.error(e, e);
                    continue;
                }
            }
            Activity activity = projectActivity.getActivityType().convert(projectActivity, notifyMap.get(projectActivity.getId()));
            activities.add(activity);
        }
        return activities;

    }

    /**
     * Top-level keys whose text is rendered with the wiki engine for every type except GIT_PUSHED,
     * which renders revision comments instead.
     */
    private static final String[] APPLY_WIKI_FORMAT_KEYS = { "description", "content", "comment" };
    /**
     * The short form keeps at most three lines and about fifty characters; see getEllipsis.
     */
    private static final int ELLIPSIS_LINE = 3;
    private static final int ELLIPSIS_LENGTH = 50;

    /**
     * Renders wiki markup in the activity's text fields, first cutting them with getEllipsis when
     * ellipsis is set, so the limits count source text rather than rendered HTML. Git revision
     * comments and SVN string comments are HTML-escaped before rendering. Description, content and
     * other comment text are passed to the engine unescaped. Every render gets a filter context
     * built from the asset base path, the activity and the space's projects.
     */
    void applyWikiFormat(ProjectActivity projectActivity, List<Project> projects, boolean ellipsis) {
        try {
            JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
            final String assetBasePath = assetSupport.getAssetBasePath();
            if (projectActivity.getActivityType() == ActivityType.GIT_PUSHED) {
                if (jsonObject.has("revisions")) {
                    JSONArray revisions = jsonObject.getJSONArray("revisions");
                    final int n_revisions = revisions.length();
                    for (int i = 0; i < n_revisions; ++i) {
                        JSONObject revision = revisions.getJSONObject(i);
                        if (revision.has("comment")) {
                            String s = revision.getString("comment");
                            if (ellipsis) s = getEllipsis(s);
                            s = wikiEngine.render(StringEscapeUtils.escapeHtml(s),
                                    ProjectActivityHelper.createBacklogFilterContext(assetBasePath, projectActivity, projects));

                            revision.put("comment", s);
                        }
                    }
                }
            } else {
                for (String key : APPLY_WIKI_FORMAT_KEYS) {
                    if (jsonObject.has(key)) {
                        // A "comment" value may be an object holding "content" or a plain string;
                        // a value of any other type is left as it is.
                        if ("comment".equals(key)) {
                            Object comment = jsonObject.get(key);
                            if (JSONObject.class.isInstance(comment)) {
                                JSONObject commentObj = (JSONObject) comment;
                                // If the comment object has no "content", getString throws and the
                                // catch below skips setContentJson. Because "comment" is the last
                                // key, the description and content already rendered for this
                                // activity are discarded with it.
                                String s = commentObj.getString("content");
                                if (ellipsis) s = getEllipsis(s);
                                s = wikiEngine.render(s,
                                        ProjectActivityHelper.createBacklogFilterContext(assetBasePath, projectActivity, projects));
                                commentObj.put("content", s);
                            } else if (String.class.isInstance(comment)) {
                                String s = (String) comment;
                                if (ellipsis) s = getEllipsis(s);

                                // SVN のコミットコメントは HTML エスケープしてから整形する
                                if (projectActivity.getActivityType() == ActivityType.SVN_COMMITTED) {
                                    s = StringEscapeUtils.escapeHtml(s);
                                }

                                s = wikiEngine.render(s,
                                        ProjectActivityHelper.createBacklogFilterContext(assetBasePath, projectActivity, projects));
                                jsonObject.put(key, s);
                            }
                        } else {
                            String s = jsonObject.getString(key);
                            if (ellipsis) s = getEllipsis(s);
                            s = wikiEngine.render(s,
                                    ProjectActivityHelper.createBacklogFilterContext(assetBasePath, projectActivity, projects));
                            jsonObject.put(key, s);
                        }
                    }
                }
            }

            // Written back only after every key succeeded; a JSON error anywhere leaves the stored
            // text unrendered.
            projectActivity.setContentJson(jsonObject.toString());
        } catch (JSONException e) {
            log.error("活動データにテキスト整形ルールを適用するのに失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    /**
     * Matches a leading run of URL-style characters, so a cut can be pushed to the end of a
     * link-like token.
     */
    private static final Pattern PATTERN_URL = Pattern.compile("^[-\\w:@&?=+,.!/~*'%$_;#\\(\\)]+");
    /**
     * Shortens text to at most three lines, then to fifty characters plus the rest of any
     * URL-style run that crosses the cut. "..." is appended only when something was removed. Null
     * or empty input is returned unchanged. Example: take a 60-character line whose characters 48
     * to 54 are "ab/cd/e", followed by a space. It is cut after "ab", the pattern extends it with
     * "/cd/e", and the 55-character result gets "...".
     */
    private String getEllipsis(String str) {
        if (StringUtils.isEmpty(str)) return str;

        boolean ellipsis = false;
        String txt = new String(str);
        // Windows line breaks are normalised first, so the line count and the length count both
        // see a single newline character.
        txt = txt.replaceAll("\r\n|\n", "\n");
        // String.split drops trailing empty strings, so blank lines at the end do not count toward
        // the three-line limit.
        String[] lines = txt.split("\n");
        if (lines.length > ELLIPSIS_LINE) {
            String[] copies = Arrays.copyOfRange(lines, 0, ELLIPSIS_LINE);
            txt = String.join("\n", copies);
            ellipsis = true;
        }
        // When the tail after the cut consists entirely of URL-style characters, prev grows back
        // to the whole text. The equality check then finds no change, and the length rule adds no
        // "...".
        if (txt.length() > ELLIPSIS_LENGTH) {
            String prev = txt.substring(0, ELLIPSIS_LENGTH);
            String after = txt.substring(ELLIPSIS_LENGTH);
            if (StringUtils.isNotEmpty(after)) {
                Matcher matcher = PATTERN_URL.matcher(after);
                if (matcher.find()) {
                    prev += matcher.group();
                }
            }
            if (! txt.equals(prev)) {
                txt = prev;
                ellipsis = true;
            }
       }
       // Only one "..." is appended, even when both the line rule and the length rule applied.
       if (ellipsis) txt += "...";
       return txt;
    }

    /**
     * For user-added and user-deleted activities, fills each listed user's name, icon and user_id
     * from the user service. An id the service does not resolve keeps only what was stored. Other
     * types are parsed but not rewritten.
     */
    private void setContentToProjectUserActivity(ProjectActivity projectActivity) {
        try {
            JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
            if (projectActivity.getActivityType() == ActivityType.PROJECT_USER_ADDED ||
                    projectActivity.getActivityType() == ActivityType.PROJECT_USER_DELETED) {
                if (jsonObject.has("users")) {
                    JSONArray users = jsonObject.getJSONArray("users");
                    final int n_users = users.length();
                    for (int i = 0; i < n_users; ++i) {
                        JSONObject userJson = users.getJSONObject(i);
                        Integer userId = userJson.getInt("id");
                        User user = userService.getUser(userId);
                        if (user != null) {
                            userJson.put("name", user.getName());
                            userJson.put("icon", user.getIcon());
                            userJson.put("user_id", user.getUserId());
                        }
                    }
                }

                projectActivity.setContentJson(jsonObject.toString());
            }
        } catch (JSONException e) {
            log.error("プロジェクトユーザ参加/脱退の活動データの取得に失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    /**
     * For party-added and party-deleted activities, gives every listed party the same fixed group
     * icon path; other types are not rewritten.
     */
    private void setContentToProjectPartyActivity(ProjectActivity projectActivity) {
        try {
            JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
            if (projectActivity.getActivityType() == ActivityType.PROJECT_PARTY_ADDED ||
                    projectActivity.getActivityType() == ActivityType.PROJECT_PARTY_DELETED) {
                if (jsonObject.has("parties")) {
                    JSONArray parties = jsonObject.getJSONArray("parties");
                    final int n_parties = parties.length();
                    for (int i = 0; i < n_parties; ++i) {
                        JSONObject partyJson = parties.getJSONObject(i);
                        partyJson.put("icon", "shared/img/icon/ico_add_group.png");
                    }
                }

                projectActivity.setContentJson(jsonObject.toString());
            }
        } catch (JSONException e) {
            log.error("プロジェクトパーティー参加/脱退の活動データの取得に失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    /**
     * Only for ISSUE_NOTIFY_ADD rows: loads that row's notifications with a separate query per
     * row. They are stored under "notify_to", each with its read flag, reason and a user object
     * using the large icon path. This list covers every notification of the row, unlike the
     * per-viewer map built in convertActivities.
     */
    private void appendNotifyUsersToContentJson(ProjectActivity projectActivity) {
        if (!projectActivity.getActivityType().equals(ActivityType.ISSUE_NOTIFY_ADD))
            return;
        List<ProjectActivityNotify> notifyList = projectActivityNotifyDao
                .findByProjectActivityId(projectActivity.getId());
        try {
            JSONObject contentJson = new JSONObject(projectActivity.getContentJson());
            JSONArray notifiesJson = new JSONArray();
            for (ProjectActivityNotify notify : notifyList) {
                JSONObject notifyJson = new JSONObject();
                User user = notify.getUser();
                JSONObject userJson = new JSONObject();
                notifyJson.put("id", notify.getId()).put("already_read", notify.getAlreadyRead())
                        .put("reason", notify.getReason());
                userJson.put("id", user.getId()).put("icon", UserIconUtil.getBigIconPath(user.getIcon()))
                        .put("name", user.getName()).put("user_id", user.getUserId());
                notifyJson.put("user", userJson);
                notifiesJson.put(notifyJson);
            }
            contentJson.put("notify_to", notifiesJson);
            projectActivity.setContentJson(contentJson.toString());
        } catch (JSONException e) {
            log.error("JSON の変換に失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    /**
     * Marks shared files as deleted when sharedFileDao no longer returns them. This covers each
     * entry of "shared_files" on ISSUE_UPDATED rows, and the file itself on FILE_ADDED and
     * FILE_UPDATED rows. One DAO lookup runs per file id, and entries without an "id" get no flag.
     */
    private void appendSharedFileDetailsToContentJson(ProjectActivity projectActivity) {
        ActivityType activityType = projectActivity.getActivityType();
        JSONArray sharedFiles = null;
        try {
            JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
            if (activityType == ActivityType.ISSUE_UPDATED) {
                if (jsonObject.has("shared_files")) {
                    sharedFiles = jsonObject.getJSONArray("shared_files");
                    if (sharedFiles != null) {
                        //add the "deleted" property for shared files link to an issue comment
                        final int n_sharedFiles = sharedFiles.length();
                        for (int i = 0; i < n_sharedFiles; ++i) {
                            JSONObject sharedFileJson = sharedFiles.getJSONObject(i);
                            if (sharedFileJson.has("id")) {
                                Integer sharedFileId = sharedFileJson.getInt("id");
                                SharedFile exist = sharedFileDao.get(sharedFileId);
                                sharedFileJson.put("deleted", exist == null);
                            }
                        }

                        projectActivity.setContentJson(jsonObject.toString());
                    }
                }

            } else if (activityType == ActivityType.FILE_ADDED || activityType == ActivityType.FILE_UPDATED) {
                // add the "deleted" property for shared file created or updated activities
                if (jsonObject.has("id")) {
                    Integer sharedFileId = jsonObject.getInt("id");
                    SharedFile exist = sharedFileDao.get(sharedFileId);
                    jsonObject.put("deleted", exist == null);
                    projectActivity.setContentJson(jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            log.error("共有ファイルが削除済みかどうかをコンテンツに追加するのに失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    /**
     * Marks attachments as deleted. For ISSUE_CREATED and ISSUE_UPDATED, each attachment id is
     * looked up through the attachment service and flagged when it returns null. For WIKI_UPDATED,
     * the page is loaded once, and an attachment is flagged when its id is not among the page's
     * current attachments. If the page itself is not found, every listed attachment is flagged.
     */
    private void appendAttachedFileDetailsToContentJson(ProjectActivity projectActivity) {
        ActivityType activityType = projectActivity.getActivityType();
        try {
            JSONObject jsonObject = new JSONObject(projectActivity.getContentJson());
            if (activityType == ActivityType.ISSUE_CREATED || activityType == ActivityType.ISSUE_UPDATED) {
                if (jsonObject.has("attachments")) {
                    JSONArray attachments = jsonObject.getJSONArray("attachments");
                    if (attachments != null) {
                        //add the "deleted" property for files attached to an issue
                        final int n_attachments = attachments.length();
                        for (int i = 0; i < n_attachments; ++i) {
                            JSONObject attachmentJson = attachments.getJSONObject(i);
                            if (attachmentJson.has("id")) {
                                Integer attachmentId = attachmentJson.getInt("id");
                                Attachment exist = attachmentService.getAttachment(attachmentId);
                                attachmentJson.put("deleted", exist == null);
                            }
                        }

                        projectActivity.setContentJson(jsonObject.toString());
                    }
                }
            } else if (activityType == ActivityType.WIKI_UPDATED) {
                if (jsonObject.has("id") && jsonObject.has("attachments")) {
                    Integer wikiId = jsonObject.getInt("id");
                    Page wiki = pageService.getPage(wikiId);
                    List<Integer> attachmendIds = new ArrayList<Integer>();
                    if (wiki != null && wiki.getAttachments() != null) {
                        for (PageAttachment pageAttach : wiki.getAttachments()) {
                            attachmendIds.add(pageAttach.getId());
                        }
                    }

                    JSONArray attachments = jsonObject.getJSONArray("attachments");
                    if (attachments != null) {
                        //add the "deleted" property for files attached to a wiki page
                        final int n_attachments = attachments.length();
                        for (int i = 0; i < n_attachments; ++i) {
                            JSONObject attachmentJson = attachments.getJSONObject(i);
                            if (attachmentJson.has("id")) {
                                Integer attachmentId = attachmentJson.getInt("id");
                                attachmentJson.put("deleted", !attachmendIds.contains(attachmentId));
                            }
                        }

                        projectActivity.setContentJson(jsonObject.toString());
                    }
                }
            }
        } catch (JSONException e) {
            log.error("添付ファイルが削除済みかどうかをコンテンツに追加するのに失敗しました [" + projectActivity.toString() + "]", e);
        }
    }

    @Override
    public ProjectActivity addIssueCreatedActivity(Issue issue) {
        if (issue == null) return null;
        fillIssue(issue);
        ProjectActivity activity = new IssueCreatedActivityConverter(issue, statusService, attributeService).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addIssueUpdatedActivity(Issue newIssue, Issue oldIssue, Comment comment) {
        if (newIssue == null || oldIssue == null)
            throw new IllegalArgumentException("issue must be not null.");

        if (comment == null) return null;

        return doInsertIssueUpdatedActivity(newIssue, oldIssue, comment);
    }

    @Override
    public ProjectActivity addIssueAttachedActivity(Issue issue, Comment comment) {
        return doInsertIssueUpdatedActivity(issue, null, comment);
    }

    @Override
    public ProjectActivity addIssueCommentedActivity(Issue issue, Comment comment) {
        return doInsertIssueUpdatedActivity(issue, null, comment);
    }

    /**
     * Links the comment to the filled issue and picks the converter. A changelog that marks an
     * issue update or lists any property change gives an updated activity with an optional
     * description diff. Anything else gives a commented activity. A diff failure is logged, and
     * the activity is still recorded with a null diff.
     */
    private final ProjectActivity doInsertIssueUpdatedActivity(Issue newIssue, Issue oldIssue, Comment comment){
        fillIssue(newIssue);
        comment.setIssue(newIssue);

        ProjectActivity projectActivity = null;

        if (comment.getChangelog().isUpdateIssue() || comment.getChangelog().getProperties().size() > 0) {
            String diff = null;
            if (oldIssue != null) {
                try {
                    // The argument order is new then old, matching the other diff calls in this
                    // class.
                    diff = DiffUtil.diff(newIssue.getDescription(), oldIssue.getDescription());
                } catch (Exception e) {
                    log.error("課題差分作成に失敗", e);
                }
            }
            projectActivity = new IssueUpdatedActivityConverter(comment, statusService, diff).convert();
        } else {
            projectActivity = new IssueCommentedActivityConverter(comment, statusService).convert();
        }

        insertActivity(projectActivity);
        return projectActivity;
    }

    @Override
    public ProjectActivity addIssueCommentedNotifyActivity(Comment comment) {
        // Unlike the other issue paths, this one calls no fillIssue before conversion.
        ProjectActivity projectActivity = new IssueCommentedNotifyActivityConverter(comment, statusService).convert();
        insertActivity(projectActivity);
        return projectActivity;
    }

    @Override
    public void addIssueSharedFileLinkedActivity(Issue issue, List<IssueSharedFileLink> issueSharedFileLinks) {
        // The caller's issue is filled and given the link list before conversion, so those changes
        // remain on the object afterwards.
        if (issue == null) return;
        fillIssue(issue);
        issue.setIssueSharedFileLinks(issueSharedFileLinks);
        insertActivity(new IssueUpdatedSharedFileLinkedActivityConverter(issue, statusService).convert());
    }

    @Override
    public void addWikiCreatedActivity(Page page) {
        if (page == null) return;
        insertActivity(new WikiCreatedActivityConverter(page).convert());
    }

    @Override
    public void addWikiUpdatedActivity(Page page, Page old, PageHistory pageHistory) {
        // page and pageHistory are required. Without an old page the diff is an empty string
        // rather than null, and a failing diff is logged and also leaves it empty. The history's
        // version number goes into the activity.
        if (page == null || pageHistory == null) return;

        String diff = "";
        if (old != null) {
            try {
                diff = DiffUtil.diff(page.getContent(), old.getContent());
            } catch (Exception e) {
                log.error("WIkiの差分作成に失敗", e);
            }
        }

        insertActivity(new WikiUpdatedActivityConverter(page, diff, pageHistory.getVersion()).convert());
    }

    @Override
    public void addWikiAttachedActivity(Page page) {
        // A page with no attachments records nothing.
        if (page == null || page.getAttachments() == null || page.getAttachments().size() == 0) return;
        insertActivity(new WikiAttachedActivityConverter(page).convert());
    }

    @Override
    public void addWikiDeletedActivity(Page page) {
        if (page == null) return;
        insertActivity(new WikiDeletedActivityConverter(page).convert());
    }

    @Override
    public void addFileAddedActivity(SharedFile file) {
        // As in the other file, Subversion and repository methods, a null argument records nothing
        // and returns quietly.
        if (file == null) return;
        insertActivity(new FileAddedActivityConverter(file).convert());
    }

    @Override
    public void addFileUpdatedActivity(SharedFile file) {
        if (file == null) return;
        insertActivity(new FileUpdatedActivityConverter(file).convert());
    }

    @Override
    public void addFileDeletedActivity(SharedFile file) {
        if (file == null) return;
        insertActivity(new FileDeletedActivityConverter(file).convert());
    }

    @Override
    public void addSvnCommittedActivity(Project project, Revision revision) {
        if (project == null || revision == null) return;
        insertActivity(new SvnCommittedActivityConverter(revision, project).convert());
    }

    @Override
    public void addGitRepositoryCreatedActivity(Repository repository) {
        if (repository == null) return;
        insertActivity(new GitRepositoryCreatedActivityConverter(repository).convert());
    }

    @Override
    public ProjectActivity addIssueMultiUpdateActivity(Integer projectId, Changelog changelog,
                                                       IssueMultiUpdateTransaction transaction, Integer assignerId, List<Issue> issueList,
                                                       Map<Integer, Comment> commentMap) {
        // Records one activity for a bulk update across issues; a null project id, transaction or
        // changelog returns null without inserting.
        if (projectId == null || transaction == null || changelog == null) return null;
        ProjectActivity activity = new IssueMultiUpdateActivityConverter(
                projectId, changelog, transaction.getId(), statusService, issueList, commentMap)
                .convert();
        // The created and updated user ids are overwritten with the transaction's creator, which
        // is what insertActivity checks. A transaction without a creator id makes that check
        // throw.
        Integer userId = transaction.getCreatedUserId();
        activity.setCreatedUserId(userId);
        activity.setUpdatedUserId(userId);
        insertActivity(activity);
        return activity;
    }

    /**
     * Loads project, issue type and status by their ids only where the object is still missing,
     * leaving values already set alone.
     */
    private final void fillIssue(Issue issue) {
        if (issue == null) return;

        if (issue.getProject() == null) {
            issue.setProject(projectDao.getProject(issue.getProjectId()));
        }

        if (issue.getIssueType() == null) {
            issue.setIssueType(issueTypeDao.getIssueType(issue.getIssueTypeId()));
        }

        if (issue.getStatus() == null) {
            issue.setStatus(statusDao.getStatus(issue.getStatusId()));
        }
    }

    @Override
    public int deleteByProjectIdWithLimit(Integer projectId, int limit) {
        // Passes straight through and returns the DAO's count.
        return projectActivityDao.deleteByProjectIdWithLimit(projectId, limit);
    }

    @Override
    public ProjectActivity addIssueDeletedActivity(Issue issue) {
        // Same filling as issue creation; the converter takes only the issue.
        if (issue == null) return null;
        fillIssue(issue);
        ProjectActivity activity = new IssueDeletedActivityConverter(issue).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addProjectUserAddedActivity(ProjectUser projectUser) {
        // Wraps one member into a list with no comment. A null projectUser still yields a
        // one-element list, so the empty check in the list form does not stop it.
        List<ProjectUser> projectUsers = new ArrayList<ProjectUser>();
        projectUsers.add(projectUser);
        return addProjectUserAddedActivity(projectUsers, null);
    }

    @Override
    public ProjectActivity addProjectUserAddedActivity(List<ProjectUser> projectUsers, String comment) {
        // A null or empty list records nothing and returns null; the comment text and account
        // service go to the converter.
        if (projectUsers == null || projectUsers.isEmpty())
            return null;
        ProjectActivity activity = new ProjectUserAddedActivityConverter(projectUsers, comment, cyreraAccountService).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addProjectPartyAddedActivity(List<ProjectParty> projectParties) {
        if (projectParties == null || projectParties.isEmpty())
            return null;
        ProjectActivity activity = new ProjectPartyAddedActivityConverter(projectParties).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addProjectUserDeletedActivity(ProjectUser projectUser) {
        // Same single-member wrapping as for added users.
        List<ProjectUser> projectUsers = new ArrayList<ProjectUser>();
        projectUsers.add(projectUser);
        return addProjectUserDeletedActivity(projectUsers);
    }

    @Override
    public ProjectActivity addProjectUserDeletedActivity(List<ProjectUser> projectUsers) {
        if (projectUsers == null || projectUsers.isEmpty())
            return null;
        ProjectActivity activity = new ProjectUserDeletedActivityConverter(projectUsers, cyreraAccountService).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addProjectPartyDeletedActivity(List<ProjectParty> projectParties) {
        if (projectParties == null || projectParties.isEmpty())
            return null;
        ProjectActivity activity = new ProjectPartyDeletedActivityConverter(projectParties).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addPullRequestCreatedActivity(PullRequest pullRequest, GitRepository repository) {
        // The pull request methods make no null checks of their own and insert whatever the
        // converter returns.
        ProjectActivity activity = new PullRequestCreatedActivityConverter(pullRequest, repository).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addPullRequestUpdatedActivity(PullRequest pullRequest, PullRequestComment comment, GitRepository repository, PullRequest oldPullRequest) {
        // As for issues, a description diff is made only when the previous pull request is given;
        // a failure is logged and diff stays null.
        String diff = null;
        if (oldPullRequest != null) {
            try {
                diff = DiffUtil.diff(pullRequest.getDescription(), oldPullRequest.getDescription());
            } catch (Exception e) {
                log.error("課題差分作成に失敗", e);
            }
        }
        ProjectActivity activity = new PullRequestUpdatedActivityConverter(pullRequest, comment, repository, diff).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addPullRequestCommentedActivity(PullRequest pullRequest, PullRequestComment comment, GitRepository repository) {
        ProjectActivity activity = new PullRequestCommentedActivityConverter(pullRequest, comment, repository).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addPullRequestDeletedActivity(PullRequest pullRequest, GitRepository repository) {
        ProjectActivity activity = new PullRequestDeletedActivityConverter(pullRequest, repository).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public void updateContentJsonForGrouping(List<ProjectActivity> activities) {
        // Ties a set of activities into one group. It builds one array of id and type for all of
        // them, then writes that same array into every activity's content under
        // "group_project_activities" and updates each row. Because every member receives identical
        // text, groupingActivities can use the array's string form as the group key. A JSON error
        // stops the loop with the rows before it already updated.
        if (activities != null && !activities.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (ProjectActivity activity : activities) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", activity.getId());
                    // Stored as returned by getType. groupingActivities later reads it with getInt
                    // and ActivityType.get, so it must be numeric.
                    jsonObject.put("type", activity.getType());

                    array.put(jsonObject);
                }

                for (ProjectActivity activity : activities) {
                    JSONObject jsonObject = new JSONObject(activity.getContentJson());
                    jsonObject.put("group_project_activities", array);
                    activity.setContentJson(jsonObject.toString());
                    projectActivityDao.update(activity);
                }
            } catch (JSONException e) {
                log.error("活動データを一つにまとめる情報をJSONに付加するのに失敗しました ", e);
            }
        }
    }

    @Override
    public List<String> getExistIssueKeysFromActivities(List<Activity> activities) {
        // Gathers the ids of issues referenced by issue activities: every entry of a "link" array,
        // plus the issue's own id unless the activity is a deletion. It then removes duplicates
        // and asks the issue service which of them still exist. Returns null rather than an empty
        // list when no id was found. A row whose JSON fails is logged and skipped.
        List<Integer> issueIds = new ArrayList<Integer>();
        for (Activity activity : activities) {
            if (activity instanceof IssueActivity) {
                IssueActivity issueActivity = (IssueActivity) activity;
                try {
                    JSONObject activityContent = new JSONObject(issueActivity.getContentJson());
                    if (activityContent.has("link")) {
                        JSONArray sources = activityContent.getJSONArray("link");
                        int len = sources.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject source = sources.getJSONObject(i);
                            Integer issueId = source.getInt("id");
                            issueIds.add(issueId);
                        }
                    }

                    // collect the issue's own id unless the activity is a deletion
                    if (activityContent.has("id") && !issueActivity.getType().equals(ActivityType.ISSUE_DELETED.name())) {
                        issueIds.add(activityContent.getInt("id"));
                    }
                } catch (JSONException e) {
                    log.error("JSON の変換に失敗しました [" + issueActivity.toString() + "]", e);
                }
            }
        }

        // Passing through a HashSet drops duplicates but also loses the original order.
        HashSet<Integer> h = new HashSet<Integer>(issueIds);
        issueIds.clear();
        issueIds.addAll(h);
        if (issueIds.size() > 0) {
            return issueService.getExistIssueKeys(issueIds);
        }

        return null;
    }

    @Override
    public List<Integer> getExistPageIdsFromActivities(List<Activity> activities) {
        // Same pattern for wiki pages: ids of non-deleted page activities, deduplicated and
        // checked through the page service; null when there are none.
        List<Integer> pageIds = new ArrayList<Integer>();
        for (Activity activity : activities) {
            if (activity instanceof WikiActivity) {
                WikiActivity wikiActivity = (WikiActivity) activity;
                try {
                    JSONObject activityContent = new JSONObject(wikiActivity.getContentJson());
                    // collect the page id unless the activity is a deletion
                    if (activityContent.has("id") && !wikiActivity.getType().equals(ActivityType.WIKI_DELETED.name())) {
                        pageIds.add(activityContent.getInt("id"));
                    }
                } catch (JSONException e) {
                    log.error("JSON の変換に失敗しました [" + wikiActivity.toString() + "]", e);
                }
            }
        }

        HashSet<Integer> h = new HashSet<Integer>(pageIds);
        pageIds.clear();
        pageIds.addAll(h);
        if (pageIds.size() > 0) {
            return pageService.getExistPageIds(pageIds);
        }
        return null;
    }

    @Override
    public List<Integer> getExistVersionIdsFromActivities(List<Activity> activities) {
        // Same pattern for versions, skipping VERSION_DELETED rows; null when there are none.
        List<Integer> versionIds = new ArrayList<Integer>();
        for (Activity activity : activities) {
            if (activity instanceof VersionActivity) {
                VersionActivity versionActivity = (VersionActivity) activity;
                try {
                    JSONObject activityContent = new JSONObject(versionActivity.getContentJson());
                    // collect the version id unless the activity is a deletion
                    if (activityContent.has("id") && !versionActivity.getType().equals(ActivityType.VERSION_DELETED.name())) {
                        versionIds.add(activityContent.getInt("id"));
                    }
                } catch (JSONException e) {
                    log.error("JSON の変換に失敗しました [" + versionActivity.toString() + "]", e);
                }
            }
        }

        HashSet<Integer> h = new HashSet<Integer>(versionIds);
        versionIds.clear();
        versionIds.addAll(h);
        if (versionIds.size() > 0) {
            return versionService.getExistVersionIds(versionIds);
        }
        return null;
    }

    @Override
    public ProjectActivity addVersionCreatedActivity(Version version) {
        // Created and deleted versions share one converter that is told the activity type; version
        // is not checked for null.
        ProjectActivity activity = new VersionCreatedOrDeletedActivityConverter(version, ActivityType.VERSION_CREATED).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addVersionDeletedActivity(Version version) {
        ProjectActivity activity = new VersionCreatedOrDeletedActivityConverter(version, ActivityType.VERSION_DELETED).convert();
        insertActivity(activity);
        return activity;
    }

    @Override
    public ProjectActivity addVersionUpdatedActivity(Version version, Version oldVersion) {
        // The old version goes to the converter alongside the new one, and the activity is
        // inserted without any null checks.
        ProjectActivity activity = new VersionUpdatedActivityConverter(version, oldVersion).convert();
        insertActivity(activity);
        return activity;
    }
}
