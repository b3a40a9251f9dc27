/*
 * Serves a project's home page and several related requests for one project. Each page entry point
 * first resolves the project from its key or its id and checks that the login user may read it.
 * Only then are the issue counts by status, component and fixed version, the active milestones and
 * the recent activities loaded into fields that the view reads through getters. The status
 * counters feed a group of percent getters for a progress bar. Other entry points save the user's
 * recent-update settings, mark a notification as read, and return the project's members as JSON,
 * which relies on the current project id set during lookup.
 */
package jp.co.cyrera.backlog.webwork.project;

import com.opensymphony.webwork.ServletActionContext;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.ActiveProjectUserDto;
import jp.co.cyrera.backlog.dto.ComponentCountDto;
import jp.co.cyrera.backlog.dto.FindActivityCondition;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.StatusCountDto;
import jp.co.cyrera.backlog.dto.VersionCountDto;
import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.burndown.BurndownService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.EmojiImageFilter;
import jp.co.cyrera.backlog.service.wiki.EmoticonImageFilter;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.PrivateAddressUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AbstractLastUpdatedItemAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.helper.ViewHelperAction;
import jp.co.cyrera.backlog.webwork.user.RoleSupport;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

@SuppressWarnings("serial")
public class ViewProject extends AbstractLastUpdatedItemAction implements ProjectAware, Serializable {

    /**
     * Both filters are static and shared by every request, so all per-request data (context path,
     * asset path) goes into a new BacklogFilterContext on each call rather than into the filters.
     */
    private static final EmoticonImageFilter EMOTICON_IMAGE_FILTER = new EmoticonImageFilter();
    private static final EmojiImageFilter EMOJI_IMAGE_FILTER = new EmojiImageFilter();

    /**
     * Multiline mode makes ^ and $ match at each line, so any line starting with ">" is matched up
     * to, but not including, its line break.
     */
    private static Pattern WIKI_QUOTE_PATTERN = Pattern.compile("(?m)^>(.*)$");

    private static final long serialVersionUID = -4956405053861507963L;

    /**
     * These services are injected through the setters below; execute, displayProjectStats and the
     * Ajax methods assume they are set before they run.
     */
    private StatusService statusService;
    private BurndownService burndownService;
    private UserService userService;
    private NotifyResourceService notifyResourceService;

    /**
     * Filled from the request; when present it takes priority over projectId in execute and
     * displayProjectStats, and projectUsersAjax uses it alone.
     */
    private String projectKey;
    private Project project;
    private List<ComponentCountDto> componentCounts;
    private List<StatusCountDto> statusCounts;
    private List<VersionCountDto> fixedVersionCounts;
    private List<Version> burndownChartVersions;
    private List<Activity> activities;
    private String activitiesJson;
    /**
     * These three lists are filled only when activities were actually fetched, so they stay null
     * when every activity type is disabled.
     */
    private List<String> existIssueKeysInActivity;
    private List<Integer> existPageIdsInActivity;
    private List<Integer> existVersionIdsInActivity;


    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    public void setBurndownService(BurndownService burndownService) {
        this.burndownService = burndownService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Project getProject() {
        return project;
    }

    public List<ComponentCountDto> getComponentCounts() {
        return componentCounts;
    }

    public List<StatusCountDto> getStatusCounts() {
        return statusCounts;
    }

    public List<VersionCountDto> getFixedVersionCounts() {
        return fixedVersionCounts;
    }

    public List<Version> getBurndownChartVersions() {
        return burndownChartVersions;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public String getActivitiesJson() {
        return activitiesJson;
    }

    public List<String> getExistIssueKeysInActivity() {
        return existIssueKeysInActivity;
    }

    public List<Integer> getExistPageIdsInActivity() {
        return existPageIdsInActivity;
    }

    public List<Integer> getExistVersionIdsInActivity() {
        return existVersionIdsInActivity;
    }

    /*
     * (非 Javadoc)
     * @see com.opensymphony.xwork.Action#execute()
     */
    public String execute() throws Exception {
        // An interceptor may have already chosen an error result; returning it here skips all
        // lookups and permission checks.
        if (errorName != null) {
            // Interceptorがエラー名を設定している時は処理を行わない
            return errorName;
        }
        // The key is looked up within the current space; this branch sets both the vertical and
        // horizontal navigation ids, while the id branch below sets only the vertical one because
        // projectId was supplied directly.
        if (StringUtils.isNotEmpty(projectKey)) {
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
            if (project == null) {
                return "error.notfound";
            }
            // 縦ナビ関連データの取得のためのプロジェクトIDをセットする
            setCurrentProjectId(project.getId());
            // 横ナビ関連データの取得のためのプロジェクトIDをセットする
            setProjectId(project.getId());
        } else {
            // With neither a key nor an id there is nothing to look up, so the page is treated as
            // not found and a warning is logged.
            if (projectId == null) {
                log.warn("projectId、 projectKey ともに指定されていない");
                return "error.notfound";
            }
            project = projectService.getProject(projectId);
            if (project == null) {
                return "error.notfound";
            }
            // 縦ナビ関連データの取得のためのプロジェクトIDをセットする
            setCurrentProjectId(projectId);
        }

        // 権限チェック
        User loginUser = getLoginUser();
        // Clearing the current project id keeps the navigation from showing a project the user
        // cannot read. A user who can edit but not read gets "error.notjoined"; anyone else gets
        // "error.notfound", so the project's existence is not revealed.
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            // プロジェクトを閲覧する権限がない場合
            setCurrentProjectId(null);
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                // プロジェクトに参加していない
                return "error.notjoined";
            }
            // 権限がない場合、見えないものとするためNotFoundとする。
            return "error.notfound";
        }
        // On a user's first visit the recent-update count and disabled types are still unset, so
        // they are seeded from the current defaults and saved once; later visits skip this.
        if (loginUser.getUserSetting().getLastUpdatedNum() == null) {
            getLoginUser().getUserSetting().setLastUpdatedNum(getLatestUpdatedNum());
            getLoginUser().getUserSetting().setLastUpdatedDisableTypes(
                    StringUtils.join(getLatestUpdatedDisableTypes(), ','));
            userService.update(loginUser);
        }

        componentCounts = projectService.getIssueComponentCount(project.getId());
        statusCounts = projectService.getIssueStatusCount(project.getId());
        // 状態ID 1:未対応, 2:処理中, 3:処理済み, 4:完了
        for (StatusCountDto dto : statusCounts) {
            // Each status row is added to countAll, and rows with ids 1 to 4 are also added to
            // their own counter. The counters start at zero from their initializers and are only
            // ever added to here.
            if (dto.getId().equals(1)) {
                countOpen += dto.getCount();
                countAll += dto.getCount();
            } else if (dto.getId().equals(2)) {
                countProgress += dto.getCount();
                countAll += dto.getCount();
            } else if (dto.getId().equals(3)) {
                countResolved += dto.getCount();
                countAll += dto.getCount();
            } else if (dto.getId().equals(4)) {
                countClosed += dto.getCount();
                countAll += dto.getCount();
            } else {
                // Rows with any other status id raise countAll only, so their share ends up in
                // whatever remainder the percent getters assign.
                countAll += dto.getCount();
            }
        }
        fixedVersionCounts = projectService.getIssueFixedVersionCount(project.getId());
        burndownChartVersions = burndownService.getActiveMilestones(project.getId());

        // setupActivities leaves activities null when no activity type is enabled, which is why
        // the existence lookups below are guarded.
        setupActivities();
        if (activities != null) {
            existIssueKeysInActivity = projectActivityService.getExistIssueKeysFromActivities(activities);
            existPageIdsInActivity = projectActivityService.getExistPageIdsFromActivities(activities);
            existVersionIdsInActivity = projectActivityService.getExistVersionIdsFromActivities(activities);
        }
        return SUCCESS;
    }
    
    /**
     * Boxed counters with public setters; each getter below maps a null value to 0, so the percent
     * math never unboxes null.
     */
    private Integer countAll = new Integer(0);

    public Integer getCountAll() {
        if (countAll == null) {
            return 0;
        }
        return countAll;
    }

    public void setCountAll(Integer countAll) {
        this.countAll = countAll;
    }

    private Integer countOpen = new Integer(0);

    public Integer getCountOpen() {
        if (countOpen == null) {
            return 0;
        }
        return countOpen;
    }

    public void setCountOpen(Integer countOpen) {
        this.countOpen = countOpen;
    }

    private Integer countProgress = new Integer(0);

    public Integer getCountProgress() {
        if (countProgress == null) {
            return 0;
        }
        return countProgress;
    }

    public void setCountProgress(Integer countProgress) {
        this.countProgress = countProgress;
    }

    private Integer countResolved = new Integer(0);

    public Integer getCountResolved() {
        if (countResolved == null) {
            return 0;
        }
        return countResolved;
    }

    public void setCountResolved(Integer countResolved) {
        this.countResolved = countResolved;
    }

    private Integer countClosed = new Integer(0);

    public Integer getCountClosed() {
        if (countClosed == null) {
            return 0;
        }
        return countClosed;
    }

    public void setCountClosed(Integer countClosed) {
        this.countClosed = countClosed;
    }

    /**
     * The countAll check keeps calcPercent from dividing by zero when the project has no issues.
     */
    public int getOpenPercent() {
        if (getCountAll() == 0) {
            return 0;
        }
        return calcPercent(getCountOpen());
    }

    public int getProgressPercent() {
        if (getCountAll() == 0) {
            return 0;
        }
        // When nothing is resolved or closed, progress takes the whole rest of the bar, so open
        // plus progress is exactly 100 despite truncation. For example, 1 open and 2 in progress
        // give 33 and 67.
        if (getCountClosed() > 0 || getCountResolved() > 0) {
            return calcPercent(getCountProgress());
        }
        return 100 - getOpenPercent();
    }

    public int getResolvedPercent() {
        if (getCountAll() == 0) {
            return 0;
        }
        // Resolved is computed directly only when closed issues exist; otherwise it takes what
        // open and progress leave.
        if (getCountClosed() > 0) {
            return calcPercent(getCountResolved());
        }
        return 100 - getOpenPercent() - getProgressPercent();
    }

    public int getClosedPercent() {
        if (getCountAll() == 0) {
            return 100;
        }
        // Closed is always the remainder, so the four percents sum to 100 and truncation loss
        // lands here. With 3 issues (1 open, 1 in progress, 1 closed) the percents are 33, 33 and
        // 0, so closed gets 34. With no issues at all this returns 100.
        return 100 - getOpenPercent() - getProgressPercent() - getResolvedPercent();
    }

    /**
     * Truncates rather than rounds: (int)(2 / 3.0 * 100) gives 66. Callers check countAll first,
     * since a zero total would yield infinity or NaN.
     */
    private int calcPercent(Integer coutValue) {
        if (coutValue == null || coutValue == 0) {
            return 0;
        }
        return (int) (coutValue / getCountAll().doubleValue() * 100);
    }

    /**
     * With no issues closed is 100, so this returns 0.
     */
    public int getNotClosedPercent() {
        return 100 - getClosedPercent();
    }

    /**
     * Runs a query on every call and depends on the current project id set during lookup.
     */
    public List<ProjectUserDto> getProjectUsers() {
        return projectService.findProjectUser(getCurrentProjectId());
    }

    /**
     * 本文エリアの絵文字をレンダーします。
     *
     * @param text 変換対象の文字列
     * @return render後の文字列
     */
    public String renderEmoticon(String text) {
        // Emoticons are rendered first, then the result goes through the emoji filter. Both need
        // the request's context path and the asset base path to build image URLs.
        BacklogFilterContext ctx = new BacklogFilterContext();
        ctx.setBasePath(ServletActionContext.getRequest().getContextPath());

        ctx.setAssetBasePath(assetSupport.getAssetBasePath());
        return renderEmoji(EMOTICON_IMAGE_FILTER.render(text, ctx).toString());
    }

    private final String renderEmoji(String text) {
        BacklogFilterContext ctx = new BacklogFilterContext();
        ctx.setBasePath(ServletActionContext.getRequest().getContextPath());
        ctx.setAssetBasePath(assetSupport.getAssetBasePath());
        return EMOJI_IMAGE_FILTER.render(text, ctx).toString();
    }

    /**
     * This value is what changeLastUpdatedNum saves; in this class it keeps its initial 10.
     */
    private int lastUpdatedNum = 10;
    private int[] enableTypes;

    public int[] getEnableTypes() {
        return enableTypes;
    }

    @RequestParam
    public void setEnableTypes(int[] enableTypes) {
        this.enableTypes = enableTypes;
    }

    private final void changeLastUpdatedNum() throws Exception {
        getLoginUser().getUserSetting().setLastUpdatedNum(lastUpdatedNum);
    }

    private final void changeLastUpdatedType() throws Exception {
        // Starts from every allowed type and removes each enabled one, so the stored value lists
        // what is disabled. A null or empty enableTypes therefore disables all types. The HashSet
        // gives no fixed order to the joined string.
        Set<Integer> disableTypes = new HashSet<>(ALLOWED_LAST_UPDATED_TYPES);
        if (enableTypes != null) {
            for (int enableType : enableTypes) {
                disableTypes.remove(enableType);
            }
        }
        getLoginUser().getUserSetting().setLastUpdatedDisableTypes(StringUtils.join(disableTypes, ","));
    }

    /**
     * Both settings change the in-memory user before a single update persists them.
     */
    public final String changeLastUpdatedNumAndType() throws Exception {
        changeLastUpdatedNum();
        changeLastUpdatedType();
        userService.update(getLoginUser());
        Project currentProject = getCurrentProject();
        // Without a current project there is no project page to return to, so the result falls
        // back to the dashboard.
        if (currentProject == null) {
            return "dashboard";
        }
        project = currentProject;
        return SUCCESS;
    }

    /** 統計情報ページの表示 */
    public String displayProjectStats() throws Exception {
        // Same project lookup and permission rules as execute, but without the errorName check,
        // and only the active milestones are loaded for the stats page.
        if (StringUtils.isNotEmpty(projectKey)) {
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
            if (project == null) {
                return "error.notfound";
            }
            // 縦ナビ関連データの取得のためのプロジェクトIDをセットする
            setCurrentProjectId(project.getId());
            // 横ナビ関連データの取得のためのプロジェクトIDをセットする
            setProjectId(project.getId());
        } else {
            if (projectId == null) {
                log.warn("projectId、 projectKey ともに指定されていない");
                return "error.notfound";
            }
            project = projectService.getProject(projectId);
            if (project == null) {
                return "error.notfound";
            }
            // 縦ナビ関連データの取得のためのプロジェクトIDをセットする
            setCurrentProjectId(projectId);
        }

        // 権限チェック
        User loginUser = getLoginUser();
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            // プロジェクトを閲覧する権限がない場合
            setCurrentProjectId(null);
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                // プロジェクトに参加していない
                return "error.notjoined";
            }
            // 権限がない場合、見えないものとするためNotFoundとする。
            return "error.notfound";
        }

        burndownChartVersions = burndownService.getActiveMilestones(project.getId());
        return SUCCESS;
    }

    public java.awt.Point getBurndownChartSmallSize() {
        return BurndownService.CHART_SIZE_SMALL;
    }

    public java.awt.Point getBurndownChartBigSize() {
        return BurndownService.CHART_SIZE_BIG;
    }

    /**
     * Returns the list itself when it is short enough; otherwise it returns a subList view of the
     * first length items, which is backed by the original list.
     */
    public List<?> sublist(List<?> list, int length) {
        if (list.size() <= length) {
            return list;
        } else {
            return list.subList(0, length);
        }
    }

    public String getLastUpdatedDisableTypesText(Set<String> lastUpdatedDisableTypes) {
        List<Integer> types = new ArrayList<>();
        types.add(LAST_UPDATED_TYPES_ISSUE);
        types.add(LAST_UPDATED_TYPES_WIKI);
        // Only developers see the file and repository types, so the set of types that counts
        // depends on the role.
        if (getLoginUser().getRole().isDeveloper()) {
            types.add(LAST_UPDATED_TYPES_FILE);
            types.add(LAST_UPDATED_TYPES_SVN);
            types.add(LAST_UPDATED_TYPES_GIT);
        }
        types.add(LAST_UPDATED_TYPES_PROJECT);
        if (lastUpdatedDisableTypes != null && !lastUpdatedDisableTypes.isEmpty()) {
            // When as many types are disabled as the user can see, the "empty" label is returned.
            // This compares counts only, not which types are in the set.
            if (lastUpdatedDisableTypes.size() == types.size()) {
                return getText("lbl.project.lastUpdatedTypes.empty");
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < types.size(); i++) {
                    // The set holds strings, so each type constant is turned into a string before
                    // the check. For example, a non-developer with only the wiki type disabled
                    // gets the issue and project labels joined by ", ".
                    if (!lastUpdatedDisableTypes.contains(String.valueOf(types.get(i)))) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(getText("lbl.project.lastUpdatedTypes." + types.get(i)));
                    }
                }
                return sb.toString();
            }
        }
        return getText("lbl.project.lastUpdatedTypes.all");
    }

    /**
     * A null text gives an empty string; quote lines are removed before the text is shortened, so
     * quoted replies do not use up the length.
     */
    public static String chopByLengthMultibyte(String text, int length) {
        if (text == null) {
            return "";
        }
        return ConvertUtil.chopByLengthMultibyte(removeQuoteText(text), length);
    }

    private static String removeQuoteText(String text) {
        // Only the text of each quote line is removed and its line break stays. For example, ">
        // hi\nthanks" becomes "\nthanks" and is trimmed to "thanks".
        String newText = WIKI_QUOTE_PATTERN.matcher(text).replaceAll("");
        // If the text was nothing but quotes, the original is returned so the preview is never
        // blank.
        if (StringUtils.isBlank(newText)) {
            return text;
        } else {
            return StringUtils.trim(newText);
        }
    }

    public String getCalendarUrl() {
        return PrivateAddressUtil.getMilestoneCalendarUrl(getLoginUser(), getProject(),
                ServletActionContext.getRequest());
    }

    /**
     * Each query-string builder starts from a condition reset by init(), sets a single-value
     * filter and serializes it under the "condition" prefix for an issue search link.
     */
    public String getFindIssueByStatusQueryString(Integer statusId) {
        FindIssueCondition condition = new FindIssueCondition();
        condition.init();
        condition.setStatusId(new Integer[]{statusId});
        return FindIssueConditionUtil.createQueryString("condition", condition);
    }

    public String getFindIssueByFixedVersionQueryString(Integer fixedVersionId) {
        FindIssueCondition condition = new FindIssueCondition();
        condition.init();
        condition.setFixedVersionId(new Integer[]{fixedVersionId});
        return FindIssueConditionUtil.createQueryString("condition", condition);
    }

    public String getFindIssueByComponentQueryString(Integer componentId) {
        FindIssueCondition condition = new FindIssueCondition();
        condition.init();
        condition.setComponentId(new Integer[]{componentId});
        return FindIssueConditionUtil.createQueryString("condition", condition);
    }

    public String getFindIssueByAssignerQueryString(Integer assignerId) {
        FindIssueCondition condition = new FindIssueCondition();
        condition.init();
        condition.setAssignerId(new Integer[]{assignerId});
        // Unlike the other builders, the assignee link also turns simple search off.
        condition.setSimpleSearch(false);
        return FindIssueConditionUtil.createQueryString("condition", condition);
    }

    public String readProjectUserNotifyAjax() throws Exception {
        /* AJAXの場合、URLパラメータではなくリクエストボディからJSONで取得 */
        // 受け取るデータはJSON形式
        JSONObject requestJson = AjaxHelper.getRequestJson();
        // The body must be JSON with a "resource" field; without it a 400 is written and "none"
        // tells the framework that the response is already written.
        if (!requestJson.has("resource")) {
            // 必須項目が指定されていない場合はエラーを返して終了
            AjaxHelper.responseBadRequest();
            return "none";
        }
        String resource = requestJson.getString("resource");
        // リソースを既読にし、その結果を返す
        String response;
        // The JSON reports only whether markAsRead returned true for this user and resource.
        if (notifyResourceService.markAsRead(getLoginUserId(), resource)) {
            response = "{ \"success\": true }";
        } else {
            response = "{ \"success\": false }";
        }
        AjaxHelper.responseJson(response);
        return "none";
    }

    public String projectUsersAjax() throws Exception {
        // Only projectKey is used here, with no projectId fallback. Access is also looser than in
        // execute: being able to either read or edit is enough.
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }
        if (!authorizationService.canReadProject(getLoginUser(), project.getId())
                && !authorizationService.canEditProject(getLoginUser(), project.getId())) {
            return "error.notfound";
        }
        // 縦ナビ関連データの取得のためのプロジェクトIDをセットする
        setCurrentProjectId(project.getId());
        // 横ナビ関連データの取得のためのプロジェクトIDをセットする
        setProjectId(project.getId());
        // "all" and any value that is not a number both leave count at 0, which means no limit; a
        // parse failure is only logged.
        String strCount = ServletActionContext.getRequest().getParameter("count");
        int count = 0;
        if (!strCount.equals("all")) {
            try {
                count = Integer.parseInt(strCount);
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("表示件数が「all」以外の場合に数値以外の値が指定されました。「" + strCount + "」：" + e.getMessage());
                }
            }
        }
        if (super.isNewUI()) {
            if (count == 0) {
                // In the new UI, a count of 0 becomes a limit of 1000 passed to the query, and
                // totalCount comes from a separate count query so the client can show how many
                // were left out.
                count = 1000;
            }
            List<ActiveProjectUserDto> users =
                    projectService.findProjectUserOrderByLatestUpdated(getCurrentProjectId(), count);
            int totalCount = projectService.countProjectUser(getCurrentProjectId());
            Json json = JsonBuilder.json(JsonBuilder.property("totalCount", totalCount),
                    JsonBuilder.property("data", convertUsersForNewUI(users)));
            AjaxHelper.responseJson(json.build(false));
        } else {
            List<ProjectUserDto> projectUsers = projectService.findProjectUser(getCurrentProjectId());
            // The mapping only widens each ProjectUserDto to User so the list fits convertUsers;
            // it does not copy or change the data.
            List<User> users = projectUsers.stream().map(projectUser -> projectUser).collect(Collectors.toList());
            // The total is taken before the limit is applied, so it still reflects all members
            // when only the first count are returned.
            int totalCount = users.size();
            if (count != 0) {
                users = users.stream().limit(count).collect(Collectors.toList());
            }
            Json json = JsonBuilder.json(JsonBuilder.property("totalCount", totalCount),
                    JsonBuilder.property("data", convertUsers(users)));
            AjaxHelper.responseJson(json.build(false));
        }
        return "none";
    }

    public Json convertUserDetail(User user) {
        // A ViewHelperAction is wired by hand from the container for each user, only to format the
        // last login time.
        ViewHelperAction viewHelper = new ViewHelperAction();
        viewHelper.setContainer(SingletonS2ContainerFactory.getContainer());
        viewHelper.setUserSession((UserSession) SingletonS2ContainerFactory.getContainer().getComponent(
                UserSession.class));
        viewHelper.setProjectService(projectService);
        String roleType = null;
        // Project leaders get the project admin label instead of their role label. This version
        // checks leadership against the current project; the new-UI version below reads a flag
        // already on the DTO.
        if (isProjectLeader(user, getCurrentProject())) {
            roleType = this.getText("lbl.projectAdmin.user");
        } else {
            roleType = JsonBuilder.escape(getRoleType(user.getRoleType()).getLabel());
        }
        return JsonBuilder.json(JsonBuilder.property("id", user.getId()),
                JsonBuilder.property("userId", JsonBuilder.escape(user.getUserId())),
                JsonBuilder.property("name", JsonBuilder.escape(user.getName())),
                JsonBuilder.property("title", this.getText("lbl.viewProfile.title", JsonBuilder.escape(user.getName()))),
                JsonBuilder.property("icon", UserIconUtil.getBigIconPath(JsonBuilder.escape(user.getIcon()))),
                JsonBuilder.property("userQuery", getFindIssueByAssignerQueryString(user.getId())),
                JsonBuilder.property("userTitle", getText("msg.project.viewproject.search.issue2.assigned.to",
                        JsonBuilder.escape(user.getName()))), JsonBuilder.property("roleType", roleType),
                JsonBuilder.property("lastLoginTime", viewHelper.formatLastLoginTime(user.getLastLoginTime())));
    }

    public JsonArray convertUsers(List<User> users) {
        JsonArray<JsonBuilder> userArray = JsonBuilder.array();
        if (users != null) {
            for (User user : users) {
                userArray.add(convertUserDetail(user));
            }
        }
        return userArray;
    }

    public Json convertUserDetailForNewUI(ActiveProjectUserDto user) {
        ViewHelperAction viewHelper = new ViewHelperAction();
        viewHelper.setContainer(SingletonS2ContainerFactory.getContainer());
        viewHelper.setUserSession((UserSession) SingletonS2ContainerFactory.getContainer().getComponent(
                UserSession.class));
        viewHelper.setProjectService(projectService);
        String roleType = null;
        if (user.isProjectLeader()) {
            roleType = this.getText("lbl.projectAdmin.user");
        } else {
            roleType = JsonBuilder.escape(getRoleType(user.getRoleType()).getLabel());
        }
        return JsonBuilder.json(JsonBuilder.property("id", user.getId()),
                JsonBuilder.property("userId", JsonBuilder.escape(user.getUserId())),
                JsonBuilder.property("name", JsonBuilder.escape(user.getName())),
                JsonBuilder.property("title", this.getText("lbl.viewProfile.title", JsonBuilder.escape(user.getName()))),
                JsonBuilder.property("icon", UserIconUtil.getBigIconPath(JsonBuilder.escape(user.getIcon()))),
                JsonBuilder.property("userQuery", getFindIssueByAssignerQueryString(user.getId())),
                JsonBuilder.property("userTitle", getText("msg.project.viewproject.search.issue2.assigned.to",
                        JsonBuilder.escape(user.getName()))), JsonBuilder.property("roleType", roleType),
                JsonBuilder.property("lastLoginTime", viewHelper.formatLastLoginTime(user.getLastLoginTime())));
    }

    public JsonArray convertUsersForNewUI(List<ActiveProjectUserDto> users) {
        JsonArray<JsonBuilder> userArray = JsonBuilder.array();
        if (users != null) {
            for (ActiveProjectUserDto user : users) {
                userArray.add(convertUserDetailForNewUI(user));
            }
        }
        return userArray;
    }

    /**
     * Insertion-ordered map of role options, filled on first use from RoleSupport and kept for the
     * life of this action.
     */
    private Map<Integer, Option> roleTypes = new LinkedHashMap<Integer, Option>();

    public Option getRoleType(int roleType) {
        initializeRoleTypes();
        return roleTypes.get(new Integer(roleType));
    }

    private void initializeRoleTypes() {
        // Filled only while empty, so repeated getRoleType calls do not reload it; an unknown role
        // type gives null.
        if (roleTypes.isEmpty()) {
            roleTypes.putAll(RoleSupport.getRoleTypes(this));
        }
    }

    public String getBigIconPath(String icon) {
        return UserIconUtil.getBigIconPath(icon);
    }

    private void setupActivities() {
        // The fetch limit and the disabled types come from the same latest-update settings that
        // execute seeds on a user's first visit.
        FindActivityCondition conditions = new FindActivityCondition();
        conditions.setUser(getLoginUser());
        conditions.setProjectIds(new Integer[]{project.getId()});
        conditions.setFetchLimit(getLatestUpdatedNum());
        conditions.setActivityTypes(getTargetActivityTypes(getLatestUpdatedDisableTypes(), project.getId()));

        // With no enabled activity types the query is skipped, the view gets an empty JSON array,
        // and activities stays null.
        if (conditions.getActivityTypes().length == 0) {
            activitiesJson = "[]";
        } else {
            activities = projectActivityService.getShortActivitiesWithConditions(conditions, isNewUI());
            activitiesJson = activityListToJson(activities);
        }
    }

    /**
     * Joins the JSON of each activity with commas inside brackets; an empty list gives "[]".
     */
    private String activityListToJson(List<Activity> list) {
        List<String> collect = list.stream().map(this::activityToJson).collect(Collectors.toList());
        StringJoiner sj = new StringJoiner(",");
        for (String str : collect) {
            sj.add(str);
        }
        return "[" + sj.toString() + "]";
    }

    private String activityToJson(Activity activity) {
        return activity.toJson();
    }
}
