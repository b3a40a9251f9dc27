/*
 * Builds the data for a user's dashboard page: open issues, pull requests, recent projects,
 * activities, trial and disk-usage warnings, and space notices. execute sends each request to
 * executeNew or executeOld depending on isNewUI. Each path fills instance fields that the view
 * reads back through getters. The old path filters and sorts issues and pull requests itself,
 * guided by browser cookies. The new path serialises counts, projects and activities to JSON
 * strings, and the two Ajax methods later write issue JSON straight to the response. Every path
 * that builds pull-request or issue JSON must first set dateFormatUtil, and "today" in the space's
 * time zone is computed once and cached for the request.
 */
package jp.co.cyrera.backlog.webwork.dashboard;

import com.opensymphony.webwork.ServletActionContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectTheme;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceInformation;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.SpaceInformationService;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.PrivateAddressUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.TrackingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Request-scoped action whose fields are filled by one execute path and then read by the page; the
 * constant interface is implemented only to share its constants.
 */
public class Dashboard extends BaseAction implements TrackingConstants {

    private static final long serialVersionUID = 5577761455751765176L;

    /**
     * Upper bound for showing the trial banner: trialRemainingDays is set only when the days left
     * are at most 7, otherwise it stays -1.
     */
    private static final int MAX_TRIAL_REMAINING_DAYS = 7;

    /**
     * Number of recent projects kept in projects by the old path; with 8 projects the list becomes
     * allProjects.subList(0, 5).
     */
    public static final int MAX_PROJECT_NUM = 5;

    /**
     * Issue sort codes, matched against the numeric "dis" cookie in setupInitialIssues; a number
     * outside 0..4 matches no case and leaves the filtered issues in query order.
     */
    private static final int ISSUE_SORT_KEY = 0;

    private static final int ISSUE_SORT_SUMMARY = 1;

    private static final int ISSUE_SORT_PRIORITY = 2;

    private static final int ISSUE_SORT_STATUS = 3;

    private static final int ISSUE_SORT_DUE = 4;

    /**
     * Pull request sort codes for the "dps" cookie; there is no case for 0, so that value leaves
     * the list in the order the service returned.
     */
    private static final int PULL_REQUEST_SORT_SUMMARY = 1;
    private static final int PULL_REQUEST_SORT_ISSUE   = 2;
    private static final int PULL_REQUEST_SORT_UPDATED = 3;

    /**
     * Cookie names read through getCookie; an empty or missing cookie falls back to the matching
     * DEFAULT_ constant.
     */
    private static final String COOKIE_MY_ISSUE_TYPE = "dmt";

    private static final String COOKIE_ISSUE_TYPE = "dit";

    private static final String COOKIE_ISSUE_DUE_TYPE = "did";

    private static final String COOKIE_ISSUE_SORT = "dis";

    private static final String COOKIE_ISSUE_ORDER = "dio";

    private static final String COOKIE_PULL_REQUEST_SORT = "dps";
    private static final String COOKIE_PULL_REQUEST_ORDER = "dpo";

    /**
     * Width of the "soon" window in the old issue filter: due dates from today up to, but not
     * including, today plus this many days.
     */
    private static final int DAYS_ISSUE_DUE_SOON = 4;

    /**
     * The old dashboard keeps at most this many issues after sorting.
     */
    private static final int DEFAULT_ISSUE_NUM = 10;

    private static final int DEFAULT_ISSUE_SORT = ISSUE_SORT_DUE;

    /**
     * Order value 1 means ascending in every comparator below; any other number reverses the
     * comparison.
     */
    private static final int DEFAULT_ISSUE_ORDER = 1;

    private static final int DEFAULT_PULL_REQUEST_SORT = PULL_REQUEST_SORT_UPDATED;
    private static final int DEFAULT_PULL_REQUEST_ORDER = 1;

    private static final String DEFAULT_MY_ISSUE_TYPE = "issue";

    private static final String DEFAULT_ISSUE_TYPE = "assigned";  // 指定された課題 or 作成した課題

    private static final String DEFAULT_ISSUE_DUE_TYPE = "all";  // フィルタ. all/today/soon/over

    /**
     * Percentage above which isWarnedDiskUsage reports a warning; exactly 80 does not warn,
     * because the check is strictly greater.
     */
    private static final int DISK_USAGE_WARNING_THRESHOLD = 80;

    /**
     * Window for isSoonDue, converted to milliseconds there: 4 days is 345,600,000 ms.
     */
    private static final int SOON_DATE = 4;

    private IssueService issueService;

    private SpaceOrderService spaceOrderService;

    private UserService userService;

    private DiskUsageService diskUsageService;

    private GitService gitService;

    private WatchItemService watchItemService;

    private SpaceInformationService spaceInformationService;

    private ProjectActivityService projectActivityService;

    private CacooSupport cacooSupport;

    /**
     * Request parameter compared with the pending space order's key to finish account creation.
     */
    private String authKey;

    public void setIssueService(final IssueService issueService) {

        this.issueService = issueService;
    }

    public void setSpaceOrderService(final SpaceOrderService spaceOrderService) {

        this.spaceOrderService = spaceOrderService;
    }

    public void setUserService(final UserService userService) {

        this.userService = userService;
    }

    public void setDiskUsageService(final DiskUsageService diskUsageService) {

        this.diskUsageService = diskUsageService;
    }

    public void setGitService(final GitService gitService) {

        this.gitService = gitService;
    }

    public void setWatchItemService(final WatchItemService watchItemService) {

        this.watchItemService = watchItemService;
    }

    public void setSpaceInformationService(final SpaceInformationService spaceInformationService) {

        this.spaceInformationService = spaceInformationService;
    }

    public void setProjectActivityService(final ProjectActivityService projectActivityService) {

        this.projectActivityService = projectActivityService;
    }

    public void setCacooSupport(final CacooSupport cacooSupport) {

        this.cacooSupport = cacooSupport;
    }

    public CacooSupport getCacooSupport() {

        return cacooSupport;
    }

    public String getAuthKey() {

        return authKey;
    }

    @RequestParam
    public void setAuthKey(final String authKey) {

        this.authKey = authKey;
    }

    /**
     * Becomes true only when authKey matched a pending space order during this request.
     */
    private Boolean isAfterRegistration = false;

    @Override
    public Boolean getIsAfterRegistration() {

        return isAfterRegistration;
    }

    /**
     * Slice of allProjects capped at MAX_PROJECT_NUM; only the old path sets it, so it stays null
     * under the new UI.
     */
    private List<Project> projects = null;

    public List<Project> getProjects() {

        return projects;
    }

    /**
     * Starts empty and is replaced by the service result in either execute path.
     */
    private List<Project> allProjects = new ArrayList<Project>();

    public List<Project> getAllProjects() {

        return allProjects;
    }

    private List<Project> activeProjects = null;

    /**
     * Builds the non-archived list on first call and caches it; the cache is never cleared, so it
     * reflects allProjects as it stood at that first call.
     */
    public List<Project> getActiveProjects() {

        if (activeProjects == null) {
            activeProjects = new ArrayList<Project>();

            for (final Project p : getAllProjects()) {
                if (!p.isArchived()) {
                    activeProjects.add(p);
                }
            }
        }
        return activeProjects;
    }

    /**
     * Lazily built cache for getArchivedProjects, with the same first-call rule as activeProjects.
     */
    private List<Project> archivedProjects = null;

    private List<Issue> issues;

    private List<Issue> assignedIssue;

    private List<Issue> createdIssue;

    private List<PullRequest> pullRequests;

    /**
     * Pull-request JSON for the old UI, built only for developers and null for everyone else.
     */
    private String assignedPullRequestJson;

    private String createdPullRequestJson;

    private int myAssignedIssueCount;

    private int myCreatedIssueCount;

    private int myWatchingIssueCount;

    /**
     * Project JSON including theme names; set only by executeNew.
     */
    private String allProjectsJson;

    /**
     * Holds the literal "[]" for non-developers, so the new page always receives a JSON array.
     */
    private String myPullRequestsJson;

    private String activitiesJson;

    /**
     * Old path only: true when at least one of the user's projects has an internal Git repository.
     */
    private boolean usingGit;

    /**
     * New path only: true when the user created or is assigned at least one pull request.
     */
    private boolean usingPR;

    public List<Project> getArchivedProjects() {

        if (archivedProjects == null) {
            archivedProjects = new ArrayList<Project>();

            for (final Project p : getAllProjects()) {
                if (p.isArchived()) {
                    archivedProjects.add(p);
                }
            }
        }
        return archivedProjects;
    }

    public List<Issue> getIssues() {

        return issues;
    }

    public List<Issue> getAssignedIssue() {

        return assignedIssue;
    }

    public List<Issue> getCreatedIssue() {

        return createdIssue;
    }

    public List<PullRequest> getPullRequests() {

        return pullRequests;
    }

    public String getAssignedPullRequestJson() {

        return assignedPullRequestJson;
    }

    public String getCreatedPullRequestJson() {
        return createdPullRequestJson;
    }

    public int getMyAssignedIssueCount() {

        return myAssignedIssueCount;
    }

    public int getMyCreatedIssueCount() {

        return myCreatedIssueCount;
    }

    public int getMyWatchingIssueCount() {

        return myWatchingIssueCount;
    }

    public String getAllProjectsJson() {

        return allProjectsJson;
    }

    public String getMyPullRequestsJson() {

        return myPullRequestsJson;
    }

    public String getActivitiesJson() {

        return activitiesJson;
    }

    public boolean isUsingGit() {

        return usingGit;
    }

    public boolean isUsingPR() {

        return usingPR;
    }

    /**
     * -1 means "no trial banner"; any other value is the number of days left, at most 7.
     */
    private int trialRemainingDays = -1;

    private SpaceInformation spaceInformation;

    public int getTrialRemainingDays() {

        return trialRemainingDays;
    }

    public SpaceInformation getSpaceInformation() {

        return spaceInformation;
    }

    /**
     * True only when information exists and its content is neither null nor empty.
     */
    public boolean isSetInformation() {

        return spaceInformation != null && StringUtils.isNotEmpty(spaceInformation.getContent());
    }

    // -- 容量警告

    private int diskUsage = 0;

    // -- 最近の動き

    private List<Activity> activities;

    /**
     * Issue keys that the activity service reports as still existing among the loaded activities;
     * set by the old path.
     */
    private List<String> existIssueKeysInActivity;

    /**
     * Built per request from the current locale; pullRequestToJson and issueToJson dereference it,
     * so it must be assigned before either one runs.
     */
    private DateFormatUtil dateFormatUtil;

    public int getDiskUsageWarningThreshold() {

        return DISK_USAGE_WARNING_THRESHOLD;
    }

    public boolean isWarnedDiskUsage() {

        return diskUsage > DISK_USAGE_WARNING_THRESHOLD;
    }

    public int getDiskUsageRatio() {

        return diskUsage;
    }

    public List<Activity> getActivities() {

        return activities;
    }

    public List<String> getExistIssueKeysInActivity() {

        return existIssueKeysInActivity;
    }

    public DateFormatUtil getDateFormatUtil() {

        return dateFormatUtil;
    }

    @Override
    public String execute() throws Exception {
        // The choice between the two dashboards is made by BaseAction.isNewUI; both return SUCCESS
        // unless executeNew hits a locale error.
        return super.isNewUI() ? executeNew() : executeOld();
    }

    /**
     * Old dashboard: loads full issue and pull-request lists and narrows them on the server using
     * the browser's cookies.
     */
    public String executeOld() throws Exception {

        final User loginUser = getLoginUser();
        final Integer loginUserId = loginUser.getId();

        // --- 指定された課題/作成した課題/Pull Request

        final List<Issue> issues = issueService.findNotClosedByCreatedOrAssigned(loginUserId);
        // A single query returns open issues the user either created or is assigned; an issue that
        // is both goes into both lists.
        assignedIssue = new ArrayList<Issue>();
        createdIssue = new ArrayList<Issue>();
        for (final Issue issue : issues) {
            if (loginUserId.equals(issue.getAssignerId())) {
                assignedIssue.add(issue);
            }
            if (loginUserId.equals(issue.getCreatedUserId())) {
                createdIssue.add(issue);
            }
        }

        log.debug("[assigned-count] " + assignedIssue.size());
        log.debug("[created-count] " + createdIssue.size());

        // Picks one of the two lists, then filters, sorts and truncates it into issues according
        // to the cookies.
        setupInitialIssues(assignedIssue, createdIssue);

        if (loginUser.getRole().isDeveloper()) {
            final LocaleContext locale = LocaleUtil.getCurrentLocaleContext();
            // Must be created before pullRequestListToJsonArray, because pullRequestToJson formats
            // the updated time with it.
            dateFormatUtil = new DateFormatUtil(new DateTool(), locale);

            final List<PullRequest> assignedPullRequest = gitService.findAssignedOpenPullRequest(loginUser);
            assignedPullRequestJson = pullRequestListToJsonArray(assignedPullRequest, loginUser).build();
            log.debug("[assignedPullRequest--count] " + assignedPullRequest.size());

            final List<PullRequest> createdPullRequest = gitService.findCreatedOpenPullRequest(loginUser);
            createdPullRequestJson = pullRequestListToJsonArray(createdPullRequest, loginUser).build();
            log.debug("[createdPullRequest--count] " + createdPullRequest.size());

            // Fills pullRequests with the same assigned/created choice used for issues, sorted by
            // the pull-request cookies.
            setupInitialPullRequest(assignedPullRequest, createdPullRequest);
        }

        // --- トライアル残り日数

        setupTrialRemainingDays();

        // --- Space order completed by auth key

        if (StringUtils.isNotEmpty(authKey)) {
            // The pending order is looked up by the space key. Only an exact auth-key match shows
            // the completion flash, deletes the order and marks the request as the first one after
            // registration.
            final Space space = getCurrentSpace();
            final SpaceOrder order = spaceOrderService.getSpaceOrder(space.getKey());
            if (order != null && order.getAuthKey().equals(authKey)) {
                setFlashMessage(getText("msg.authspaceorder.complete.account.creation.flash"));
                spaceOrderService.deleteSpaceOrder(order);

                isAfterRegistration = true;
            }
        }

        // --- Information

        spaceInformation = spaceInformationService.getSpaceInformation(getCurrentSpace());

        // -- 容量警告。管理者のみ。

        if (loginUser.getRoleType().intValue() == Role.GROUP_ADMIN) {
            // Loaded only for space administrators; for other users diskUsage stays 0, so no
            // warning appears.
            diskUsage = diskUsageService.getTotalDiskUsage(getCurrentSpaceId());
        }

        // -- 最近の動き

        allProjects = projectService.findByUserIdOrderRecent(getLoginUserId());

        // Below five projects the whole list is used; otherwise subList gives a view of the first
        // five, backed by allProjects.
        if (allProjects.size() < MAX_PROJECT_NUM) {
            projects = allProjects;
        } else {
            projects = allProjects.subList(0, MAX_PROJECT_NUM);
        }

        // Scans every project without stopping early; one internal Git repository is enough to set
        // usingGit, and projects without Git are skipped.
        for (final Project p : allProjects) {
            final Git git = p.getGit();
            if (git != null && git.isInternal()) {
                usingGit = true;
            }
        }

        activities = projectActivityService.getRelatedToUser(loginUser, isNewUI());
        // Depends on activities having been loaded on the line above.
        existIssueKeysInActivity = projectActivityService.getExistIssueKeysFromActivities(activities);

        clearCurrentProject();

        return SUCCESS;
    }

    /**
     * New dashboard: sends counts and JSON strings to the page, and leaves the issue lists to the
     * Ajax call getMyIssuesJsonForAjax.
     */
    public String executeNew() throws Exception {

        // getLocale is called for its side effects; if errorName is set afterwards, that result
        // name is returned before any data is loaded.
        getLocale();

        if (errorName != null) {
            return errorName;
        }

        // Created first because the pull-request JSON below formats dates with it.
        final LocaleContext locale1 = LocaleUtil.getCurrentLocaleContext();
        dateFormatUtil = new DateFormatUtil(new DateTool(), locale1);

        final User loginUser = getLoginUser();
        final Integer loginUserId = loginUser.getId();

        // --- 指定された課題/作成した課題/ウォッチ
        myAssignedIssueCount = issueService.findNotClosedByAssignedCount(loginUserId);
        myCreatedIssueCount = issueService.findNotClosedByCreatedCount(loginUserId);
        myWatchingIssueCount = watchItemService.findNotClosedWatchIssuesCount(loginUser);

        // --- Pull Request
        if (loginUser.getRole().isDeveloper()) {
            // One list holds both assigned and created pull requests; each JSON entry carries
            // isAssigned and isCreated so the page can split them.
            final List<PullRequest> pullRequests = gitService.findNotClosedByCreatedOrAssigned(loginUser);
            myPullRequestsJson = pullRequestListToJsonArray(pullRequests, loginUser).build();
        } else {
            myPullRequestsJson = "[]";
        }

        // --- トライアル残り日数

        setupTrialRemainingDays();

        // --- Space order completed by auth key

        if (StringUtils.isNotEmpty(authKey)) {
            final Space space = getCurrentSpace();
            final SpaceOrder order = spaceOrderService.getSpaceOrder(space.getKey());
            if (order != null && order.getAuthKey().equals(authKey)) {
                setFlashMessage(getText("msg.authspaceorder.complete.account.creation.flash"));
                spaceOrderService.deleteSpaceOrder(order);

                isAfterRegistration = true;
            }
        }

        // --- Information

        spaceInformation = spaceInformationService.getSpaceInformation(getCurrentSpace());

        // -- 容量警告。管理者のみ。

        if (loginUser.getRoleType().intValue() == Role.GROUP_ADMIN) {
            diskUsage = diskUsageService.getTotalDiskUsage(getCurrentSpaceId());
        }

        // -- 最近の動き

        allProjects = projectService.findByUserIdOrderRecent(getLoginUserId());
        // Themes for all projects are fetched in one query inside projectListToJsonArray.
        allProjectsJson = projectListToJsonArray(allProjects).build();

        usingPR = gitService.countByCreatedOrAssigned(getLoginUser()) > 0;

        activities = projectActivityService.getRelatedToUser(loginUser, isNewUI());
        activitiesJson = activityListToJson(activities);

        clearCurrentProject();

        return SUCCESS;
    }

    private DateTool dateTool = new DateTool();
    private Date spaceTimezoneToday;
    private Integer issueId;
    /**
     * Returns "" for a missing issue or due date. If the due date equals today's instant exactly,
     * it returns the "today" label; otherwise the date is formatted with the dashboard pattern
     * using formatNoShift and a DateFormatUtil without a locale context.
     */
    public String formatLimitDate(final Issue issue) {
        if (issue == null || issue.getLimitDate() == null) {
            return "";
        }
        final Date today = getSpaceTimezoneToday();
        if (issue.getLimitDate().getTime() == today.getTime()) {
            return getText("lbl.dashboard.issue.limitDate.today");
        }
        final DateFormatUtil formatUtil = new DateFormatUtil(dateTool, null);
        return formatUtil.formatNoShift(getText("format.dashboard.issue.limitDate"), issue.getLimitDate());
    }
    /**
     * Computes "today" once per action instance from a locale context built for the current space,
     * so every due-date check in the request uses the same instant.
     */
    private Date getSpaceTimezoneToday() {
        if (spaceTimezoneToday == null) {
            final LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), null);
            spaceTimezoneToday = locale.today();
        }
        return spaceTimezoneToday;
    }
    /**
     * Strictly before today's instant counts as overdue, so an issue due today is not overdue.
     */
    public boolean isOverDue(final Issue issue) {
        if (issue == null || issue.getLimitDate() == null) {
            return false;
        } else {
            return issue.getLimitDate().getTime() < getSpaceTimezoneToday().getTime();
        }
    }
    /**
     * Initial values for the page's selectors, taken from cookies and falling back to "issue",
     * "assigned" and "all".
     */
    public String getInitialMyIssueType() {
        return getMyIssueTypeByCookie();
    }
    public String getInitialIssueType() {
        return getIssueTypeByCookie();
    }
    public String getInitialIssueDueType() {
        return getIssueDueTypeByCookie();
    }
    /**
     * Lets the page compare due dates against the same "today" the server uses.
     */
    public long getSpaceTimezoneTodayMillis() {
        return getSpaceTimezoneToday().getTime();
    }

    /**
     * Queries the service on every call; the value is not cached.
     */
    public int getUserCount() {
        return userService.getUserCount(getCurrentSpaceId());
    }

    /**
     * Looks the BacklogContext component up in the Seasar singleton container each time and
     * returns its domain name.
     */
    public String getDomain(){
        final BacklogContext backlogContext = (BacklogContext)SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
        return backlogContext.getDomainName();
    }

    /**
     * Choice of source: cookie "dit" equal to "created" uses the created list, and any other value
     * uses the assigned list. Filter: cookie "did" must be all, today, soon or over. Any other
     * value matches no branch and leaves issues empty.
     */
    private void setupInitialIssues(final List<Issue> assignedIssue, final List<Issue> createdIssue) {

        issues = new ArrayList<Issue>();

        final String dit = getIssueTypeByCookie();
        final List<Issue> temp = new ArrayList<Issue>();

        if ("created".equals(dit)) {
            temp.addAll(createdIssue);
        } else {
            temp.addAll(assignedIssue);
        }

        // フィルタ
        final String did = getIssueDueTypeByCookie();

        if ("all".equals(did)) {
            // All the issues

            issues.addAll(temp);

        } else if ("today".equals(did)) {
            // 期限が本日の課題のみ

            for (final Issue issue : temp) {
                // Matches by calendar day through DateUtils.isSameDay, unlike isTodayDue, which
                // needs exactly the same millisecond.
                if (issue.getLimitDate() != null && DateUtils.isSameDay(getSpaceTimezoneToday(), issue.getLimitDate())) {
                    issues.add(issue);
                }
            }

        } else if ("soon".equals(did)) {
            // 期限が間近の課題のみ

            final Date today = getSpaceTimezoneToday();
            // The window runs from today through the day before limit. An issue due on today's
            // date is kept by isSameDay even when its time is earlier than today's instant, and
            // one due exactly at limit is excluded by before.
            final Date limit = DateUtil.addDate(today, DAYS_ISSUE_DUE_SOON);

            for (final Issue issue : temp) {
                final Date due = issue.getLimitDate();
                if (due != null) {
                    if ((due.after(today) || DateUtils.isSameDay(today, due)) && due.before(limit)) {
                        issues.add(issue);
                    }
                }
            }

        } else if ("over".equals(did)) {
            // 期限が過ぎている課題のみ

            final Date today = getSpaceTimezoneToday();
            for (final Issue issue : temp) {
                // Strictly before today's instant; an issue due exactly at today's instant is not
                // counted as overdue.
                if (issue.getLimitDate() != null && issue.getLimitDate().before(today)) {
                    issues.add(issue);
                }
            }
        }

        // Non-numeric or empty cookie values fall back to sorting by due date in ascending order.
        final int sort = getIssueSortByCookie();
        final int order = getIssueOrderByCookie();

        switch (sort) {

        case ISSUE_SORT_KEY:
            Collections.sort(issues, new Comparator<Issue>() {
                public int compare(final Issue o1, final Issue o2) {

                    // The key number is zero-padded to nine digits so that string comparison
                    // follows numeric order within a project: "PRJ-000000002" sorts before
                    // "PRJ-000000010". Project keys are compared as plain strings first.
                    final String s1 = o1.getProject().getKey() + "-" + String.format("%09d", o1.getKeyId());
                    final String s2 = o2.getProject().getKey() + "-" + String.format("%09d", o2.getKeyId());

                    if (s1.equals(s2)) {
                        // On equal keys the issue id breaks the tie, in the same direction as the
                        // chosen order, which keeps the result stable.
                        return order == 1 ? o1.getId().compareTo(o2.getId()) : -(o1.getId().compareTo(o2.getId()));
                    }

                    return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
                }

            });
            break;

        case ISSUE_SORT_SUMMARY:
            Collections.sort(issues, new Comparator<Issue>() {
                public int compare(final Issue o1, final Issue o2) {

                    // Summaries are compared with String.compareTo, so the order is case-sensitive
                    // and follows UTF-16 code units.
                    final String s1 = o1.getSummary();
                    final String s2 = o2.getSummary();

                    if (s1.equals(s2)) {
                        return order == 1 ? o1.getId().compareTo(o2.getId()) : -(o1.getId().compareTo(o2.getId()));
                    }

                    return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
                }

            });
            break;

        case ISSUE_SORT_PRIORITY:
            Collections.sort(issues, new Comparator<Issue>() {
                public int compare(final Issue o1, final Issue o2) {

                    // Priority values are compared numerically; the id tie-break applies when they
                    // are equal.
                    final Integer s1 = o1.getPriority();
                    final Integer s2 = o2.getPriority();

                    if (s1.equals(s2)) {
                        return order == 1 ? o1.getId().compareTo(o2.getId()) : -(o1.getId().compareTo(o2.getId()));
                    }

                    return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
                }

            });
            break;

        case ISSUE_SORT_STATUS:
            Collections.sort(issues, new Comparator<Issue>() {
                public int compare(final Issue o1, final Issue o2) {

                    // Sorts by the numeric status id, not by the localized status label.
                    final Integer s1 = o1.getStatusId();
                    final Integer s2 = o2.getStatusId();

                    if (s1.equals(s2)) {
                        return order == 1 ? o1.getId().compareTo(o2.getId()) : -(o1.getId().compareTo(o2.getId()));
                    }

                    return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
                }

            });
            break;

        case ISSUE_SORT_DUE:
            Collections.sort(issues, new Comparator<Issue>() {
                public int compare(final Issue o1, final Issue o2) {

                    // Due dates on the same calendar day, or both missing, tie and fall back to
                    // the id. Ascending order puts issues without a due date last, and descending
                    // order puts them first.
                    final Date s1 = o1.getLimitDate();
                    final Date s2 = o2.getLimitDate();

                    // && binds more tightly than ||, so this reads as (both present and same day)
                    // or (both null).
                    if (s1 != null && s2 != null && DateUtils.isSameDay(s1, s2) || s1 == null && s2 == null) {
                        return order == 1 ? o1.getId().compareTo(o2.getId()) : -(o1.getId().compareTo(o2.getId()));
                    }

                    if (order == 1) {
                        if (s1 != null && s2 != null) {
                            return s1.compareTo(s2);
                        } else if (s1 == null) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (s1 != null && s2 != null) {
                            return s2.compareTo(s1);
                        } else if (s1 == null) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                }

            });
            break;
        }

        // 10件だけに

        if (issues.size() > DEFAULT_ISSUE_NUM) {
            issues = issues.subList(0, DEFAULT_ISSUE_NUM);
        }
    }

    /**
     * Reuses the issue-type cookie to choose assigned or created pull requests. Unlike issues,
     * there is no due-date filter and no limit on the count.
     */
    private void setupInitialPullRequest(final List<PullRequest> assignedPullRequests, final List<PullRequest> createdPullRequests) {
        pullRequests = new ArrayList<>();

        // Same "dit" cookie as setupInitialIssues, so the issue tab and the pull-request tab show
        // the same perspective.
        final String dit = getIssueTypeByCookie();

        if ("created".equals(dit)) {
            pullRequests.addAll(createdPullRequests);
        } else {
            pullRequests.addAll(assignedPullRequests);
        }

        final int sort = getPullRequestSortByCookie();
        final int order = getPullRequestOrderByCookie();

        switch (sort) {
        case PULL_REQUEST_SORT_SUMMARY:
            Collections.sort(pullRequests, (p1, p2) -> {
                final String s1 = p1.getSummary();
                final String s2 = p2.getSummary();

                if (s1.equals(s2)) {
                    return order == 1 ? p1.getId().compareTo(p2.getId()) : -(p1.getId().compareTo(p2.getId()));
                }

                return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
            });
            break;
        // Pull requests without a linked issue come first in ascending order and last in
        // descending order. Linked issue keys are compared as plain strings, so "PRJ-10" sorts
        // before "PRJ-9".
        case PULL_REQUEST_SORT_ISSUE:
            Collections.sort(pullRequests, (p1, p2) -> {
                final Issue i1 = p1.getIssue();
                final Issue i2 = p2.getIssue();

                if (Objects.equals(i1, i2)) {
                    return order == 1 ? p1.getId().compareTo(p2.getId()) : -(p1.getId().compareTo(p2.getId()));
                }
                if (i1 == null) {
                    return order == 1 ? -1 : 1;
                }
                if (i2 == null) {
                    return order == 1 ? 1 : -1;
                }
                return order == 1 ? i1.getKey().compareTo(i2.getKey()) : i2.getKey().compareTo(i1.getKey());
            });
            break;
        case PULL_REQUEST_SORT_UPDATED:
            Collections.sort(pullRequests, (p1, p2) -> {
                // Orders by last-update timestamp, with the pull-request id breaking exact ties.
                final Timestamp s1 = p1.getUpdated();
                final Timestamp s2 = p2.getUpdated();

                if (s1.equals(s2)) {
                    return order == 1 ? p1.getId().compareTo(p2.getId()) : -(p1.getId().compareTo(p2.getId()));
                }

                return order == 1 ? s1.compareTo(s2) : s2.compareTo(s1);
            });
            break;
        }
    }

    /**
     * Empty or absent cookie values fall back to "issue".
     */
    private String getMyIssueTypeByCookie() {
        final String value = getCookie(COOKIE_MY_ISSUE_TYPE);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return DEFAULT_MY_ISSUE_TYPE;
    }

    private String getIssueTypeByCookie() {

        final String value = getCookie(COOKIE_ISSUE_TYPE);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return DEFAULT_ISSUE_TYPE;
    }

    private String getIssueDueTypeByCookie() {
        final String value = getCookie(COOKIE_ISSUE_DUE_TYPE);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return DEFAULT_ISSUE_DUE_TYPE;
    }

    /**
     * isNotEmpty is needed because StringUtils.isNumeric accepts the empty string; isNumeric also
     * rejects signs, so "-1" falls back to the default.
     */
    private int getIssueSortByCookie() {
        final String value = getCookie(COOKIE_ISSUE_SORT);
        if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
            return Integer.parseInt(value);
        }
        return DEFAULT_ISSUE_SORT;
    }

    private int getIssueOrderByCookie() {
        final String value = getCookie(COOKIE_ISSUE_ORDER);
        if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
            return Integer.parseInt(value);
        }
        return DEFAULT_ISSUE_ORDER;
    }

    private int getPullRequestSortByCookie() {
        final String value = getCookie(COOKIE_PULL_REQUEST_SORT);
        if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
            return Integer.parseInt(value);
        }
        return DEFAULT_PULL_REQUEST_SORT;
    }

    private int getPullRequestOrderByCookie() {
        final String value = getCookie(COOKIE_PULL_REQUEST_ORDER);
        if (StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value)) {
            return Integer.parseInt(value);
        }
        return DEFAULT_PULL_REQUEST_ORDER;
    }

    public String getCalendarUrl() {
        // Builds the user's calendar address from the current servlet request.
        return PrivateAddressUtil.getCalendarUrl(getLoginUser(), ServletActionContext.getRequest());
    }

    /**
     * Reads the current space's licence. For non-trial licences, or when more than 7 days remain,
     * trialRemainingDays stays -1.
     */
    private void setupTrialRemainingDays() {
        final Licence licence = getCurrentSpace().getLicence();
        if (licence.isTrial()) {
            final int days = DateUtil.daysBetween(new Date(), licence.getTrialExpiryDate());
            if (days <= MAX_TRIAL_REMAINING_DAYS) {
                trialRemainingDays = days;
            }
        }
    }

    private JsonArray<Json> pullRequestListToJsonArray(final List<PullRequest> list, final User loginUser) {
        // Each pull request is serialised with the same login user, so the assigned and created
        // flags are relative to that user.
        final List<Json> collect = list.stream().map((pr) -> pullRequestToJson(pr, loginUser)).collect(Collectors.toList());
        return JsonBuilder.array(collect);
    }

    /**
     * The url is a relative path, for example project "PRJ", repository "app" and number 3 give
     * "git/PRJ/app/pullRequests/3". issueKey stays null when no issue is linked. updated is
     * formatted as ISO 8601 through dateFormatUtil, which must already be set.
     */
    private Json pullRequestToJson(final PullRequest pullRequest, final User loginUser) {
        String issueKey = null;
        if (pullRequest.getIssue() != null) {
            issueKey = pullRequest.getIssue().getKey();
        }

        final Json json = JsonBuilder.json(
                JsonBuilder.property("id", pullRequest.getId()),
                JsonBuilder.property("number", pullRequest.getNumber()),
                JsonBuilder.property("url", "git/" + pullRequest.getProject().getKey() + "/" + pullRequest.getRepository().getName() + "/pullRequests/" + pullRequest.getNumber()),
                JsonBuilder.property("key", pullRequest.getKey()),
                JsonBuilder.property("summary", pullRequest.getSummary()),
                JsonBuilder.property("repositoryName", pullRequest.getRepository().getName()),
                JsonBuilder.property("projectKey", pullRequest.getProject().getKey()),
                JsonBuilder.property("issueKey", issueKey),
                JsonBuilder.property("isAssigned", loginUser.getId().equals(pullRequest.getAssignerId())),
                JsonBuilder.property("isCreated", loginUser.getId().equals(pullRequest.getCreatedUserId())),
                JsonBuilder.property("updated", dateFormatUtil.toIso8601Format(pullRequest.getUpdated(), true))
        );

        return json;
    }

    private JsonArray<Json> projectListToJsonArray(final List<Project> list) {
        // A null or empty list returns an empty array without querying any themes.
        if (list == null || list.size() == 0) {
            return new JsonArray<>(new Json[0]);
        }
        final Integer[] projectIds = list.stream().map(Project::getId).collect(Collectors.toList()).toArray(new Integer[0]);
        final List<ProjectTheme> themes = projectService.findProjectThemesByProjectIds(projectIds);
        // Collectors.toMap throws IllegalStateException if the service returns two themes for one
        // project id, so at most one theme per project is expected.
        final Map<Integer, ProjectTheme> projectThemeMap = themes.stream()
                .collect(Collectors.toMap(ProjectTheme::getProjectId, theme -> theme));
        final List<Json> collect = list.stream().map((p) -> projectToJson(p, projectThemeMap.get(p.getId())))
                .collect(Collectors.toList());
        return JsonBuilder.array(collect);
    }

    private Json projectToJson(final Project project, final ProjectTheme projectTheme) {
        // Projects without a theme row are reported with the theme name "default".
        final String theme = projectTheme != null ? projectTheme.getThemeTypeName() : "default";
        final Subversion subversion = project.getSubversion();
        final Git git = project.getGit();

        final Json json = JsonBuilder.json(
                JsonBuilder.property("id", project.getId()),
                JsonBuilder.property("name", project.getName()),
                JsonBuilder.property("key", project.getKey()),
                JsonBuilder.property("icon", project.getIcon()),
                JsonBuilder.property("theme", theme),
                JsonBuilder.property("subversion", subversion.isExternal() || subversion.isInternal()),
                JsonBuilder.property("git", git.isInternal()),
                JsonBuilder.property("gantt", project.getUseGantt()),
                JsonBuilder.property("archived", project.isArchived())
        );

        return json;
    }

    private JsonArray<Json> issueListToJsonArray(final List<Issue> list, final User loginUser) {
        final List<Json> collect = list.stream().map((issue) -> issueToJson(issue, loginUser))
                .collect(Collectors.toList());
        return JsonBuilder.array(collect);
    }

    private Json issueToJson(final Issue issue, final User loginUser) {
        // "today" takes precedence over "soon", because isSoonDue also holds for an issue due
        // today. Overdue issues keep a null status and are marked through isOverDue instead.
        String dueDateStatus = null;

        if (isTodayDue(issue)) {
            dueDateStatus = "today";
        } else if (isSoonDue(issue)) {
            dueDateStatus = "soon";
        }

        final Json json = JsonBuilder.json(
                JsonBuilder.property("id", issue.getId()),
                JsonBuilder.property("key", issue.getKey()),
                JsonBuilder.property("summary", issue.getSummary()),
                JsonBuilder.property("priority", issue.getPriority()),
                JsonBuilder.property("priorityLocal", issue.getPriorityLocalizedLabel()),
                JsonBuilder.property("status", issue.getStatusId()),
                JsonBuilder.property("statusLocal", issue.getStatusLocalizedLabel()),
                JsonBuilder.property("isOverDue", isOverDue(issue)),
                JsonBuilder.property("dueDate", dateFormatUtil.formatNoShift(
                        getText("format.dashboard.issue.limitDate.ymd"), issue.getLimitDate())),
                JsonBuilder.property("dueDateLocal", formatLimitDate(issue)),
                JsonBuilder.property("dueDateStatus", dueDateStatus)
        );

        return json;
    }

    private String activityListToJson(final List<Activity> list) {
        // Each activity supplies its own JSON text; the strings are joined with commas inside
        // brackets, so an empty list gives "[]".
        final List<String> collect = list.stream().map(this::activityToJson).collect(Collectors.toList());
        final StringJoiner sj = new StringJoiner(",");
        for (String str : collect) {
            sj.add(str);
        }
        return "[" + sj.toString() + "]";
    }

    private String activityToJson(final Activity activity) {
        return activity.toJson();
    }

    /**
     * Needs the due date to equal today's instant to the millisecond; a due date with a different
     * time on the same day does not count.
     */
    public boolean isTodayDue(final Issue issue) {
        if (issue == null || issue.getLimitDate() == null) {
            return false;
        } else {
            return issue.getLimitDate().getTime() == getSpaceTimezoneToday().getTime();
        }
    }

    /**
     * Overdue issues are never "soon". The gap from today must be under 345,600,000 ms: a due date
     * 3 days ahead (259,200,000 ms) qualifies, while one exactly 4 days ahead does not. A due date
     * today gives 0, so it also qualifies.
     */
    public boolean isSoonDue(final Issue issue) {
        if (issue == null || issue.getLimitDate() == null || isOverDue(issue)) {
            return false;
        } else {
            // 24h * 1day * SOON_DATE -> ms
            return (issue.getLimitDate().getTime()) - (getSpaceTimezoneToday().getTime()) < 24L * 60L * 60L * 1000L * SOON_DATE;
        }
    }

    public Integer getIssueId() {
        return issueId;
    }
    @RequestParam
    public void setIssueId(final Integer issueId) {
        this.issueId = issueId;
    }
    /**
     * Returns "error.notfound" when the id is missing or the issue does not exist. A user who
     * cannot read the issue gets "error.notjoined" if they can edit the project, and
     * "error.notfound" otherwise. On success the issue JSON is written to the response and "none"
     * is returned.
     */
    public String getMyIssueJsonForAjax() throws Exception {
        getLocale();

        if (issueId == null) {
            return "error.notfound";
        }

        final Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
        if (issue == null) {
            return "error.notfound";
        }

        final User loginUser = getLoginUser();
        // Permission check
        if (!authorizationService.canReadIssue(loginUser, issue.getId())) {
            log.info("権限のないユーザが課題を閲覧しようとしました [issueId="
                    + issue.getId() + ", user.id=" + getLoginUserId() + "]");
            return authorizationService.canEditProject(loginUser, issue.getProjectId()) ? "error.notjoined" : "error.notfound";
        }

        final LocaleContext locale1 = LocaleUtil.getCurrentLocaleContext();
        // Set before issueToJson, which formats the due date through dateFormatUtil.
        dateFormatUtil = new DateFormatUtil(new DateTool(), locale1);

        final Json json = issueToJson(issue, getLoginUser());

        AjaxHelper.responseJson(json.toString());
        return "none";
    }

    /**
     * Values accepted for myIssuesUserFilter in getMyIssuesJsonForAjax.
     */
    public static final String FILTER_USER_ASSIGNED = "assigned";
    public static final String FILTER_USER_CREATED = "created";
    public static final String FILTER_USER_WATCHING = "watching";
    private String myIssuesUserFilter;
    public String MyIssuesUserFilter() {
        return myIssuesUserFilter;
    }
    @RequestParam
    public void setMyIssuesUserFilter(final String myIssuesUserFilter) {
        this.myIssuesUserFilter = myIssuesUserFilter;
    }

    private int myIssuesDueDateFilter;
    public int MyIssuesDueDateFilter() {
        return myIssuesDueDateFilter;
    }
    /**
     * The Integer parameter is unboxed into an int field, so a null value would throw
     * NullPointerException.
     */
    @RequestParam
    public void setMyIssuesDueDateFilter(final Integer myIssuesDueDateFilter) {
        this.myIssuesDueDateFilter = myIssuesDueDateFilter;
    }

    private int myIssuesSortKey;
    public int MyIssuesSortKey() {
        return myIssuesSortKey;
    }
    @RequestParam
    public void setMyIssuesSortKey(final Integer myIssuesSortKey) {
        this.myIssuesSortKey = myIssuesSortKey;
    }

    private int myIssuesOrder;
    public int MyIssuesSortOrder() {
        return myIssuesOrder;
    }
    @RequestParam
    public void setMyIssuesOrder(final Integer myIssuesOrder) {
        this.myIssuesOrder = myIssuesOrder;
    }

    private int myIssuesCount;
    public int MyIssuesCount() {
        return myIssuesCount;
    }
    @RequestParam
    public void setMyIssuesCount(final Integer myIssuesCount) {
        this.myIssuesCount = myIssuesCount;
    }

    /**
     * The switch has no default, so myIssuesUserFilter must be one of the three FILTER_USER_
     * values. The chosen list is serialised whole, with no sorting or truncation on the server.
     */
    public String getMyIssuesJsonForAjax() throws Exception {
        getLocale();
        final LocaleContext locale1 = LocaleUtil.getCurrentLocaleContext();
        dateFormatUtil = new DateFormatUtil(new DateTool(), locale1);

        final User loginUser = getLoginUser();
        final Integer loginUserId = loginUser.getId();
        List<Issue> issues = null;

        switch (myIssuesUserFilter) {
        case FILTER_USER_ASSIGNED:
            issues = issueService.findNotClosedByAssigned(loginUserId);
            break;
        case FILTER_USER_CREATED:
            issues = issueService.findNotClosedByCreated(loginUserId);
            break;
        case FILTER_USER_WATCHING:
            issues = watchItemService.findNotClosedWatchIssues(loginUser);
            break;
        }

        // issueToJson runs for each issue, so the today, soon and overdue checks all use the
        // cached space-time-zone date.
        final String myIssuesJson = issueListToJsonArray(issues, loginUser).build();

        AjaxHelper.responseJson(myIssuesJson);
        return "none";
    }
}
