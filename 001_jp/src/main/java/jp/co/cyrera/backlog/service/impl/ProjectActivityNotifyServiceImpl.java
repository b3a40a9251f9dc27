/*
 * Builds a user's notification feed as JSON, stores new notifications, turns a notification id
 * into a page link, and deletes notifications found by their resource string. When a notification
 * is stored it gets one notify row plus one notify-resource row whose resource string (such as
 * "comment-3-7-42") encodes project, item and optional comment ids. Later the link builders split
 * that string on '-' to recover those ids. To read the feed, the notify rows are loaded first,
 * then their activities, then the issues and pull requests those activities name, each in one
 * batch. A content factory matching each activity's type then fills in that entry's "content".
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.NotifyResourceDao;
import jp.co.cyrera.backlog.dao.ProjectActivityDao;
import jp.co.cyrera.backlog.dao.ProjectActivityNotifyDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.PullRequestDao;
import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.support.AssetSupport;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.loom.engine.WikiEngine;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知情報のための実装クラスです。
 */
public class ProjectActivityNotifyServiceImpl extends BaseService implements ProjectActivityNotifyService {
    /**
     * Issue page path filled with an issue key such as "PRJ-12", giving "/view/PRJ-12".
     */
    private static final String FORMAT_URL = "/view/%s";
    /**
     * Anchor appended to a page URL to jump to one comment, e.g. "#comment-345".
     */
    private static final String FORMAT_URL_COMMENT_HASH = "#comment-%d";
    /**
     * Resource strings saved with each notification; each part is split on '-' by the link
     * builders, so project and item ids must stay in these positions.
     */
    private static final String RESOURCE_ISSUE_FORMAT = "issue-%d-%d";
    private static final String RESOURCE_COMMENT_FORMAT = "comment-%d-%d-%d";
    private static final String RESOURCE_PROJECTUSER_FORMAT = "projectuser-%d-%d";
    private static final String RESOURCE_PULL_REQUEST_COMMENT_FORMAT = "pullRequestComment-%d-%d-%d";
    /**
     * After formatting, '%%' becomes a single literal '%' in place of the comment id, e.g.
     * "comment-3-7-%", so one query string covers all comments of one issue or pull request.
     */
    private static final String RESOURCE_COMMENT_QUERY_FORMAT = "comment-%d-%d-%%";
    private static final String RESOURCE_PULL_REQUEST_COMMENT_QUERY_FORMAT = "pullRequestComment-%d-%d-%%";
    /**
     * Collaborators are set through the setters below and are all used without null checks, so
     * each must be set before any service method runs.
     */
    private IssueDao issueDao;
    private ProjectActivityDao projectActivityDao;
    private ProjectActivityNotifyDao projectActivityNotifyDao;
    private NotifyResourceService notifyResourceService;
    private WikiEngine wikiEngine;
    private ProjectUserDao projectUserDao;
    private CommentService commentService;
    private NotifyResourceDao notifyResourceDao;
    private PullRequestDao pullRequestDao;
    private ProjectService projectService;
    private UserService userService;
    private GitService gitService;
    private AssetSupport assetSupport;

    /**
     * 課題データDAOを設定します。
     *
     * @param issueDao 課題データDAO
     */
    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    /**
     * プロジェクト活動データDAOを設定します。
     *
     * @param projectActivityDao プロジェクト活動データDAO
     */
    public void setProjectActivityDao(ProjectActivityDao projectActivityDao) {
        this.projectActivityDao = projectActivityDao;
    }

    /**
     * プロジェクト活動通知データDAOを設定します。
     *
     * @param projectActivityNotifyDao プロジェクト活動通知データDAO
     */
    public void setProjectActivityNotifyDao(ProjectActivityNotifyDao projectActivityNotifyDao) {
        this.projectActivityNotifyDao = projectActivityNotifyDao;
    }

    /**
     * 通知リソースサービスを設定します。
     *
     * @param notifyResourceService 通知リソースサービス
     */
    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    /**
     * WikiEngineを設定します。
     *
     * @param wikiEngine WikiEngine
     */
    public void setWikiEngine(WikiEngine wikiEngine) {
        this.wikiEngine = wikiEngine;
    }

    /**
     * プロジェクト・ユーザーDAOを設定します。
     *
     * @param projectUserDao プロジェクト・ユーザーDAO
     */
    public void setProjectUserDao(ProjectUserDao projectUserDao) {
        this.projectUserDao = projectUserDao;
    }

    /**
     * コメントサービスを設定します。
     *
     * @param commentService コメントサービス
     */
    public void setCommentService(CommentService commentService) {
        this.commentService = commentService;
    }

    /**
     * 通知リソースDAOを設定します。
     *
     * @param notifyResourceDao 通知リソースDAO
     */
    public void setNotifyResourceDao(NotifyResourceDao notifyResourceDao) {
        this.notifyResourceDao = notifyResourceDao;
    }

    /**
     * プルリクエストDAO
     *
     * @param pullRequestDao プルリクエストDAO
     */
    public void setPullRequestDao(PullRequestDao pullRequestDao) {
        this.pullRequestDao = pullRequestDao;
    }

    /**
     * プロジェクトサービス
     *
     * @param projectService プロジェクトサービス
     */
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    /**
     * ユーザーサービス
     *
     * @param userService ユーザーサービス
     */
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Gitサービス
     *
     * @param gitService Gitサービス
     */
    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    /**
     * アセットサポート
     *
     * @param assetSupport アセットサポート
     */
    public void setAssetSupport(AssetSupport assetSupport) {
        this.assetSupport = assetSupport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getActivityNotifiesByUser(Long maxId, Long minId, User user, Integer limit) {
        // Wraps the page of notifications with paging and unread info; any JSON failure is logged
        // and yields an empty object, not an exception.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notifies", getNotifies(maxId, minId, limit, user));

            // The count is asked for with a cap of fetchLimit + 1, so one extra row shows that
            // more remain: with limit 20 the DAO counts up to 21 and hasMore is true only when it
            // reaches 21.
            int fetchLimit = getFetchLimit(limit);
            int count = projectActivityNotifyDao.getNotifyCountByUserId(maxId, minId, user.getId(), fetchLimit + 1);
            jsonObject.put("hasMore", (count > fetchLimit));
            // When minId is given the unread count is fixed at 0 and not queried; only requests
            // without minId report the live count.
            if (minId != null) {
                jsonObject.put("notReadCount", 0);
            } else {
                jsonObject.put("notReadCount", getNewlyNotifyCount(user));
            }

            return jsonObject;
        } catch (JSONException e) {
            log.error("通知データJSONの生成に失敗", e);
            return new JSONObject();
        }
    }

    /**
     * Turns one page of the user's notifications into JSON entries in DAO order, keeping the batch
     * lookups to one query each for activities, issues and pull requests instead of one per entry.
     */
    JSONArray getNotifies(Long maxId, Long minId, Integer limit, User user) throws JSONException {
        List<ProjectActivityNotify> notifies = projectActivityNotifyDao.findByUserId(maxId, minId, user.getId(), getFetchLimit(limit));
        // An empty page returns before any batch query, so the id arrays passed to the DAOs are
        // never empty from here.
        if (CollectionUtils.isEmpty(notifies)) {
            return new JSONArray();
        }
        // Each notify is matched back to its activity by id further down, and a missing activity
        // makes getNotify2Activity throw.
        List<ProjectActivity> activities = getBatchProjectActivities(notifies);
        Map<Integer, Issue> issues = getBatchIssues(activities);
        Map<Integer, PullRequest> pullRequests = getBatchPullRequests(activities);
        String assetBasePath = assetSupport.getAssetBasePath();
        IssueContentFactory issueContentFactory = new IssueContentFactory(issues, wikiEngine, assetBasePath);
        ProjectUserContentFactory contentFactory = new ProjectUserContentFactory(projectService, userService, wikiEngine, assetBasePath);
        PullRequestContentFactory pullRequestContentFactory = new PullRequestContentFactory(pullRequests, wikiEngine, assetBasePath);
        // Keyed by the bulk update's tx_id so that all notifications from one bulk update share
        // one factory and its moving index; LinkedHashMap keeps insertion order.
        Map<Long, IssueMultiUpdateContentFactory> issueMultiUpdateContentFactoryMap = new LinkedHashMap<>();

        JSONArray jsonNotifies = new JSONArray();
        for (ProjectActivityNotify notify : notifies) {
            ProjectActivity activity = getNotify2Activity(activities, notify);

            JSONObject jsonNotify = new JSONObject();
            jsonNotify.put("id", notify.getId());
            jsonNotify.put("alreadyRead", notify.getAlreadyRead());
            jsonNotify.put("reason", notify.getReason());
            // A missing resource read flag is reported as read (true), so entries without a
            // resource row never show as unread resources.
            if (notify.getNotifyResource().getAlreadyRead() != null) {
                jsonNotify.put("resourceAlreadyRead", notify.getNotifyResource().getAlreadyRead());
            } else {
                jsonNotify.put("resourceAlreadyRead", true);
            }

            JSONObject projectActivityContent = new JSONObject(activity.getContentJson());
            // The activity type picks the content factory; types other than the bulk update,
            // project-user and pull request cases all fall through to the single-issue factory.
            if (ActivityType.ISSUE_MULTI_UPDATED.equals(activity.getActivityType())) {
                Long tx_id = projectActivityContent.getLong("tx_id");
                IssueMultiUpdateContentFactory currentFactory = issueMultiUpdateContentFactoryMap.get(tx_id);
                // The first notification of a bulk update on this page creates the factory; later
                // ones with the same tx_id reuse it, so each takes the next issue in the update's
                // link list.
                if (currentFactory == null) {
                    int startIndex;
                    // Without minId the walk starts at the last linked issue (index 0 counted from
                    // the end). With minId the DAO count of this user's notifications for the same
                    // activity, taken relative to minId, is used as the start index, so the walk
                    // resumes partway through the list.
                    if (minId == null) {
                        startIndex = 0;
                    } else {
                        startIndex = projectActivityNotifyDao.getNotifyCountByProjectActivityId(minId, notify.getProjectActivityId(), user.getId());
                    }
                    currentFactory = new IssueMultiUpdateContentFactory(issues, startIndex, assetBasePath);
                    issueMultiUpdateContentFactoryMap.put(tx_id, currentFactory);
                }
                jsonNotify.put("content", currentFactory.create(activity, projectActivityContent));
            } else if (ActivityType.PROJECT_USER_ADDED.equals(activity.getActivityType())) {
                jsonNotify.put("content", contentFactory.create(activity, projectActivityContent));
            } else if (isPullRequestActivity(activity)) {
                jsonNotify.put("content", pullRequestContentFactory.create(activity, projectActivityContent));
            } else {
                JSONObject content = issueContentFactory.create(activity, projectActivityContent);
                jsonNotify.put("content", content);
            }
            jsonNotifies.put(jsonNotify);
        }
        return jsonNotifies;
    }

    /**
     * Clamps the page size to the range 10 to 50, with null meaning 10: 5 gives 10, 30 gives 30,
     * 50 and 80 both give 50.
     */
    int getFetchLimit(Integer limit) {
        if (limit == null) {
            return 10;
        }
        if (limit < 10) {
            return 10;
        }
        if (limit < 50) {
            return limit;
        }
        return 50;
    }

    /**
     * @deprecated IssueContentFactoryを使うように
     */
    @Deprecated
    JSONObject getContent(ProjectActivity activity, Map<Integer, Issue> issues) throws JSONException {
        // Builds a fresh single-issue factory on each call and reparses the activity JSON, giving
        // the same content as the default branch of getNotifies.
        IssueContentFactory factory = new IssueContentFactory(issues, wikiEngine, assetSupport.getAssetBasePath());
        return factory.create(activity, new JSONObject(activity.getContentJson()));
    }

    /**
     * Collects one activity id per notification, duplicates included, and fetches them all in one
     * DAO call.
     */
    List<ProjectActivity> getBatchProjectActivities(List<ProjectActivityNotify> notifies) {
        List<Long> activityIdList = new ArrayList<>();
        for (ProjectActivityNotify notify : notifies) {
            activityIdList.add(notify.getProjectActivityId());
        }
        return projectActivityDao.findByIds(activityIdList.toArray(new Long[activityIdList.size()]));
    }

    /**
     * Gathers issue ids from each activity's JSON: every "link" entry of a bulk update, none for a
     * project-user addition, and the top-level "id" for every other type; the issues come back in
     * one query, keyed by id.
     */
    Map<Integer, Issue> getBatchIssues(List<ProjectActivity> activities) throws JSONException {
        List<Integer> issueIdList = new ArrayList<>();
        for (ProjectActivity activity : activities) {
            JSONObject activityContent = new JSONObject(activity.getContentJson());
            // A bulk update stores its issues as a "link" array of objects, each with its own
            // "id".
            if (ActivityType.ISSUE_MULTI_UPDATED.equals(activity.getActivityType())) {
                JSONArray sources = activityContent.getJSONArray("link");
                int len = sources.length();
                for (int i = 0; i < len; i++) {
                    JSONObject source = sources.getJSONObject(i);
                    issueIdList.add(source.getInt("id"));
                }
            } else if (ActivityType.PROJECT_USER_ADDED.equals(activity.getActivityType())) {
                //なにもやることなし
            } else {
                issueIdList.add(activityContent.getInt("id"));
            }
        }
        // Skips the DAO call when only project-user activities were seen and returns an empty,
        // unmodifiable map.
        if (issueIdList.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Issue> issues = issueDao.getIssuesWithStatus(issueIdList.toArray(new Integer[issueIdList.size()]));
        return EntityUtil.toIdMap(issues);
    }

    /**
     * Same batching as getBatchIssues but only for the three pull request activity types, using
     * each one's top-level "id".
     */
    Map<Integer, PullRequest> getBatchPullRequests(List<ProjectActivity> activities) throws JSONException {
        List<Integer> pullRequestIdList = new ArrayList<>();
        for (ProjectActivity activity : activities) {
            if (isPullRequestActivity(activity)) {
                JSONObject activityContent = new JSONObject(activity.getContentJson());
                pullRequestIdList.add(activityContent.getInt("id"));
            }
        }
        if (pullRequestIdList.isEmpty()) {
            return Collections.emptyMap();
        }
        List<PullRequest> pullRequests = pullRequestDao.findByIds(pullRequestIdList);
        return EntityUtil.toIdMap(pullRequests);
    }

    /**
     * Only the created, updated and commented pull request types count; every other type returns
     * false.
     */
    private boolean isPullRequestActivity(ProjectActivity activity) {
        switch (activity.getActivityType()) {
            case PULL_REQUEST_CREATED:
            case PULL_REQUEST_UPDATED:
            case PULL_REQUEST_COMMENTED:
                return true;
        }
        return false;
    }

    /**
     * Linear search over the batch for the activity whose id equals the notify's
     * projectActivityId; no match throws IllegalArgumentException rather than returning null.
     */
    ProjectActivity getNotify2Activity(List<ProjectActivity> activities, ProjectActivityNotify notify) {
        for (ProjectActivity activity : activities) {
            if (notify.getProjectActivityId().equals(activity.getId())) {
                return activity;
            }
        }
        throw new IllegalArgumentException("notify と対になる activity が見つかりません");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNewlyNotifyCount(User user) {
        return projectActivityNotifyDao.getNewlyNotifyCountByUserId(user.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markAsRead(User user) {
        // Passes only the user id, so the DAO decides which of that user's notifications become
        // read.
        projectActivityNotifyDao.updateNotifyToRead(user.getId());
    }

    /**
     * 課題に関するプロジェクト活動通知を追加します。プロジェクトに所属しないユーザは無視されます。
     *
     * @param projectActivity プロジェクト活動
     * @param notifiedUserIds 通知対象ユーザID
     * @param issue           課題
     * @param reason          通知理由
     */
    @Override
    public void addIssueActivityNotify(ProjectActivity projectActivity, Integer[] notifiedUserIds, Issue issue, Integer reason) {
        // Example: issue 7 in project 3 gives the resource "issue-3-7".
        String resource = String.format(RESOURCE_ISSUE_FORMAT, issue.getProjectId(), issue.getId());
        addActivityNotify(projectActivity, notifiedUserIds, reason, resource);
    }

    /**
     * コメントに関するプロジェクト活動通知を追加します。プロジェクトに所属しないユーザは無視されます。
     *
     * @param projectActivity プロジェクト活動
     * @param notifiedUserIds 通知対象ユーザID
     * @param comment         コメント
     * @param reason          通知理由
     */
    @Override
    public void addCommentActivityNotify(ProjectActivity projectActivity, Integer[] notifiedUserIds, Comment comment, Integer reason) {
        // Example: comment 42 on issue 7 in project 3 gives "comment-3-7-42"; the issue id is read
        // back from position 2 and the comment id from position 3.
        String resource = String.format(RESOURCE_COMMENT_FORMAT, comment.getProjectId(), comment.getIssueId(), comment.getId());
        addActivityNotify(projectActivity, notifiedUserIds, reason, resource);
    }

    /**
     * Stores one notify row and one resource row per distinct valid user. A null or empty id array
     * returns at once and stores nothing.
     */
    void addActivityNotify(ProjectActivity projectActivity, Integer[] notifiedUserIds, Integer reason, String resource) {
        if (ArrayUtils.isEmpty(notifiedUserIds)) {
            return;
        }
        Integer projectId = projectActivity.getProjectId();
        Set<Integer> notifiedUserIdSet = new HashSet<>();
        // Null ids and users the DAO reports as not belonging to the activity's project are
        // dropped; the set also removes duplicates, so a user listed twice gets one notification.
        for (Integer notifiedUserId : notifiedUserIds) {
            if (notifiedUserId != null && projectUserDao.belongToProject(projectId, notifiedUserId)) {
                notifiedUserIdSet.add(notifiedUserId);
            }
        }

        // HashSet order is unspecified, so users are not inserted in the order they were passed.
        for (Integer notifiedUserId : notifiedUserIdSet) {
            ProjectActivityNotify notify = new ProjectActivityNotify();
            notify.setProjectActivityId(projectActivity.getId());
            notify.setUserId(notifiedUserId);

            // 通知理由が未指定の場合はその他とする
            if (reason != null) {
                notify.setReason(reason);
            } else {
                notify.setReason(ProjectActivityNotify.REASON_OTHER);
            }

            notify.setAlreadyRead(false);
            // The notify row is inserted first because the resource row below refers to it through
            // notify.getId(), read after this insert.
            projectActivityNotifyDao.insert(notify);

            NotifyResource notifyResource = new NotifyResource();
            // Each new resource starts unread, matching the unread notify.
            notifyResource.setProjectActivityNotifyId(notify.getId());
            notifyResource.setResource(resource);
            notifyResource.setAlreadyRead(false);
            notifyResourceService.insert(notifyResource);
        }
    }

    /**
     * プロジェクト活動IDからプロジェクト活動通知のリストを取得します。
     *
     * @param projectActivityId プロジェクト活動ID
     * @return 通知のリスト
     */
    @Override
    public List<ProjectActivityNotify> findByProjectActivityId(Long projectActivityId) {
        return projectActivityNotifyDao.findByProjectActivityId(projectActivityId);
    }

    /**
     * プロジェクト活動通知IDからURLに変換します。
     *
     * @param id              プロジェクト活動通知ID
     * @param loginUser       ログインユーザー。プロジェクト活動通知IDから取得したユーザーとの比較に使用する
     * @param dialogMode      ダイアログ表示用のURLにするかどうか
     * @return 通知の URL
     */
    @Override
    public String convertIdToUrl(Long id, User loginUser, boolean dialogMode) {
        // Returns a link only when the notify exists and its user equals loginUser; otherwise
        // null, so one user cannot resolve another user's notification.
        ProjectActivityNotify notify = projectActivityNotifyDao.findById(id);
        if (notify != null && notify.getUser().equals(loginUser)) {
            // A notify whose resource has no id falls back to building the link from the activity
            // JSON; pull request resources get git links, everything else issue or project links.
            if (notify.getNotifyResource().getId() != null) {
                if (notify.isPullRequestNotify()) {
                    return buildPullRequestUrlFromNotifyResource(notify, loginUser);
                } else {
                    return buildUrlFromNotifyResource(notify, dialogMode);
                }
            } else {
                return buildUrlFromProjectActivity(notify);
            }
        }
        // Null covers both an unknown id and a notification owned by someone else.
        return null;
    }

    /**
     * Parses the stored resource string to pick the target page. The substring checks go in order
     * "issue", "comment", "projectuser", and an unmatched string throws IllegalArgumentException.
     */
    private String buildUrlFromNotifyResource(ProjectActivityNotify notify, boolean dialogMode) {
        NotifyResource notifyResource = notify.getNotifyResource();
        String resource = notifyResource.getResource();
        int issueId = 0;
        int commentId = 0;
        int projectId = 0;
        // Example: "comment-3-7-42" splits into ["comment","3","7","42"], giving issueId 7 and
        // commentId 42; "projectuser-3-9" gives projectId 3.
        String[] splitResource = resource.split("-");
        if (resource.contains("issue")) {
            issueId = Integer.parseInt(splitResource[2]);
        } else if (resource.contains("comment")) {
            issueId = Integer.parseInt(splitResource[2]);
            commentId = Integer.parseInt(splitResource[3]);
        } else if (resource.contains("projectuser")) {
            projectId = Integer.parseInt(splitResource[1]);
        } else {
            throw new IllegalArgumentException("notify_resource に不正な値が登録されています");
        }

        String url;
        // Issue ids win over project ids; ids left at 0 fall through to the exception.
        if (issueId > 0) {
            Issue issue = issueDao.getIssue(issueId);
            String key = issue.getKey();
            url = String.format(FORMAT_URL, key);
            if (dialogMode) {
                url += "?dialogMode=true";
            }
            if (commentId > 0) {
                url += String.format(FORMAT_URL_COMMENT_HASH, commentId);
                //コメントが存在しない場合は既読化しておく
                Comment comment = commentService.getComment(commentId);
                // A comment that no longer exists still gets its anchor, but an unread resource is
                // marked read so that it stops showing as unread.
                if (comment == null && !notifyResource.getAlreadyRead()) {
                    notifyResourceService.markAsRead(notifyResource.getId());
                }
            }
        } else if (projectId > 0) {
            Project project = projectService.getProject(projectId);
            url = String.format("/projects/%s", project.getKey());
        } else {
            throw new IllegalArgumentException("cannot build url from notify resource.");
        }
        return url;
    }

    /**
     * Reads project and pull request ids from positions 1 and 2 of the resource, loads the
     * repository through GitService for this user, and adds a comment anchor only when a fourth
     * part exists.
     */
    private String buildPullRequestUrlFromNotifyResource(ProjectActivityNotify notify, User user) {
        NotifyResource notifyResource = notify.getNotifyResource();
        String resource = notifyResource.getResource();
        String[] splitResource = resource.split("-");
        int projectId = Integer.valueOf(splitResource[1]);
        int pullRequestId = Integer.valueOf(splitResource[2]);
        Project project = projectService.getProject(projectId);
        PullRequest pullRequest = pullRequestDao.find(pullRequestId);
        GitRepository repository = gitService.getRepository(project, user, pullRequest.getRepositoryId());
        // "pullRequestComment-3-5-99" has four parts, giving
        // "/git/PRJ/repo/pullRequests/<number>#comment-99"; the URL uses the pull request's
        // number, not its id.
        if (splitResource.length == 4) {
            int pullRequestCommentId = Integer.valueOf(splitResource[3]);
            return String.format("/git/%s/%s/pullRequests/%d#comment-%d", project.getKey(), repository.getName(), pullRequest.getNumber(), pullRequestCommentId);
        } else {
            return String.format("/git/%s/%s/pullRequests/%d", project.getKey(), repository.getName(), pullRequest.getNumber());
        }
    }

    /**
     * Used for notifications without a resource row: it rebuilds the issue key from the project
     * key and the JSON "key_id", e.g. "PRJ" and 12 give "/view/PRJ-12".
     */
    private String buildUrlFromProjectActivity(ProjectActivityNotify notify) {
        try {
            ProjectActivity activity = projectActivityDao.findById(notify.getProjectActivityId());
            JSONObject activityContent = new JSONObject(activity.getContentJson());
            String key = activity.getProject().getKey() + "-" + activityContent.get("key_id").toString();
            String url = String.format(FORMAT_URL, key);
            if (activityContent.has("comment")) {
                JSONObject jsonComment = activityContent.getJSONObject("comment");
                if (jsonComment.has("id")) {
                    // The anchor is added only when the JSON has a "comment" object that holds an
                    // "id".
                    url += String.format(FORMAT_URL_COMMENT_HASH, jsonComment.get("id"));
                }
            }
            return url;
        } catch (JSONException e) {
            // A JSON parse failure is rethrown unchecked, so callers of convertIdToUrl see a
            // RuntimeException rather than null.
            throw new RuntimeException("活動データJSONの取得に失敗しました", e);
        }
    }

    /**
     * 課題のコメントのに関するプロジェクト活動通知を削除します。
     *
     * @param projectId プロジェクトID
     * @param issueId   課題ID
     */
    @Override
    public void deleteCommentActivityNotify(Integer projectId, Integer issueId) {
        // Example: project 3, issue 7 gives the query "comment-3-7-%".
        String resourceQuery = String.format(RESOURCE_COMMENT_QUERY_FORMAT, projectId, issueId);
        List<NotifyResource> resources = notifyResourceDao.findByResource(resourceQuery);
        // Null and empty results both mean nothing to delete, and the DAO delete is skipped.
        if (resources == null || resources.isEmpty()) {
            return;
        }

        // Only the notify ids are gathered; the resource rows themselves are not passed to any
        // delete here.
        List<Long> projectActivityNotifyIds = new ArrayList<>();
        for (NotifyResource resource : resources) {
            projectActivityNotifyIds.add(resource.getProjectActivityNotifyId());
        }

        // 通知を削除
        projectActivityNotifyDao.deleteByIds(projectActivityNotifyIds);
    }

    @Override
    public void addProjectUserActivityNotify(ProjectActivity projectActivity, Integer userId, Integer reason) {
        // The notified user is also the resource subject, e.g. project 3 and user 9 give
        // "projectuser-3-9"; the one-element array still goes through the membership filter in
        // addActivityNotify.
        String resource = String.format(RESOURCE_PROJECTUSER_FORMAT, projectActivity.getProjectId(), userId);
        Integer[] notifiedUserIds = {userId};
        addActivityNotify(projectActivity, notifiedUserIds, reason, resource);
    }

    @Override
    public void deleteProjectUserActivityNotify(Integer projectId, Integer userId) {
        // The query is the exact resource string, with no '%' part, so only notifications for this
        // one user in this project are found.
        String resourceQuery = String.format(RESOURCE_PROJECTUSER_FORMAT, projectId, userId);
        List<NotifyResource> resources = notifyResourceDao.findByResource(resourceQuery);
        if (resources == null || resources.isEmpty()) {
            return;
        }

        List<Long> projectActivityNotifyIds = new ArrayList<>();
        for (NotifyResource resource : resources) {
            projectActivityNotifyIds.add(resource.getProjectActivityNotifyId());
        }
        projectActivityNotifyDao.deleteByIds(projectActivityNotifyIds);
    }

    @Override
    public void addPullRequestCommentActivityNotify(ProjectActivity projectActivity, Integer[] notifiedUserIds, PullRequest pullRequest, PullRequestComment comment, Integer reason) {
        // Example: project 3, pull request 5, comment 99 give "pullRequestComment-3-5-99";
        // buildPullRequestUrlFromNotifyResource reads ids from the same positions.
        String resource = String.format(RESOURCE_PULL_REQUEST_COMMENT_FORMAT, pullRequest.getProjectId(), pullRequest.getId(), comment.getId());
        addActivityNotify(projectActivity, notifiedUserIds, reason, resource);
    }

    @Override
    public void deletePullRequestActivityNotify(Integer ProjectId, Integer pullRequestId) {
        // Example: project 3, pull request 5 give "pullRequestComment-3-5-%", covering every
        // comment resource of that pull request.
        String resourceQuery = String.format(RESOURCE_PULL_REQUEST_COMMENT_QUERY_FORMAT, ProjectId, pullRequestId);
        List<NotifyResource> resources = notifyResourceDao.findByResource(resourceQuery);
        if (resources == null || resources.isEmpty()) {
            return;
        }

        List<Long> projectActivityNotifyIds = new ArrayList<>();
        for (NotifyResource resource : resources) {
            projectActivityNotifyIds.add(resource.getProjectActivityNotifyId());
        }
        projectActivityNotifyDao.deleteByIds(projectActivityNotifyIds);
    }

    /**
     * Base for the per-type builders of an entry's "content". create stores the activity and its
     * JSON in fields, then runs fixed setup steps that each add keys to a fresh object. That
     * shared state makes one instance usable for one create call at a time, and getNotifies builds
     * new instances per request.
     */
    private static abstract class AbstractContentFactory {
        protected JSONObject content;
        protected ProjectActivity projectActivity;
        protected JSONObject projectActivityContent;
        private final WikiEngine wikiEngine;
        private final String assetBasePath;

        private AbstractContentFactory(WikiEngine wikiEngine, String assetBasePath) {
            this.wikiEngine = wikiEngine;
            this.assetBasePath = assetBasePath;
        }

        /**
         * The step order fixes the key insertion order, and each step reads the fields set just
         * above, so they must be assigned before the first step runs.
         */
        public JSONObject create(ProjectActivity projectActivity, JSONObject projectActivityContent) throws JSONException {
            this.projectActivity = projectActivity;
            this.projectActivityContent = projectActivityContent;
            content = new JSONObject();

            setupId();
            setupSummary();
            setupComment();
            setupAssigner();
            setupCreated();

            return content;
        }

        /**
         * Reads "id" as a long from the activity JSON; a missing key throws JSONException and
         * aborts the whole page.
         */
        protected void setupId() throws JSONException {
            content.put("id", projectActivityContent.getLong("id"));
        }

        protected abstract void setupSummary() throws JSONException;

        protected abstract void setupComment() throws JSONException;

        /**
         * The assigner shown is the activity's own user, with the big-icon path from UserIconUtil.
         */
        protected void setupAssigner() throws JSONException {
            User user = projectActivity.getUser();
            JSONObject assigner = new JSONObject();
            assigner.put("name", user.getName());
            assigner.put("icon", UserIconUtil.getBigIconPath(user.getIcon()));
            content.put("assigner", assigner);
        }

        protected void setupCreated() throws JSONException {
            content.put("created", ProjectActivityHelper.formatDate(projectActivity.getCreated()));
        }

        /**
         * Renders text through the wiki engine with a filter context built from the asset base
         * path and the activity.
         */
        protected String applyWikiFormat(String s, ProjectActivity projectActivity) {
            BacklogFilterContext ctx = ProjectActivityHelper.createBacklogFilterContext(assetBasePath, projectActivity);
            return wikiEngine.render(s, ctx);
        }
    }

    /**
     * Adds issue key and status steps for issue-based entries and keeps the batch-loaded issues,
     * keyed by id, for the status lookup.
     */
    private static abstract class AbstractIssueContentFactory extends AbstractContentFactory {
        protected final Map<Integer, Issue> issues;
        protected Log log = LogFactory.getLog(getClass());

        private AbstractIssueContentFactory(Map<Integer, Issue> issues, WikiEngine wikiEngine, String assetBasePath) {
            super(wikiEngine, assetBasePath);
            this.issues = issues;
        }

        /**
         * Same fixed-order pattern as the base class, with setupKey after the id and setupStatus
         * between summary and comment.
         */
        @Override
        public JSONObject create(ProjectActivity projectActivity, JSONObject projectActivityContent) throws JSONException {
            this.projectActivity = projectActivity;
            this.projectActivityContent = projectActivityContent;
            content = new JSONObject();

            setupId();
            setupKey();
            setupSummary();
            setupStatus();
            setupComment();
            setupAssigner();
            setupCreated();

            return content;
        }

        @Override
        protected void setupId() throws JSONException {
            content.put("id", projectActivityContent.getLong("id"));
        }

        /**
         * Key is the project key, '-', and the JSON "key_id", e.g. "PRJ" and 12 give "PRJ-12".
         */
        protected void setupKey() throws JSONException {
            String key = projectActivity.getProject().getKey() + "-" + projectActivityContent.get("key_id").toString();
            content.put("key", key);
        }

        @Override
        protected abstract void setupSummary() throws JSONException;

        /**
         * Looks up the status in the batch map by the JSON "id"; an issue absent from the map is
         * logged as an error and an empty status object is still added.
         */
        protected void setupStatus() throws JSONException {
            int issueId = projectActivityContent.getInt("id");
            JSONObject status = new JSONObject();
            Issue issue = issues.get(issueId);
            if (issue != null) {
                status.put("id", issue.getStatusId());
                status.put("label", issue.getStatusLocalizedLabel());
            } else {
                log.error("BLG-11399 発生：" + projectActivityContent);
            }
            content.put("status", status);
        }
    }

    /**
     * Single-issue entries: the summary is taken from the JSON "summary" and the comment from the
     * nested "comment.content".
     */
    private static class IssueContentFactory extends AbstractIssueContentFactory {
        private IssueContentFactory(Map<Integer, Issue> issues, WikiEngine wikiEngine, String assetBasePath) {
            super(issues, wikiEngine, assetBasePath);
        }

        @Override
        protected void setupSummary() throws JSONException {
            String summary = projectActivityContent.getString("summary");
            content.put("summary", summary);
        }

        @Override
        protected void setupComment() throws JSONException {
            // No comment key is added unless both "comment" and its "content" exist.
            if (projectActivityContent.has("comment")) {
                JSONObject jsonComment = projectActivityContent.getJSONObject("comment");
                if (jsonComment.has("content")) {
                    String s = jsonComment.getString("content");
                    // Long comments are cut to at most 250 characters, ellipsis included, before
                    // wiki rendering, so the rendered markup is based on the shortened text.
                    s = StringUtils.abbreviate(s, 250);
                    content.put("comment", applyWikiFormat(s, projectActivity));
                }
            }
        }
    }

    /**
     * Content for a bulk update: each create call shows one issue from the update's "link" list,
     * walking from the end of the list toward the start.
     */
    private static class IssueMultiUpdateContentFactory extends AbstractIssueContentFactory {
        /**
         * Offset counted from the end of the filtered link list; it advances once per create call.
         */
        private int issueIndex;

        public IssueMultiUpdateContentFactory(Map<Integer, Issue> issues, int startIndex, String assetBasePath) {
            // No wiki engine is passed, which is workable only because setupComment here does
            // nothing and applyWikiFormat is never reached.
            super(issues, null, assetBasePath);
            this.issueIndex = startIndex;
        }

        @Override
        public JSONObject create(ProjectActivity projectActivity, JSONObject projectActivityContent) throws JSONException {
            // Example: three surviving links and start index 0 give array positions 2, 1 and 0 on
            // three calls; a fourth call asks for position -1 and throws JSONException.
            try {
                // Links whose issues are missing from the batch map are removed first, so the
                // index counts only issues that were loaded.
                JSONArray issueArray = filterOutDeletedIssues(projectActivityContent.getJSONArray("link"));
                // The chosen link object, not the whole activity JSON, becomes
                // projectActivityContent for the base steps, so "id", "key_id" and "title" are
                // read from it.
                JSONObject src = issueArray.getJSONObject(issueArray.length() - issueIndex - 1);

                return super.create(projectActivity, src);
            } finally {
                // The finally block advances the index even when the lookup or build throws.
                issueIndex++;
            }
        }

        /**
         * Keeps link entries in their original order, dropping any whose "id" is not a key of the
         * batch issue map.
         */
        private JSONArray filterOutDeletedIssues(JSONArray issueArray) throws JSONException {
            JSONArray dest = new JSONArray();
            for (int i = 0; i < issueArray.length(); i++) {
                JSONObject issueJson = issueArray.getJSONObject(i);
                int id = issueJson.getInt("id");
                if (issues.containsKey(id)) {
                    dest.put(issueJson);
                }
            }
            return dest;
        }

        @Override
        protected void setupSummary() throws JSONException {
            // Bulk-update link entries carry the issue's summary under "title", not "summary".
            String summary = projectActivityContent.getString("title");
            content.put("summary", summary);
        }

        @Override
        protected void setupComment() throws JSONException {
            // 一括操作の場合は、コメントは表示されない
        }
    }

    /**
     * Project-user entries: no id is added, the summary is the project's name and key, and the
     * assigner comes from a user lookup, not from the activity's user.
     */
    private static class ProjectUserContentFactory extends AbstractContentFactory {
        ProjectService projectService;
        UserService userService;

        private ProjectUserContentFactory(ProjectService projectService, UserService userService, WikiEngine wikiEngine, String assetBasePath) {
            super(wikiEngine, assetBasePath);
            this.projectService = projectService;
            this.userService = userService;
        }

        /**
         * setupId is left out of this sequence, so these entries have no "id" key in their
         * content.
         */
        @Override
        public JSONObject create(ProjectActivity projectActivity, JSONObject projectActivityContent) throws JSONException {
            this.projectActivity = projectActivity;
            this.projectActivityContent = projectActivityContent;
            content = new JSONObject();

            setupSummary();
            setupComment();
            setupAssigner();
            setupCreated();

            return content;
        }

        /**
         * Example: project name "Alpha" with key "ALP" gives "Alpha(ALP)".
         */
        @Override
        protected void setupSummary() throws JSONException {
            Integer projectId = projectActivity.getProjectId();
            Project project = projectService.getProject(projectId);
            content.put("summary", project.getName() + "(" + project.getKey() + ")");
        }

        @Override
        protected void setupComment() throws JSONException {
            if (projectActivityContent.has("comment")) {
                String s = projectActivityContent.getString("comment");
                content.put("comment", applyWikiFormat(s, projectActivity));
            }
        }

        /**
         * The assigner is the user whose id is the activity's created user id, loaded through
         * UserService, which can differ from the activity's user used by the base class.
         */
        @Override
        protected void setupAssigner() throws JSONException {
            Integer assignerId = projectActivity.getCreatedUserId();
            User assigner = userService.getUser(assignerId);
            JSONObject assignerJson = new JSONObject();
            assignerJson.put("name", assigner.getName());
            assignerJson.put("icon", UserIconUtil.getBigIconPath(assigner.getIcon()));
            content.put("assigner", assignerJson);
        }
    }

    /**
     * Pull request entries: the key is built from repository and number, the status from the batch
     * pull request map, and the comment is shortened and wiki rendered.
     */
    private static class PullRequestContentFactory extends AbstractContentFactory {
        protected final Map<Integer, PullRequest> pullRequests;
        private final TextProvider textProvider;

        private PullRequestContentFactory(Map<Integer, PullRequest> pullRequests, WikiEngine wikiEngine, String assetBasePath) {
            super(wikiEngine, assetBasePath);
            this.pullRequests = pullRequests;
            // The text provider is taken once per factory and used for every status label it
            // builds.
            this.textProvider = TextProviderUtil.getTextProvider();
        }

        @Override
        public JSONObject create(ProjectActivity projectActivity, JSONObject projectActivityContent) throws JSONException {
            this.projectActivity = projectActivity;
            this.projectActivityContent = projectActivityContent;
            content = new JSONObject();

            setupId();
            setupKey();
            setupSummary();
            setupComment();
            setupStatus();
            setupAssigner();
            setupCreated();

            return content;
        }

        /**
         * Example: project "PRJ", repository "app" and number 5 give "PRJ/app#5".
         */
        protected void setupKey() throws JSONException {
            String repoName = projectActivityContent.getJSONObject("repository").getString("name");
            String key = projectActivity.getProject().getKey() + "/" + repoName + "#" + projectActivityContent.getInt("number");
            content.put("key", key);
        }

        @Override
        protected void setupSummary() throws JSONException {
            String summary = projectActivityContent.getString("summary");
            content.put("summary", summary);
        }

        @Override
        protected void setupComment() throws JSONException {
            // A missing "comment" key and an explicit JSON null are both skipped before
            // getJSONObject, which would throw on either.
            if (!projectActivityContent.has("comment") || projectActivityContent.isNull("comment")) {
                return;
            }
            JSONObject jsonComment = projectActivityContent.getJSONObject("comment");
            if (jsonComment.has("content")) {
                String s = jsonComment.getString("content");
                s = StringUtils.abbreviate(s, 250);
                content.put("comment", applyWikiFormat(s, projectActivity));
            }
        }

        /**
         * The status id comes from the batch-loaded pull request looked up by the JSON "id".
         */
        protected void setupStatus() throws JSONException {
            int id = projectActivityContent.getInt("id");
            PullRequest pullRequest = pullRequests.get(id);
            // If the pull request is missing from the batch map, an empty status object is emitted.
            if (pullRequest == null) {
                content.put("status", new JSONObject());
                return;
            }
            Integer statusId = pullRequest.getStatusId();
            // The label comes from the message key "lbl.git.pullRequest.status." followed by the
            // status id; a null status id yields the key ending in "null".
            String label = textProvider.getText("lbl.git.pullRequest.status." + statusId);
            JSONObject status = new JSONObject();
            status.put("id", statusId);
            status.put("label", label);
            content.put("status", status);
        }
    }
}
