/*
 * Serves one project's Gantt chart in several forms: the page setup, the chart data as JSON, a
 * spreadsheet download, an issue card, and batch edits of assignee, start date and limit date.
 * Every action except issueCard first resolves projectKey in the current space, sets the current
 * project id and checks the login user's rights, returning an error result string when either
 * fails. The shared condition object holds the start date, span, grouping and status filter. The
 * start date defaults to a week back, and the end date is the start plus span months.
 * getGanttGroups writes its JSON straight to the response and returns NONE. update applies only
 * the issues that makeUpdateIssueList finds changed.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import static jp.co.cyrera.backlog.util.ConvertUtil.chopByLength;
import static jp.co.cyrera.backlog.util.ConvertUtil.chopByLengthMultibyte;
import static jp.co.cyrera.backlog.util.EntityUtil.newList;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import java.io.Serializable;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.dto.GanttGroup;
import jp.co.cyrera.backlog.dto.GanttItem;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.dto.gantt.AbstractGanttCondition;
import jp.co.cyrera.backlog.dto.gantt.ViewProjectGanttCondition;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.attribute.HTMLViewValueConverter;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.GanttActionMixin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.velocity.tools.generic.DateTool;

public class ViewProjectGantt extends AbstractViewGantt implements
        ViewProjectGanttConditionAware, ProjectAware, GanttActionMixin,
        Serializable {

    private static final long             serialVersionUID = -1550977345096780339L;
    private AttributeService              attributeService;
    private WikiService                   wikiService;
    /**
     * Key of the project within the current space, bound from the request; execute, update,
     * exportXls and getGanttGroups all resolve the project from it.
     */
    private String projectKey;

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    /**
     * Hands the base class the same condition instance that request binding and the cookie merge
     * fill, so both sides see one set of filter values.
     */
    @Override
    AbstractGanttCondition getGanttCondition() {
        return condition;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Starts as an empty condition so the cookie values and the start-date default in execute have
     * an object to write into even when no condition.* parameters were bound; setCondition
     * replaces it wholesale.
     */
    private ViewProjectGanttCondition condition        = new ViewProjectGanttCondition();
    private Integer                   issueId;
    private String                    fileName;
    /**
     * Set in execute and getGanttGroups before any JSON is built; the JSON helpers below call it
     * without a null check, so they must only run after one of those assignments.
     */
    private DateFormatUtil            dateFormatUtil;
    private String                    queryString;
    protected List<Status>            statuses;
    private String                    conditionString;
    private Project                   project;
    private List<AttributeDef>        attributes;
    private AttributeViewSupport      attributeViewSupport;
    private List<ProjectUserDto>      projectUsers;
    private Issue                     issue;

    public ViewProjectGanttCondition getCondition() {
        return this.condition;
    }

    @RequestParam
    @Override
    public void setCondition(ViewProjectGanttCondition condition) {
        this.condition = condition;
    }

    public Integer getIssueId() {
        return this.issueId;
    }

    @RequestParam
    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getQueryString() {
        return this.queryString;
    }

    public List<Status> getStatuses() {
        return this.statuses;
    }

    public String getConditionString() {
        return this.conditionString;
    }

    @Override
    public Project getProject() {
        return this.project;
    }

    public List<AttributeDef> getAttributes() {
        return this.attributes;
    }

    public AttributeViewSupport getAttributeViewSupport() {
        return this.attributeViewSupport;
    }

    /**
     * Prepares the chart page: the order is project lookup, rights check, cookie merge, start-date
     * default, and then the derived view fields, so those fields reflect the merged condition.
     */
    public String execute() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());
        // user join check
        User loginUser = getLoginUser();
        // A user who cannot read the project but can edit it gets "error.notjoined"; anyone else
        // gets the same result as for a missing project. The current project id is cleared in both
        // cases.
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            setCurrentProjectId(null);
            if (authorizationService.canEditProject(loginUser,
                    project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        HttpServletRequest request = ServletActionContext.getRequest();
        String cookieGantt = ServletUtil
                .getCookieValue(request, "gantt");
        // The "gantt" cookie holds a URL-encoded JSON object of string values. Each value is used
        // only when its matching request parameter is empty or absent, so explicit parameters
        // always win over the cookie.
        if (cookieGantt != null) {
            cookieGantt = URLDecoder.decode(cookieGantt,
                    request.getCharacterEncoding());
            Map<String, String> map = new ObjectMapper().readValue(
                    cookieGantt,
                    new TypeReference<HashMap<String, String>>() {
                    });
            String cookieStartDate = map.get("startDate");
            String cookieGrouping = map.get("grouping");
            String cookieSpan = map.get("span");
            String cookieStatusIds = map.get("statusId");
            if (StringUtils
                    .isEmpty(request.getParameter("condition.startDate"))
                    && cookieStartDate != null) {
                // Cookie dates must be in yyyy/MM/dd form. Grouping and span below go through
                // Integer.valueOf, so a non-numeric cookie value throws out of execute.
                condition.setStartDate(DateUtil.convert(cookieStartDate,
                        "yyyy/MM/dd"));
            }
            if (StringUtils.isEmpty(request
                    .getParameter("condition.grouping"))
                    && cookieGrouping != null) {
                condition.setGrouping(Integer.valueOf(cookieGrouping));
            }
            if (StringUtils
                    .isEmpty(request.getParameter("condition.span"))
                    && cookieSpan != null) {
                condition.setSpan(Integer.valueOf(cookieSpan));
            }
            // The status filter is checked for absence rather than emptiness. The marker
            // "__all_statuses__" yields an empty id array. Otherwise ids are hyphen-joined, so
            // "1-3" becomes [1, 3].
            if (request.getParameterValues("condition.statusId") == null
                    && cookieStatusIds != null) {
                String[] statusIds = null;
                if (cookieStatusIds.equals("__all_statuses__")) {
                    statusIds = new String[] {};
                } else {
                    statusIds = cookieStatusIds.split("-");
                }
                Integer[] ids = Arrays.asList(statusIds).stream()
                        .map(m -> Integer.valueOf(m))
                        .collect(Collectors.toList())
                        .toArray(new Integer[] {});
                condition.setStatusId(ids);
            }
        }

        // Default start is seven days before today, as seen by the current space's locale context.
        if (condition.getStartDate() == null) {
            LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), null);
            condition.setStartDate(DateUtil.addDate(localeContext.today(), -7));
        }

        // The window covers span whole months; with a span of 3, for example, the end date is
        // three months after the start.
        Date endDate = DateUtil.addMonth(condition.getStartDate(),
                condition.getSpan());

        statuses = statusService.getStatuses();
        conditionString = makeConditionString();
        fileName = createExportFileName(project);
        holidays = getHolidaysByCurrentLang(condition.getStartDate(), endDate);
        dateFormatUtil = new DateFormatUtil(new DateTool(),
                LocaleUtil.getCurrentLocaleContext());
        // Serializes the merged condition with the "condition" prefix, so links built from it bind
        // back into the same property on the next request.
        queryString = condition.toQueryString("condition", dateFormatUtil);
        return SUCCESS;
    }

    /**
     * Loaded lazily and then kept. When no project has been resolved, as on the issueCard path, it
     * falls back to the current project id.
     */
    public List<ProjectUserDto> getProjectUsers() {
        if (projectUsers == null) {
            projectUsers = projectService.findProjectUser(project != null ? project
                    .getId() : getCurrentProjectId());
        }
        return projectUsers;
    }

    /**
     * Applies chart edits. The gate here is the canCreateComponent right, and a failure always
     * looks like a missing project, with no not-joined case.
     */
    public String update() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());
        // update check;
        if (!authorizationService.canCreateComponent(getLoginUser(),
                project.getId())) {
            setCurrentProjectId(null);
            return "error.notfound";
        }

        // Receives only the issues whose assignee or dates actually differ from the submitted
        // values.
        issueService.batchUpdateIssue(getCurrentSpace(), makeUpdateIssueList());
        return SUCCESS;
    }

    /**
     * Builds the spreadsheet for the same window and filters as the chart and streams it through
     * DownloadHelper.
     */
    public String exportXls() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());
        // user join check
        User loginUser = getLoginUser();
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            setCurrentProjectId(null);
            if (authorizationService.canEditProject(loginUser,
                    project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        if (condition.getStartDate() == null) {
            // The default here comes from new Date() on the server clock, not from the space's
            // locale context as in execute.
            condition.setStartDate(DateUtil.addDate(new Date(), -7));
        }

        Date endDate = DateUtil.addMonth(condition.getStartDate(),
                condition.getSpan());

        HSSFWorkbook wb = ganttService.exportXls(getLoginUser(),
                project.getId(), condition.getStartDate(), endDate,
                condition.getGrouping(), condition.getStatusId(),
                project.getUseParentChildIssue());
        HttpServletResponse response = ServletActionContext.getResponse();
        HttpServletRequest request = ServletActionContext.getRequest();
        DownloadHelper support = new DownloadHelper(request, response);

        // Nothing in this class fills fileName before this point, so the name normally comes from
        // createExportFileName.
        if (StringUtils.isBlank(fileName)) {
            fileName = createExportFileName(project);
        }
        support.download(wb, fileName);
        return SUCCESS;
    }

    public Issue getIssue() {
        return issue;
    }

    /**
     * Needs issueId from the request. Rights are checked per issue rather than per project, and
     * custom attribute values are loaded only when the space licence enables attributes.
     */
    public final String issueCard() throws Exception {
        if (issueId == null) {
            return "error.notfound";
        }
        issue = issueService.getIssueWithoutComment(issueId);
        if (issue == null) {
            return "error.notfound";
        }
        // check authority
        User loginUser = getLoginUser();
        if (!authorizationService.canReadIssue(loginUser, issueId)) {
            if (authorizationService.canEditProject(loginUser,
                    issue.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        if (getCurrentSpace().getLicence().isAttribute()) {
            setupAttributeValues();
        }
        return SUCCESS;
    }

    /**
     * Answers the chart's data request. The JSON is written to the response directly, the viewed
     * chart is then stored in the session, and NONE tells the framework not to render a view.
     */
    public String getGanttGroups() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());
        // user join check
        User loginUser = getLoginUser();
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            setCurrentProjectId(null);
            if (authorizationService.canEditProject(loginUser,
                    project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        dateFormatUtil = new DateFormatUtil(new DateTool(),
                LocaleUtil.getCurrentLocaleContext());

        if (condition.getStartDate() == null) {
            LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), null);
            condition.setStartDate(DateUtil.addDate(localeContext.today(), -7));
        }

        Date endDate = DateUtil.addMonth(condition.getStartDate(),
                condition.getSpan());

        List<GanttGroup> ganttGroups = ganttService.getGanttGroups(
                getLoginUser(), project.getId(), condition.getStartDate(),
                endDate, condition.getGrouping(), condition.getStatusId(),
                project.getUseParentChildIssue());
        AjaxHelper.responseJson(ganttGroupsToJson(ganttGroups).build());
        storeViewedGanttToSession(this, condition, ganttGroups);
        return NONE;
    }

    /**
     * The milestone list is read from the first group only, so every group is assumed to carry the
     * same milestones. An empty group list gives an empty milestone array.
     */
    private Json ganttGroupsToJson(List<GanttGroup> ganttGroupList) {
        JsonArray<Json> milestonesJson;
        if (ganttGroupList.isEmpty()) {
            milestonesJson = new JsonArray<Json>(0);
        } else {
            List<Version> milestones = ganttGroupList.get(0).getMilestones();
            milestonesJson = new JsonArray<Json>(milestones.size());
            for (Version milestone : milestones) {
                milestonesJson
                        .add(json(property("id", milestone.getId()),
                                property("name", milestone.getName()),
                                property("referenceDate", dateFormatUtil
                                        .formatNoShift("yyyy.MM.dd",
                                                milestone.getReferenceDate()))));
            }
        }

        return json(property("milestones", milestonesJson), property(
                "ganttGroups", ganttGroupsToJsonArray(ganttGroupList)));
    }

    /**
     * Groups are numbered from 1 in list order; the first group gets number 1.
     */
    private JsonArray<Json> ganttGroupsToJsonArray(
            List<GanttGroup> ganttGroupList) {
        JsonArray<Json> jsonArray = new JsonArray<Json>(ganttGroupList.size());
        for (int i = 0; i < ganttGroupList.size(); i++) {
            GanttGroup ganttGroup = ganttGroupList.get(i);
            jsonArray.add(ganttGroupToJson(ganttGroup, i + 1));
        }
        return jsonArray;
    }

    /**
     * The target type is matched by exact class name, so a subclass of Version or User would get
     * neither a referenceDate nor a userIcon. Both stay null for other targets.
     */
    private Json ganttGroupToJson(GanttGroup ganttGroup, int number) {
        Entity target = ganttGroup.getTarget();

        String referenceDate = null;
        if (target != null
                && target.getClass().getName()
                        .equals("jp.co.cyrera.backlog.entity.Version")) {
            Version version = (Version) target;
            referenceDate = dateFormatUtil.formatNoShift(
                    getText("ptn.dateFormat"), version.getReferenceDate());
        }

        String userIcon = null;
        if (target != null
                && target.getClass().getName()
                        .equals("jp.co.cyrera.backlog.entity.User")) {
            User user = (User) target;
            userIcon = user.getIcon();
        }

        // Under the new UI, the raw icon value is replaced by the path of its large variant.
        return json(
                property("number", number),
                property("key", getGanttGroupKey(ganttGroup)),
                property("targetClass",
                        target == null ? null : target.getClass().getName()),
                property("referenceDate", referenceDate),
                property("userIcon", isNewUI() ? UserIconUtil.getBigIconPath(userIcon) : userIcon),
                property("name", ganttGroup.getName()),
                property("items",
                        ganttItemsToJsonArray(ganttGroup.getGanttItems())));
    }

    /**
     * Item positions start at 0 and are emitted as issueIndex; the first item gets 0.
     */
    private JsonArray<Json> ganttItemsToJsonArray(List<GanttItem> ganttItemList) {
        JsonArray<Json> jsonArray = new JsonArray<Json>(ganttItemList.size());
        for (int i = 0; i < ganttItemList.size(); i++) {
            GanttItem ganttItem = ganttItemList.get(i);
            jsonArray.add(ganttItemToJson(ganttItem, i));
        }
        return jsonArray;
    }

    /**
     * Every item must carry an issue, because its description and dates are read without a null
     * check. A missing assigner becomes id null and name "-". The summary is shortened to 16
     * characters with the multibyte-aware helper, and the assigner name to 7.
     */
    private Json ganttItemToJson(GanttItem ganttItem, int index) {
        User assigner = ganttItem.getAssigner();
        Issue issue = ganttItem.getIssue();
        return json(
                property("id", ganttItem.getId()),
                property("parentIssueId", ganttItem.getParentIssueId()),
                property("childIssueCount", ganttItem.getChildIssueCount()),
                property("openChildIssueCount", ganttItem.getOpenChildIssueCount()),
                property("inProgressChildIssueCount", ganttItem.getInProgressChildIssueCount()),
                property("resolvedChildIssueCount", ganttItem.getResolvedChildIssueCount()),
                property("closedChildIssueCount", ganttItem.getClosedChildIssueCount()),
                property("key", ganttItem.getKey()),
                property("summary", ganttItem.getSummary()),
                property("summaryShorten", chopByLengthMultibyte(ganttItem.getSummary(), 16)),
                property("issueIndex", index),
                property("startIndex", ganttItem.getDaysFromChartStart()),
                property("workDays", ganttItem.getWorkDays()),
                property("status", ganttItem.getStatusId()),
                property("assigner", json(
                        property("id", assigner == null ? null : assigner.getId()),
                        property("name", assigner == null ? "-" : assigner.getName()),
                        property("nameShorten", assigner == null ? "-" : chopByLength(assigner.getName(), 7)))),
                property("issue", json(
                        property("description", issue.getDescription()),
                        property("startDate",
                                dateFormatUtil.formatNoShift("yyyy/MM/dd", issue.getStartDate())),
                        property("limitDate",
                                dateFormatUtil.formatNoShift("yyyy/MM/dd", issue.getLimitDate())))));
    }

    /**
     * Builds a key from the target type and id, for example "u_12" for user 12, "v_5" for version
     * 5 and "c_3" for component 3. A null target or any other type gives an empty string.
     */
    private String getGanttGroupKey(GanttGroup ganttGroup) {
        Entity target = ganttGroup.getTarget();
        if (target == null) {
            return "";
        }

        String name = target.getClass().getName();
        if (name.equals("jp.co.cyrera.backlog.entity.User")) {
            User user = (User) target;
            return "u_" + user.getId();
        } else if (name.equals("jp.co.cyrera.backlog.entity.Version")) {
            Version version = (Version) target;
            return "v_" + version.getId();
        } else if (name.equals("jp.co.cyrera.backlog.entity.Component")) {
            Component component = (Component) target;
            return "c_" + component.getId();
        } else {
            return "";
        }
    }

    /**
     * Reads parameters named assignerId_<issueId>, startDate_<issueId> and limitDate_<issueId>.
     * issueMap keeps one loaded Issue per id, so several fields for one issue all change the same
     * object. updateIssueMap records each changed issue once. The user caches avoid repeated
     * rights lookups within one request.
     */
    final List<Issue> makeUpdateIssueList() {
        Map<Integer, Issue> issueMap = new HashMap<Integer, Issue>();
        Set<Integer> canReadUserCache = new HashSet<Integer>();
        Set<Integer> isProjectMemberCache = new HashSet<Integer>();
        Map<Integer, Issue> updateIssueMap = new HashMap<Integer, Issue>();
        Map request = ActionContext.getContext().getParameters();
        Integer projectId = getCurrentProjectId();
        if (request != null) {
            for (Iterator i = request.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = entry.getKey().toString();
                if (name.startsWith("assignerId_")) {
                    // 11 is the length of "assignerId_", so "assignerId_42" yields issue id 42. A
                    // non-numeric suffix gives null, and that parameter is skipped.
                    Integer id = createInteger(name.substring(11));
                    Issue issue = getAndStoreIssue(id, projectId, issueMap);
                    if (issue != null) {
                        // A blank or non-numeric value becomes null. A null passes both user
                        // checks, so it clears an existing assignee.
                        Integer assignerId = createInteger(entry.getValue());
                        // The assignee changes only when the new user is readable by the login
                        // user, belongs to the project and differs from the current assignee.
                        if (canReadUser(assignerId, canReadUserCache)
                                && isProjectMember(projectId, assignerId,
                                        isProjectMemberCache)
                                && ((issue.getAssignerId() == null && assignerId != null)
                                || (issue.getAssignerId() != null && !issue
                                        .getAssignerId().equals(assignerId)))) {
                            // add issue to update list
                            if (!updateIssueMap.containsKey(issue.getId())) {
                                updateIssueMap.put(issue.getId(), issue);
                            }
                            issue.setAssignerId(assignerId);
                        }
                    }
                } else if (name.startsWith("startDate_")) {
                    // 10 is the length of both "startDate_" and "limitDate_".
                    Integer id = createInteger(name.substring(10));
                    Issue issue = getAndStoreIssue(id, projectId, issueMap);
                    if (issue != null) {
                        try {
                            Date startDate = createDate(entry.getValue());
                            // The field changes when exactly one side is null or when the two
                            // timestamps differ. A blank value parses to null and so clears the
                            // date.
                            if ((issue.getStartDate() == null && startDate != null)
                                    || (issue.getStartDate() != null && (startDate == null || issue
                                            .getStartDate().compareTo(startDate) != 0))) {
                                // add issue to update list
                                if (!updateIssueMap.containsKey(issue.getId())) {
                                    updateIssueMap.put(issue.getId(), issue);
                                }
                                issue.setStartDate(startDate);
                            }
                        } catch (ParseException e) {
                        }
                    }
                } else if (name.startsWith("limitDate_")) {
                    Integer id = createInteger(name.substring(10));
                    Issue issue = getAndStoreIssue(id, projectId, issueMap);
                    if (issue != null) {
                        try {
                            Date limitDate = createDate(entry.getValue());
                            if ((issue.getLimitDate() == null && limitDate != null)
                                    || (issue.getLimitDate() != null && (limitDate == null || issue
                                            .getLimitDate().compareTo(limitDate) != 0))) {
                                if (!updateIssueMap.containsKey(issue.getId())) {
                                    updateIssueMap.put(issue.getId(), issue);
                                }
                                issue.setLimitDate(limitDate);
                            }
                        } catch (ParseException e) {
                        }
                    }
                }
            }
        }
        // The order follows HashMap iteration, not the order of the request parameters.
        return new ArrayList<Issue>(updateIssueMap.values());
    }

    /**
     * Servlet parameters arrive as String arrays, so only the first value is used. NumberUtils
     * returns null for a null string, and a malformed number is turned into null here.
     */
    private final Integer createInteger(Object o) {
        try {
            String s;
            if (o instanceof String[]) {
                s = ((String[]) o)[0];
            } else {
                s = o.toString();
            }
            return NumberUtils.createInteger(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An issue from another project is never cached and comes back null, so its parameters are
     * ignored. Only found issues are stored, so a missing or foreign id is fetched again for each
     * of its parameters.
     */
    private final Issue getAndStoreIssue(Integer id, Integer projectId,
            Map<Integer, Issue> issueMap) {
        if (id == null) {
            return null;
        }

        if (!issueMap.containsKey(id)) {
            Issue issue = issueService.getIssueWithoutComment(id);
            if (issue != null && issue.getProjectId().equals(projectId)) {
                issueMap.put(id, issue);
            }
        }
        return issueMap.get(id);
    }

    /**
     * A null user counts as readable so that an assignee can be cleared. Only successful checks
     * are cached, so a denied user is asked about again each time.
     */
    private final boolean canReadUser(Integer userId, Set<Integer> cache) {
        if (userId == null) {
            return true;
        }

        if (cache.contains(userId)) {
            return true;
        }

        if (authorizationService.canReadUser(getLoginUser(), userId)) {
            cache.add(userId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same caching as canReadUser: null passes, and only confirmed members are remembered.
     */
    private final boolean isProjectMember(Integer projectId, Integer userId,
            Set<Integer> cache) {
        if (userId == null) {
            return true;
        }
        if (cache.contains(userId)) {
            return true;
        }
        if (projectService.belongToProject(projectId, userId)) {
            cache.add(userId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A blank value means "clear the date" and returns null. SimpleDateFormat is lenient by
     * default, so an out-of-range month or day rolls over instead of failing.
     */
    private final Date createDate(Object o) throws ParseException {
        String s;
        if (o instanceof String[]) {
            s = ((String[]) o)[0];
        } else {
            s = o.toString();
        }
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new SimpleDateFormat("yyyy/MM/dd").parse(s);
    }

    /**
     * The name embeds the project key, so each project downloads to a distinct .xls file.
     */
    private final String createExportFileName(Project project) {
        return "Backlog-GanttChart-" + project.getKey() + ".xls";
    }

    /**
     * set up attributes values
     */
    @SuppressWarnings("unchecked")
    private final void setupAttributeValues() {
        // Relies on issue being set by issueCard first. Attributes are looked up for the issue's
        // own project and issue type, mapped by id, and rendered through an HTML converter for a
        // single-issue list.
        attributes = attributeService.getAttributesByIssueTypeId(
                issue.getProjectId(), issue.getIssueTypeId());
        Map<Integer, AttributeDef> attributeMap = AttributeDef
                .toMap(attributes);
        ViewValueConverter converter = new HTMLViewValueConverter(
                attributeMap, this, new DateFormatUtil(new DateTool(), null),
                wikiService, issue.getProject());
        attributeViewSupport = attributeService.createAttributeViewSupport(
                issue.getProjectId(), newList(issue), converter);
    }
}
