/*
 * Handles the cross-project issue search. setCondition adjusts the condition bound from the
 * request with sort and order cookies and a default of not-closed statuses. execute then builds
 * two JSON strings for the page: the filter choices over the user's projects, and the matching
 * issues. getIssues serves the same issue JSON to Ajax requests and records the condition in the
 * session, while print runs an unlimited search. The condition, result, child issue map and
 * converter are fields shared by these methods, and createIssuesJson rewrites the condition before
 * it searches.
 */
package jp.co.cyrera.backlog.webwork.issue;

import com.opensymphony.webwork.ServletActionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.dao.pager.PagerViewHelper;

/**
 * 全プロジェクト横断の課題検索
 *
 */
public class FindIssueAllOver extends AbstractFindIssueAction
        implements FindIssueConditionAware,
                IssueActionMixin, Serializable {

    private static final long serialVersionUID = -1886351317441584776L;

    /**
     * Session attribute whose presence stops setCondition from applying the not-closed status
     * default to an empty status filter.
     */
    public static final String SESSION_KEY_ALREADY_FIND_ALL_OVER = "alreadyFindAllOver";

    private AttributeService attributeService;
    private UserService userService;

    private FindIssueCondition condition;
    private String initialConditionsJson;
    private String initialIssuesJson;
    /**
     * Built lazily by getIssueToJsonConverter and reused within this action instance.
     */
    private IssueToJsonConverter2 issueToJsonConverter;

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request parameters
    ///////////////////////////////////////////////////////////////////////////
    @Override
    @RequestParam
    public void setCondition(FindIssueCondition condition) {
        this.condition = condition;
        // A project list's condition is reset first, as FindIssue resets a cross-project one.
        if (!this.condition.isAllOver()) {
            this.condition.init();
        }

        HttpServletRequest request = ServletActionContext.getRequest();
        String sortInCookie = ServletUtil.getCookieValue(request, "sort");
        // Cookie values override the bound sort and order only when non-empty; order is parsed
        // with Boolean.valueOf, so any text other than "true" (in any case) becomes false.
        if (StringUtils.isNotEmpty(sortInCookie)) {
            this.condition.setSort(ServletUtil.getCookieValue(request, "sort"));
        }
        String orderInCookie = ServletUtil.getCookieValue(request, "order");
        if (StringUtils.isNotEmpty(orderInCookie)) {
            this.condition.setOrder((Boolean.valueOf(ServletUtil.getCookieValue(request, "order"))));
        }
        //ステータス条件の状態判断
        //初回はすべて未完了にする
        //１回初期値設定したことが有ったら、状態をそのまま引き継ぐ
        if(this.condition.getStatusId() == null || this.condition.getStatusId().length == 0){
            HttpSession session = ServletActionContext.getRequest().getSession();
            Object alreadyFindAllOver = session.getAttribute(SESSION_KEY_ALREADY_FIND_ALL_OVER);
            if(alreadyFindAllOver == null){
                Status[] notClosedStatus = statusService.getNotClosedStatus(null);
                if(notClosedStatus != null){
                    Integer[] notClosedStatusIds = new Integer[notClosedStatus.length];
                    for (int i = 0;i<notClosedStatus.length;i++) {
                        notClosedStatusIds[i] = notClosedStatus[i].getId();
                    }
                    this.condition.setStatusId(notClosedStatusIds);
                }
            }
        }
        // The limit is set up last, after the cookies and statuses have been applied.
        setupConditionLimit();
    }

    @Override
    public FindIssueCondition getCondition() {
        return condition;
    }

    @Override
    @RequestParam
    public PagerViewHelper getPagerViewHelper() {
        // A new helper is built on every call, so it reflects the condition as it is at that
        // moment.
        return new FindIssuePagerViewHelper(condition);
    }

    public String getInitialConditionsJson() {
        return initialConditionsJson;
    }

    public String getInitialIssuesJson() {
        return initialIssuesJson;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Actions
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String execute() throws Exception {
        // Conditions are built before issues; createIssuesJson also clears the current project and
        // changes the condition.
        initialConditionsJson = createConditionsJson().build();
        initialIssuesJson = createIssuesJson().build();
        return SUCCESS;
    }

    @Override
    public String print() throws Exception {
        // 印刷用なので件数制限なし
        condition.setLimit(-1);
        condition.setAllOver(true);

        // Marked as cross-project before scrubbing and searching, like createIssuesJson; the
        // hidden property set is prepared after the result is loaded.
        scrubCondition(condition);

        result = this.issueService.findByCondition(getLoginUser(), condition);

        setupHidePropSet();

        return SUCCESS;
    }

    public String getIssues() throws Exception {
        // Field errors get a bad-request JSON body, yet the condition is stored in the session in
        // both cases.
        if (!hasFieldErrors()) {
            AjaxHelper.responseJson(createIssuesJson());
        } else {
            AjaxHelper.responseBadRequest(createFieldErrorJson());
        }

        //今回検索実行後の状態をセッションに保存しておく
        storeFoundIssueToSession(this, condition);
        return "none";
    }

    @Override
    public String initCondition() throws Exception {
        super.initCondition();

        // 課題検索の初期表示なので非完了ステータスだけ選択
        setupNotClosedStatus(getCondition());

        return SUCCESS;
    }

    public boolean isSingleProjectSelected() {
        Integer[] projectIds = condition.getProjectId();
        // Both exactly one project id and read access to it are required; getLength returns 0 for
        // null, so a missing project filter gives false.
        return ArrayUtils.getLength(projectIds) == 1
                && authorizationService.canReadProject(getLoginUser(), projectIds[0]);
    }

    @Override
    public boolean hasErrors() {
        // Always reports no errors; getIssues consults hasFieldErrors directly.
        return false;
    }

    @Override
    public void setAssignerAndUsers() {
        // Loads both lists only while either is still null, so repeated calls reuse them; a
        // readable single project narrows them to that project, otherwise they cover all projects
        // of the login user.
        if (users == null || assigners == null) {
            if (isSingleProjectSelected()) {
                Integer[] projectIds = condition.getProjectId();
                users = this.issueService.getCreatedUsers(projectIds[0]);
                assigners = this.issueService.getAssignerUsers(projectIds[0]);
            } else {
                users = this.issueService.getAllCreatedUsers(getLoginUser());
                assigners = this.issueService.getAllAssignerUsers(getLoginUser());
            }
        }
    }

    /**
     * Forces a detailed cross-project search with no attribute queries and a zero count, so the
     * bound condition stays changed for later use, such as the session store in getIssues.
     */
    private Json createIssuesJson() {
        // 検索条件の設定
        condition.setAllOver(true);
        condition.setSimpleSearch(false);
        condition.setAttributeQueries(null); // attributeのqueryは使わない
        condition.setCount(0);

        // カレントプロジェクトを初期化しておく
        clearCurrentProject();

        // 検索
        User loginUser = getLoginUser();
        Boolean useParentChildIssue = getCurrentSpace().getLicence().isParentChildIssue();

        scrubCondition(condition);
        result = issueService.findByConditionWithAttachmentAndSharedFile(loginUser, condition);
        // result holds only the current page, while resultId holds every matching id. The ids and
        // the project filter are kept on the condition, and the JSON count is resultId's length,
        // so 250 matches shown as a page of 20 issues give count 250.
        int[] resultId = issueService.findByConditionAsIdAll(getLoginUser(), condition);
        condition.setResultId(resultId);
        condition.setProjectIdForResultId(condition.getProjectId());
        // The child issue map is built only when the licence allows parent-child issues; otherwise
        // the converter gets whatever childIssueListMap already holds.
        if (useParentChildIssue) {
            initChildIssueListMap(condition.getSort(), condition.isOrder(), condition.isAttributeSort(),condition.getAttributeSortField());
        }

        IssueToJsonConverter2 issueToJsonConverter = getIssueToJsonConverter();
        JsonArray<Json> issueArray = issueToJsonConverter.convertIssuesIncludeChild(result, childIssueListMap);

        int count = resultId.length;
        Json json = JsonBuilder.json(
                JsonBuilder.property("count", Integer.valueOf(count)),
                JsonBuilder.property("issues", issueArray)
        );
        return json;
    }

    private IssueToJsonConverter2 getIssueToJsonConverter() {
        if (issueToJsonConverter == null) {
            getLocale();
            // The attribute service is passed only when the space licence allows attributes;
            // otherwise the converter gets null for it.
            if (getCurrentSpace().getLicence().isAttribute()) {
                issueToJsonConverter = IssueToJsonConverter2.create(attributeService, null, this);
            } else {
                issueToJsonConverter = IssueToJsonConverter2.create(null, null, this);
            }
        }
        return issueToJsonConverter;
    }

    private Json createConditionsJson() {
        getIssueToJsonConverter();
        // Filter choices come from the login user's projects: versions, categories, issue types
        // and users are looked up by those project ids, while statuses, priorities and resolutions
        // are not limited to them.
        List<Project> projectList = projectService.findByUserId(getLoginUserId());
        ArrayList<Integer> projectIds = new ArrayList<>(projectList.size());
        for (Project project: projectList) {
            projectIds.add(project.getId());
        }
        List<Status> statusList = statusService.getStatuses();
        List<Version> versions = milestoneService.getMilestones(projectIds);
        List<Component> categories = componentService.getComponents(projectIds);
        List<IssueType> issueTypes = issueTypeService.getIssueTypes(projectIds);
        List<User> users = userService.getUsersByProjectIds(getCurrentSpaceId(), projectIds);
        List<Priority> priorities = Priority.availablePriorities();
        List<Resolution> resolutions = Resolution.resolutions();
        return JsonBuilder.json(
                JsonBuilder.property("project", IssueToJsonConverter2.convertProjects(projectList)),
                JsonBuilder.property("status", IssueToJsonConverter2.convertStatuses(statusList)),
                JsonBuilder.property("category", IssueToJsonConverter2.convertComponents(categories)),
                JsonBuilder.property("version", IssueToJsonConverter2.convertVersions(versions)),
                JsonBuilder.property("issueType", IssueToJsonConverter2.convertIssueTypes(issueTypes)),
                JsonBuilder.property("priority", IssueToJsonConverter2.convertPriorities(priorities)),
                JsonBuilder.property("user", IssueToJsonConverter2.convertUsers(users)),
                JsonBuilder.property("resolution", IssueToJsonConverter2.convertResolutions(resolutions, this))
        );
    }

    /**
     * 課題検索のトラッキング情報がセッションにあるかどうか
     */
    public boolean needFoundIssueTracking() {
        return hasValueInSession("FoundIssueTracking");
    }
}
