/*
 * Serves a project's issue list through three entry points: the page action `execute`, a print
 * view, and an Ajax issue fetch. Request binding goes through `FindIssueConditionWrapper`, which
 * delegates to the bound `FindIssueCondition` and records which filter properties were set on it.
 * `execute` uses that record to choose between redirecting with default filters and rendering.
 * `initNotBoundProperties` later nulls every filter that was not set before a search runs. Each
 * entry point resolves the project, checks read permission, loads assignee and user lists, then
 * builds JSON for filter choices, issues and custom fields, caching milestones, components, the
 * project and the JSON converter on the action.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.TextViewValueConverter;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.AttributeSearchAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.seasar.dao.pager.PagerViewHelper;

/**
 * 課題一覧
 */
public final class FindIssue extends AbstractAttributeAwareFindIssueAction
    implements FindIssueConditionAware, AttributeSearchAware, AttributeAware, ProjectAware, IssueActionMixin, Serializable {

  /** シリアルバージョン */
  private static final long serialVersionUID = 6298565067654427721L;

  /**
   * The search condition wrapped for bound-property tracking. All search paths read and write
   * filters through this wrapper, so its record of bound names stays in step with the actual
   * values.
   */
  private FindIssueConditionWrapper condition;
  private AttributeService attributeService;
  private WikiService wikiService;
  private Integer projectId;
  private String projectKey;
  private Project project;
  private List<AttributeDef> attributes;
  /**
   * Filled only by `setupAttributeValues`, which only `print` calls and only when the licence
   * enables attributes. On the other paths it stays null.
   */
  private String attributeDefJson;
  /**
   * Set only when the condition holds a non-null list of attribute queries at the time
   * `setupAttributeValues` runs.
   */
  private String attributeQueryJson;
  private AttributeViewSupport attributeViewSupport;

  /**
   * These three strings are built by `execute` only on the rendering path. They stay null after a
   * redirect or an error result.
   */
  private String initialConditionsJson;
  private String initialIssuesJson;
  private String initialCustomFieldJson;

  /**
   * Created lazily by `getIssueToJsonConverter`. Code here always goes through that method rather
   * than reading the field directly.
   */
  private IssueToJsonConverter2 issueToJsonConverter;

  /**
   * 課題検索条件をセットします。
   *
   * @param condition 課題検索条件
   */
  @Override
  @RequestParam
  public void setCondition(FindIssueCondition condition) {
    // Wraps the incoming condition so that later setter calls can be tracked. The wrapper keeps a
    // reference to the same object, so writes through either one affect the same values.
    this.condition = new FindIssueConditionWrapper(condition);
    // An `allOver` request resets every filter on the wrapped condition and then applies the
    // not-closed status filter to the raw condition.
    if (this.condition.isAllOver()) {
      this.condition.init();
      setupNotClosedStatus(condition);
    }
    // Only the page sizes 20, 50 and 100 are accepted. For example, a limit of 30, 0 or a negative
    // number is replaced with `FindIssueCondition.DEFAULT_LIMIT`.
    int limit = condition.getLimit();
    if (limit != 20 && limit != 50 && limit != 100) {
      condition.setLimit(FindIssueCondition.DEFAULT_LIMIT);
    }
    // Forgets whatever the steps above may have recorded. From here on, only wrapper setter calls
    // made after `setCondition` count as bound, and `execute` and `print` test exactly that.
    this.condition.clearBoundProperties();
  }

  @Override
  public FindIssueCondition getCondition() {
    return condition;
  }

  /**
   * 課題検索のページャービューヘルパーを生成します。
   *
   * @return 課題検索のページャービューヘルパー
   */
  @Override
  @RequestParam
  public PagerViewHelper getPagerViewHelper() {
    // A new helper is built on each call, over the wrapper as it is at that moment.
    return new FindIssuePagerViewHelper(condition);
  }

  /**
   * @param attributeService to set.
   */
  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  /**
   * 課題のカレントプロジェクトID をセットします。
   *
   * @param projectId 課題のカレントプロジェクトID
   */
  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  @Override
  public Integer getProjectIdFromCondition() {
    // `ArrayUtils.getLength` returns 0 for a null array, so both a missing list and a
    // multi-project list give null. For example, [12] returns 12 and [12, 15] returns null.
    if (ArrayUtils.getLength(condition.getProjectId()) == 1) {
      return condition.getProjectId()[0];
    } else {
      return null;
    }
  }

  /**
   * 課題のカレントプロジェクトキーをセットします。
   *
   * @param projectKey 課題のカレントプロジェクトキー
   */
  @RequestParam
  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  /**
   * カレントプロジェクト取得します。
   *
   * @return カレントプロジェクト
   */
  @Override
  public Project getProject() {
    // Resolves the project only on first use. `execute`, `print` and `getIssues` call
    // `ensureProject` themselves, unconditionally.
    if (project == null) {
      ensureProject();
    }
    return project;
  }

  /**
   * カスタム属性
   * <p>
   * カスタム属性のリストを返します。
   *
   * @return カスタム属性
   */
  public List<AttributeDef> getAttributes() {
    return attributes;
  }

  public String getAttributeDefJson() {
    return attributeDefJson;
  }

  public String getAttributeQueryJson() {
    return attributeQueryJson;
  }

  public AttributeViewSupport getAttributeViewSupport() {
    return attributeViewSupport;
  }

  /**
   * Exposes the list-attribute "other" identity constant to views.
   */
  public Integer getListOtherIdentity() {
    return ListAttributeValue.OTHER_TEXT_IDENTITY;
  }

  public String getQueryString() {
    // Serializes the whole current condition, including filters that are not bound, with the
    // parameter prefix "condition".
    return FindIssueConditionUtil.createQueryString("condition", condition);
  }

  public String getSortQueryString(String sort) {
    // Works on a copy so that building a sort link never changes the order or sort of the live
    // condition.
    FindIssueCondition condition = FindIssueConditionUtil.copy(this.condition);
    // Clicking the current ascending-flagged column flips the order; any other case sets it to
    // true. For example, with sort "created" and order true, `getSortQueryString("created")`
    // yields order false, while `getSortQueryString("updated")` yields order true.
    if (sort.equals(this.condition.getSort()) && this.condition.isOrder()) {
      condition.setOrder(false);
    } else {
      condition.setOrder(true);
    }
    condition.setSort(sort);
    return FindIssueConditionUtil.createQueryString("condition", condition);
  }

  /**
   * クエリ文字列取得します。（カスタム属性ソート用）
   *
   * @param sort 属性ソート
   * @return クエリ文字列
   */
  public String getAttributeSortQueryString(String sort) {
    // Same toggle as `getSortQueryString`, but the copy receives an attribute sort name instead of
    // a plain sort key.
    FindIssueCondition condition = FindIssueConditionUtil.copy(this.condition);
    // The comparison is against `getSort()` of the live condition. The flip therefore happens only
    // when that value equals the attribute name passed in.
    if (sort.equals(this.condition.getSort()) && this.condition.isOrder()) {
      condition.setOrder(false);
    } else {
      condition.setOrder(true);
    }
    condition.setAttributeSortName(sort);
    return FindIssueConditionUtil.createQueryString("condition", condition);
  }

  public String getInitialConditionsJson() {
    return initialConditionsJson;
  }

  public String getInitialIssuesJson() {
    return initialIssuesJson;
  }

  public String getInitialCustomFieldJson() {
    return initialCustomFieldJson;
  }

  @Override
  public void setAttributeQueries(List<AttributeQuery> queries) {
    condition.setAttributeQueries(queries);
  }

  @Override
  public List<AttributeQuery> getAttributeQueries() {
    // Never returns null. The view receives an empty list when the condition holds no attribute
    // queries.
    if (!condition.hasAttributeQueries()) {
      return Collections.emptyList();
    }
    return condition.getAttributeQueries();
  }

  @Override
  public void setAttributeSort(String name, Integer attributeId) {
    // Only the name reaches the condition.
    condition.setAttributeSortName(name);
  }

  @Override
  public String getAttributeSort() {
    return condition.getSort();
  }

  @Override
  public boolean isAttributeSort() {
    return condition.isAttributeSort();
  }

  @Override
  public void resetAttributeSort() {
    condition.setSortDefault();
  }

  @Override
  public List<Version> getMilestones() {
    // Cached for the life of the action and keyed to `projectId` at the time of the first call.
    // `projectId` must already be resolved, either by the request or by `ensureProject`, before
    // the first call.
    if (milestones == null) {
      milestones = milestoneService.getMilestones(projectId);
    }
    return milestones;
  }

  @Override
  public List<Component> getComponents() {
    if (components == null) {
      components = componentService.getComponents(projectId);
    }
    return components;
  }

  @Override
  public String execute() throws Exception {
    // Captured before any wrapper setter in this method runs. The `setProjectId` calls below add
    // "projectId" to the bound set, so checking afterwards would always report true.
    boolean conditionHasBound = condition.hasBound();

    // Always re-resolves the project from the request values. This also writes the resolved id
    // back into `projectId` and the current project id.
    ensureProject();
    if (project == null) {
      log.warn("プロジェクトがありませんでした [projectKey=" + projectKey + ", projectId=" + projectId + "]");
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      log.info("権限のないユーザが課題を検索しようとしました [project.id=" + project.getId()
          + ", user.id=" + loginUser.getId() + "]");
      // On denial the current project id is cleared and the wrapped condition is reset before
      // returning. Users who may edit the project but not read it get "error.notjoined"; everyone
      // else gets "error.notfound".
      setCurrentProjectId(null);
      condition.init();
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    // 条件が指定されていない場合は、条件を整えてリダイレクトする
    if (!conditionHasBound) {
      // The filters are rebuilt only when no project is given, or when exactly one is given and it
      // differs from the resolved project. For example, a condition with [5] while the project
      // resolved to 7 is reset. A condition with [5, 7] is kept, and only its project list is
      // replaced.
      if (condition.getProjectId() == null
          || (condition.getProjectId().length == 1 && !condition.getProjectId()[0].equals(project.getId()))) {
        condition.init();
        setupConditionLimit();
        // `projectId` holds the resolved project's id here because `ensureProject` wrote it back.
        // A null result leaves the status filter untouched.
        Status[] notClosedStatus = statusService.getNotClosedStatus(projectId);
        if (notClosedStatus != null) {
          Integer[] notClosedStatusIds = new Integer[notClosedStatus.length];
          for (int i = 0; i < notClosedStatus.length; i++) {
            notClosedStatusIds[i] = notClosedStatus[i].getId();
          }
          condition.setStatusId(notClosedStatusIds);
        }
      }
      // Always pins the condition to the resolved project before the redirect, so the redirected
      // request carries a bound condition and renders.
      condition.setProjectId(new Integer[] { project.getId() });
      return "redirect";
    }

    // Forces the single resolved project even if the request named several, so every later search
    // is scoped to this project.
    condition.setProjectId(new Integer[] { project.getId() });

    setupConditionLimit();

    // Must run before the JSON is built. `createConditionsJson` serializes the assigners, and
    // `clearForSimpleCondition` checks the chosen assignee against them.
    setAssignerAndUsers();

    // Each JSON string is produced once per request. `createIssuesJson` rewrites the condition
    // (resetting unbound filters and storing result ids), so anything that reads the condition
    // after it sees the rewritten values.
    initialConditionsJson = createConditionsJson().build();
    initialIssuesJson = createIssuesJson().build();
    initialCustomFieldJson = createCustomFieldJson().build();

    return "success";
  }

  /**
   * 印刷画面を表示します。
   *
   * @return 結果ステータス
   * @throws Exception
   */
  @Override
  public String print() throws Exception {

    // Unlike `execute`, `print` never redirects; a request without any bound filter is treated as
    // not found.
    boolean conditionHasBound = condition.hasBound();

    if (!conditionHasBound) {
      return "error.notfound";
    }

    ensureProject();
    if (project == null) {
      log.warn("プロジェクトがありませんでした [projectKey=" + projectKey + ", projectId=" + projectId + "]");
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      log.info("権限のないユーザが課題を検索しようとしました [project.id=" + project.getId()
          + ", user.id=" + loginUser.getId() + "]");
      setCurrentProjectId(null);
      condition.init();
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    // The project is set before `initNotBoundProperties` runs. That way "projectId" counts as
    // bound and survives the reset of unbound filters.
    condition.setProjectId(new Integer[] { project.getId() });
    condition.initNotBoundProperties();
    // Written after the reset and after the range check in `setCondition`, so this value goes
    // straight into `findByCondition` below.
    condition.setLimit(-1);

    scrubCondition(condition);
    result = issueService.findByCondition(getLoginUser(), condition);
    // Attribute definitions and view support are prepared only when the space licence enables
    // attributes. Otherwise `attributes` and the attribute JSON fields stay null.
    if (getCurrentSpace().getLicence().isAttribute()) {
      setupAttributeValues();
    }
    setupHidePropSet();

    return "success";
  }

  /**
   * Ajax endpoint that writes issue JSON directly to the response. It returns "none", so no view
   * is rendered.
   */
  public String getIssues() throws Exception {
    User loginUser = getLoginUser();
    ensureProject();
    if (project == null) {
      log.warn("projectId, projectKey 共に指定されていない");
      return "error.notfound";
    }

    // Unlike `execute` and `print`, a denied read always answers "error.notfound", with no
    // "error.notjoined" case and no reset of the condition.
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId()
          + ", project.id=" + project.getId() + "]");
      return "error.notfound";
    }

    // With field errors, the field error JSON is sent as a bad request and no search runs.
    if (!hasFieldErrors()) {
      setAssignerAndUsers();
      AjaxHelper.responseJson(createIssuesJson());
    } else {
      AjaxHelper.responseBadRequest(createFieldErrorJson());
    }

    // Runs on both branches, including after a bad request, using whatever the condition holds at
    // that point.
    storeFoundIssueToSession(this, condition);

    return "none";
  }

  @Override
  public boolean hasErrors() {
    return false;
  }

  @Override
  public FindIssueCondition getStoreCondition() {
    return condition.getWrapee();
  }

  /**
   * カレントプロジェクトを取得します。
   */
  private void ensureProject() {
    // Precedence is a non-empty `projectKey`, then `projectId`, then a condition naming exactly
    // one project. When none applies, `project` keeps its previous value, which may be null.
    if (StringUtils.isNotEmpty(projectKey)) {
      project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    } else if (projectId != null) {
      project = projectService.getProject(projectId);
    } else if (condition != null && condition.getProjectId() != null
        && condition.getProjectId().length == 1) {
      project = projectService.getProject(condition.getProjectId()[0]);
    }
    // Writes the resolved id back, so later lookups keyed on `projectId` (milestones, components,
    // statuses, issue types, users) use the resolved project even when it was found by key.
    if (project != null) {
      setProjectId(project.getId());
      setCurrentProjectId(project.getId());
    }
  }

  /**
   * カスタム属性値の設定を行います。
   */
  private void setupAttributeValues() {

    // Loads the project's attribute definitions and keeps both the list and its JSON array form
    // for the print view.
    attributes = attributeService.getAttributesByProjectId(project.getId());
    attributeDefJson = new JSONArray(attributes).toString();

    // The definitions are indexed by id so that the text converter can render each attribute
    // value, and the view support is then built over the current search result.
    Map<Integer, AttributeDef> attributeMap = AttributeDef.toMap(attributes);
    ViewValueConverter converter = new TextViewValueConverter(attributeMap, this);

    attributeViewSupport = attributeService.createAttributeViewSupport(project.getId(), result, converter);

    if (condition.getAttributeQueries() != null) {
      attributeQueryJson = new JSONArray(condition.getAttributeQueries()).toString();
    }
  }

  @Override
  public void setAssignerAndUsers() {
    // Skips loading only when both lists are already present. On a simple search `users` is never
    // loaded, so `assigners` is fetched again on every call.
    if (users != null && assigners != null) {
      return;
    }
    if (!condition.isSimpleSearch()) {
      users = issueService.getCreatedUsers(project.getId());
    }
    assigners = issueService.getAssignerUsers(project.getId());
  }

  /**
   * 課題情報JSONを生成します。
   *
   * @return 課題情報JSON
   */
  private Json createIssuesJson() {
    User loginUser = getLoginUser();
    // Child issues are grouped only when the space licence allows parent-child issues and the
    // project has the feature enabled.
    Boolean useParentChildIssue = getCurrentSpace().getLicence().isParentChildIssue()
        && project.getUseParentChildIssue();

    // 設定を上書きする
    condition.setProjectId(new Integer[] { project.getId() });
    // Resets every filter the request did not set; the project id just written counts as bound. An
    // unbound `simpleSearch` becomes true here, which sends the request down the simple-search
    // branch below.
    condition.initNotBoundProperties();
    if (condition.isSimpleSearch()) {
      clearForSimpleCondition();
      // The result-id fields are cleared for a simple search and refilled after the search below.
      // Clearing them through the wrapper also marks them as bound.
      condition.setQueryResultId(null);
      condition.setResultId(null);
      condition.setProjectIdForResultId(null);
    }
    scrubCondition(condition);
    // 検索結果の課題を取得する
    result = issueService.findByConditionWithAttachmentAndSharedFile(loginUser, condition);
    // `count` is the length of this full id list, not of `result`. For example, 230 matching
    // issues give a count of 230, whatever `result` holds.
    int[] resultId = issueService.findByConditionAsIdAll(getLoginUser(), condition);
    // The ids and the project are kept on the condition, so the `storeFoundIssueToSession` call in
    // `getIssues` that follows receives them.
    condition.setResultId(resultId);
    condition.setProjectIdForResultId(new Integer[] { project.getId() });
    if (useParentChildIssue) {
      // Uses the same sort key, order and attribute-sort settings as the search, so the child
      // lists follow the parent ordering.
      initChildIssueListMap(condition.getSort(), condition.isOrder(), condition.isAttributeSort(), condition.getAttributeSortField());
    }

    IssueToJsonConverter2 issueToJsonConverter = getIssueToJsonConverter();
    // `childIssueListMap` is filled only when parent-child issues are in use. Otherwise it is
    // passed as it already stands.
    JsonArray<Json> issueArray = issueToJsonConverter.convertIssuesIncludeChild(result, childIssueListMap);

    final int count = resultId.length;
    return JsonBuilder.json(JsonBuilder.property("count", count), JsonBuilder.property("issues", issueArray));

  }

  /**
   * 課題情報JSONコンバータを取得します。
   * <p>
   * lazyインスタンス生成を行います。
   * <p>
   *
   * @return 課題情報JSONコンバータ
   */
  private IssueToJsonConverter2 getIssueToJsonConverter() {
    // Built once per action. `getLocale` is called before creation, and the attribute service is
    // passed only when the licence enables attributes.
    if (issueToJsonConverter == null) {
      getLocale();
      if (getCurrentSpace().getLicence().isAttribute()) {
        issueToJsonConverter = IssueToJsonConverter2.create(attributeService, null, this);
      } else {
        issueToJsonConverter = IssueToJsonConverter2.create(null, null, this);
      }
    }
    return issueToJsonConverter;
  }

  /**
   * 検索条件の選択肢JSONを生成します。
   *
   * @return 検索条件の選択肢JSON
   */
  private Json createConditionsJson() {

    // Makes sure the converter, and so the `getLocale` call, exists before the static conversions
    // below run.
    getIssueToJsonConverter();

    // The project list always has exactly one entry, the project looked up by the resolved
    // `projectId`.
    List<Project> projectList = Arrays.asList(projectService.getProject(projectId));
    List<Status> statusList = statusService.getStatuses();
    List<Version> versions = getMilestones();
    List<Component> categories = getComponents();
    List<IssueType> issueTypes = issueTypeService.getIssueTypes(projectId);
    // This local variable shadows the `users` field: the "user" choices are the project's members,
    // not the created-user list.
    List<ProjectUserDto> users = projectService.findProjectUser(projectId);
    List<Priority> priorities = Priority.availablePriorities();
    List<Resolution> resolutions = Resolution.resolutions();

    // Property names are the keys the page reads. "category" and "version" come from the cached
    // components and milestones, and "assignee" comes from the assigners loaded by
    // `setAssignerAndUsers`.
    return JsonBuilder.json(JsonBuilder.property("project", IssueToJsonConverter2.convertProjects(projectList)), JsonBuilder.property("status",
        IssueToJsonConverter2.convertStatuses(statusList)), JsonBuilder.property("category", IssueToJsonConverter2.convertComponents(categories)),
        JsonBuilder.property("version", IssueToJsonConverter2.convertVersions(versions)), JsonBuilder.property("assignee",
            IssueToJsonConverter2.convertUsers(assigners)), JsonBuilder.property("issueType",
            IssueToJsonConverter2.convertIssueTypes(issueTypes)), JsonBuilder.property("priority",
            IssueToJsonConverter2.convertPriorities(priorities)), JsonBuilder.property("user", IssueToJsonConverter2.convertUsers(users)),
        JsonBuilder.property("resolution", IssueToJsonConverter2.convertResolutions(resolutions, this)));
  }

  /**
   * カスタムフィールド情報を生成します。
   *
   * @return カスタムフィールド配列 JSON
   */
  private JsonArray createCustomFieldJson() {
    // Without the attribute licence, an empty array is returned so that the page always receives
    // an array.
    if (getCurrentSpace().getLicence().isAttribute()) {
      List<AttributeDef> attributeDefList = attributeService.getAttributesByProjectId(projectId);
      return getIssueToJsonConverter().convertAttributes(attributeDefList);
    } else {
      return JsonBuilder.array(new Object[0]);
    }
  }

  /*
   * 単純検索で選択していないコンディションをクリアする
   */
  private void clearForSimpleCondition() {
    // Status rules: no status stays unset, a single status is kept, and several statuses are kept
    // only when there are exactly three and none equals 4. For example, [1,2,3] is kept, while
    // [1,2,4] and [1,2] are cleared.
    Integer[] statusIds = condition.getStatusId();
    if (statusIds == null) {
      condition.setStatusId(null);
    } else if (statusIds.length == 1) {
      // 1件指定の場合はそのまま
    } else if (statusIds.length != 3 || Arrays.asList(statusIds).contains(4)) {
      condition.setStatusId(null);
    }

    // A component filter survives only as a single id. It must be -1 or belong to this project's
    // cached components; otherwise, including the several-id case, it is cleared.
    if (condition.getComponentId() != null && condition.getComponentId().length == 1) {
      boolean componentIsInProject = false;
      Integer firstComponentId = condition.getComponentId()[0];
      if (firstComponentId.intValue() == -1) {
        // 未設定の場合は存在チェックなし
      } else {
        for (Component component : getComponents()) {
          if (component.getId().equals(firstComponentId)) {
            componentIsInProject = true;
            break;
          }
        }
        if (!componentIsInProject) {
          condition.setComponentId(null);
        }
      }
    } else {
      condition.setComponentId(null);
    }

    // Issue type and affected version filters are always dropped for a simple search.
    condition.setIssueTypeId(null);
    condition.setVersionId(null);

    // Same rule as components, checked against this project's cached milestones: a single id, -1,
    // or a milestone of the project.
    if ((condition.getFixedVersionId() != null && condition.getFixedVersionId().length == 1)) {
      Integer firstFixedVersionId = condition.getFixedVersionId()[0];
      if (firstFixedVersionId.intValue() == -1) {
        // 未設定の場合は存在チェックなし
      } else {
        boolean versionIsInProject = false;
        for (Version version : getMilestones()) {
          if (version.getId().equals(condition.getFixedVersionId()[0])) {
            versionIsInProject = true;
            break;
          }
        }
        if (!versionIsInProject) {
          condition.setFixedVersionId(null);
        }
      }
    } else {
      condition.setFixedVersionId(null);
    }

    // Same rule as components, checked against the loaded assigners.
    if (condition.getAssignerId() != null && condition.getAssignerId().length == 1) {
      boolean assigneeIsInProject = false;
      Integer firstAssigneeId = condition.getAssignerId()[0];
      if (firstAssigneeId.intValue() == -1) {
        // 未設定の場合は存在チェックなし
      } else if (getAssigners() != null) {
        for (User user : getAssigners()) {
          if (user.getId().equals(firstAssigneeId)) {
            assigneeIsInProject = true;
            break;
          }
        }
        if (!assigneeIsInProject) {
          condition.setAssignerId(null);
        }
      }
    } else {
      condition.setAssignerId(null);
    }

    // These filters are always cleared for a simple search.
    condition.setPriority(null);
    condition.setCreatedUserId(null);
    condition.setResolutionId(null);
    condition.setParentIssueId(null);
    condition.setFile(null);

    // 新UIの場合、クエリは保持する
    if (!isNewUI()) {
      condition.setQuery(null);
    }
    // Date ranges and attribute queries are always cleared. Clearing attribute queries through the
    // wrapper also advances its call counter.
    condition.setCreatedRange(null);
    condition.setUpdatedRange(null);
    condition.setStartDateRange(null);
    condition.setLimitDateRange(null);
    condition.setAttributeQueries(null);
  }

  /**
   * セッションに検索結果の追跡情報が存在するか判断します
   *
   * @return 存在する場合 true
   */
  public boolean needFoundIssueTracking() {
    // True when the session holds a value under "FoundIssueTracking".
    return hasValueInSession("FoundIssueTracking");
  }

  /**
   * 課題検索条件ラッパ
   */
  static class FindIssueConditionWrapper extends FindIssueCondition {

    /**
     * The wrapped condition. Every overridden getter and setter delegates to it, and `getWrapee`
     * hands it out unwrapped.
     */
    private FindIssueCondition condition;

    /**
     * One tracking wrapper per date range present on the wrapped condition. Setting begin or end
     * through one of these marks that range's name as bound.
     */
    private DateRangeWrapper createdRange;
    private DateRangeWrapper updatedRange;
    private DateRangeWrapper startDateRange;
    private DateRangeWrapper limitDateRange;

    /**
     * Counts calls to `setAttributeQueries`. It is not reset by `clearBoundProperties`.
     */
    private int attributeQueriesBoundCount = 0;
    /**
     * Names of the properties set through tracked setters since the last clear. Sort, space id,
     * condition strings and attribute sort settings are not tracked.
     */
    private Set<String> boundProperties = new HashSet<String>();

    /**
     * Called at the end of `setCondition`, so only setter calls made after it count toward
     * `hasBound`.
     */
    public void clearBoundProperties() {
      boundProperties.clear();
    }

    /**
     * True as soon as any tracked setter has run since the last clear, including internal writes
     * such as `setProjectId` in `execute`.
     */
    public boolean hasBound() {
      return !boundProperties.isEmpty();
    }

    /**
     * Writes directly to the wrapped condition, bypassing the tracked setters, so resetting a
     * property never marks it as bound.
     */
    public void initNotBoundProperties() {
      if (!boundProperties.contains("projectId")) {
        condition.setProjectId(null);
      }
      if (!boundProperties.contains("issueTypeId")) {
        condition.setIssueTypeId(null);
      }
      if (!boundProperties.contains("componentId")) {
        condition.setComponentId(null);
      }
      if (!boundProperties.contains("versionId")) {
        condition.setVersionId(null);
      }
      if (!boundProperties.contains("fixedVersionId")) {
        condition.setFixedVersionId(null);
      }
      if (!boundProperties.contains("statusId")) {
        condition.setStatusId(null);
      }
      if (!boundProperties.contains("priority")) {
        condition.setPriority(null);
      }
      if (!boundProperties.contains("assignerId")) {
        condition.setAssignerId(null);
      }
      if (!boundProperties.contains("createdUserId")) {
        condition.setCreatedUserId(null);
      }
      if (!boundProperties.contains("resolutionId")) {
        condition.setResolutionId(null);
      }
      if (!boundProperties.contains("file")) {
        condition.setFile(null);
      }
      if (!boundProperties.contains("createdRange")) {
        condition.setCreatedRange(null);
      }
      if (!boundProperties.contains("updatedRange")) {
        condition.setUpdatedRange(null);
      }
      if (!boundProperties.contains("startDateRange")) {
        condition.setStartDateRange(null);
      }
      if (!boundProperties.contains("limitDateRange")) {
        condition.setLimitDateRange(null);
      }
      if (!boundProperties.contains("parentChildIssue")) {
        condition.setParentChildIssue(null);
      }
      if (!boundProperties.contains("parentIssueId")) {
        condition.setParentIssueId(null);
      }
      if (!boundProperties.contains("query")) {
        condition.setQuery(null);
      }
      if (!boundProperties.contains("queryResultId")) {
        condition.setQueryResultId(null);
      }
      // Unbound `order` and `allOver` become false and unbound `simpleSearch` becomes true; every
      // other unbound filter becomes null.
      if (!boundProperties.contains("order")) {
        condition.setOrder(false);
      }
      if (!boundProperties.contains("resultId")) {
        condition.setResultId(null);
      }
      if (!boundProperties.contains("projectIdForResultId")) {
        condition.setProjectIdForResultId(null);
      }
      if (!boundProperties.contains("simpleSearch")) {
        condition.setSimpleSearch(true);
      }
      if (!boundProperties.contains("allOver")) {
        condition.setAllOver(false);
      }
      if (!boundProperties.contains("attributeQueries")) {
        condition.setAttributeQueries(null);
      }
    }

    /**
     * Returns the wrapped condition without tracking; writes made to it are not recorded as bound.
     */
    public FindIssueCondition getWrapee() {
      return condition;
    }

    /**
     * Wraps each date range already present so that later begin and end setter calls are tracked.
     * A null condition leaves all range wrappers null.
     */
    FindIssueConditionWrapper(FindIssueCondition condition) {
      this.condition = condition;
      if (condition != null) {
        if (condition.getCreatedRange() != null) {
          this.createdRange = new DateRangeWrapper(condition.getCreatedRange(), "createdRange");
        }
        if (condition.getUpdatedRange() != null) {
          this.updatedRange = new DateRangeWrapper(condition.getUpdatedRange(), "updatedRange");
        }
        if (condition.getStartDateRange() != null) {
          this.startDateRange = new DateRangeWrapper(condition.getStartDateRange(), "startDateRange");
        }
        if (condition.getLimitDateRange() != null) {
          this.limitDateRange = new DateRangeWrapper(condition.getLimitDateRange(), "limitDateRange");
        }
      }
    }

    @Override
    public int getCount() {
      return condition.getCount();
    }

    @Override
    public void setCount(int total) {
      condition.setCount(total);
    }

    @Override
    public int getLimit() {
      return condition.getLimit();
    }

    @Override
    public void setLimit(int limit) {
      condition.setLimit(limit);
    }

    @Override
    public int getOffset() {
      return condition.getOffset();
    }

    @Override
    public void setOffset(int offset) {
      condition.setOffset(offset);
    }

    @Override
    public void init() {
      if (condition != null) {
        condition.init();
      }
    }

    @Override
    public Integer[] getProjectId() {
      return condition.getProjectId();
    }

    @Override
    public void setProjectId(Integer[] projectId) {
      // Tracked-setter pattern: the value is delegated and the property name recorded, which makes
      // `hasBound` true and spares the property in `initNotBoundProperties`.
      condition.setProjectId(projectId);
      boundProperties.add("projectId");
    }

    @Override
    public Integer[] getIssueTypeId() {
      return condition.getIssueTypeId();
    }

    @Override
    public void setIssueTypeId(Integer[] issueTypeId) {
      condition.setIssueTypeId(issueTypeId);
      boundProperties.add("issueTypeId");
    }

    @Override
    public Integer[] getComponentId() {
      return condition.getComponentId();
    }

    @Override
    public void setComponentId(Integer[] componentId) {
      condition.setComponentId(componentId);
      boundProperties.add("componentId");
    }

    @Override
    public boolean isUnsetComponent() {
      return condition.isUnsetComponent();
    }

    @Override
    public Integer[] getComponentIdWithoutUnset() {
      return condition.getComponentIdWithoutUnset();
    }

    @Override
    public Integer[] getVersionId() {
      return condition.getVersionId();
    }

    @Override
    public void setVersionId(Integer[] versionId) {
      condition.setVersionId(versionId);
      boundProperties.add("versionId");
    }

    @Override
    public boolean isUnsetAffectedVersion() {
      return condition.isUnsetAffectedVersion();
    }

    @Override
    public Integer[] getAffectedVersionIdWithoutUnset() {
      return condition.getAffectedVersionIdWithoutUnset();
    }

    @Override
    public Integer[] getFixedVersionId() {
      return condition.getFixedVersionId();
    }

    @Override
    public void setFixedVersionId(Integer[] fixedVersionId) {
      condition.setFixedVersionId(fixedVersionId);
      boundProperties.add("fixedVersionId");
    }

    @Override
    public boolean isUnsetFixedVersion() {
      return condition.isUnsetFixedVersion();
    }

    @Override
    public Integer[] getFixedVersionIdWithoutUnset() {
      return condition.getFixedVersionIdWithoutUnset();
    }

    @Override
    public Integer[] getStatusId() {
      return condition.getStatusId();
    }

    @Override
    public void setStatusId(Integer[] statusId) {
      condition.setStatusId(statusId);
      boundProperties.add("statusId");
    }

    @Override
    public Integer[] getPriority() {
      return condition.getPriority();
    }

    @Override
    public void setPriority(Integer[] priority) {
      condition.setPriority(priority);
      boundProperties.add("priority");
    }

    @Override
    public Integer[] getAssignerId() {
      return condition.getAssignerId();
    }

    @Override
    public void setAssignerId(Integer[] assignerId) {
      condition.setAssignerId(assignerId);
      boundProperties.add("assignerId");
    }

    @Override
    public boolean isUnsetAssigner() {
      return condition.isUnsetAssigner();
    }

    @Override
    public Integer[] getAssignerIdWithoutUnset() {
      return condition.getAssignerIdWithoutUnset();
    }

    @Override
    public Integer[] getCreatedUserId() {
      return condition.getCreatedUserId();
    }

    @Override
    public void setCreatedUserId(Integer[] createdUserId) {
      condition.setCreatedUserId(createdUserId);
      boundProperties.add("createdUserId");
    }

    @Override
    public Integer[] getResolutionId() {
      return condition.getResolutionId();
    }

    @Override
    public void setResolutionId(Integer[] resolutionId) {
      condition.setResolutionId(resolutionId);
      boundProperties.add("resolutionId");
    }

    @Override
    public boolean isUnsetResolution() {
      return condition.isUnsetResolution();
    }

    @Override
    public Integer[] getResolutionIdWithoutUnset() {
      return condition.getResolutionIdWithoutUnset();
    }

    @Override
    public Integer[] getFile() {
      return condition.getFile();
    }

    @Override
    public void setFile(Integer[] file) {
      condition.setFile(file);
      boundProperties.add("file");
    }

    @Override
    public DateRange getCreatedRange() {
      return createdRange;
    }

    @Override
    public void setCreatedRange(DateRange createdRange) {

      // Replacing a range records nothing by itself. Only `setBegin` and `setEnd` on the new
      // wrapper mark "createdRange" as bound.
      if (createdRange == null) {
        this.createdRange = null;
      } else {
        this.createdRange = new DateRangeWrapper(createdRange, "createdRange");
      }
      // The wrapped condition receives the original range, while the getter returns the tracking
      // wrapper around it.
      condition.setCreatedRange(createdRange);
    }

    @Override
    public Timestamp getCreatedRangeBegin() {
      return condition.getCreatedRangeBegin();
    }

    @Override
    public Timestamp getCreatedRangeEnd() {
      return condition.getCreatedRangeEnd();
    }

    @Override
    public DateRange getUpdatedRange() {
      return updatedRange;
    }

    @Override
    public void setUpdatedRange(DateRange updatedRange) {
      if (updatedRange == null) {
        this.updatedRange = null;
      } else {
        this.updatedRange = new DateRangeWrapper(updatedRange, "updatedRange");
      }
      condition.setUpdatedRange(updatedRange);
    }

    @Override
    public Timestamp getUpdatedRangeBegin() {
      return condition.getUpdatedRangeBegin();
    }

    @Override
    public Timestamp getUpdatedRangeEnd() {
      return condition.getUpdatedRangeEnd();
    }

    @Override
    public DateRange getStartDateRange() {
      return startDateRange;
    }

    @Override
    public void setStartDateRange(DateRange startDateRange) {
      if (startDateRange == null) {
        this.startDateRange = null;
      } else {
        this.startDateRange = new DateRangeWrapper(startDateRange, "startDateRange");
      }
      condition.setStartDateRange(startDateRange);
    }

    @Override
    public Date getStartDateRangeBegin() {
      return condition.getStartDateRangeBegin();
    }

    @Override
    public Date getStartDateRangeEnd() {
      return condition.getStartDateRangeEnd();
    }

    @Override
    public DateRange getLimitDateRange() {
      return limitDateRange;
    }

    @Override
    public void setLimitDateRange(DateRange limitDateRange) {
      if (limitDateRange == null) {
        this.limitDateRange = null;
      } else {
        this.limitDateRange = new DateRangeWrapper(limitDateRange, "limitDateRange");
      }
      condition.setLimitDateRange(limitDateRange);
    }

    @Override
    public Date getLimitDateRangeBegin() {
      return condition.getLimitDateRangeBegin();
    }

    @Override
    public Date getLimitDateRangeEnd() {
      return condition.getLimitDateRangeEnd();
    }

    @Override
    public Integer[] getParentChildIssue() {
      return condition.getParentChildIssue();
    }

    @Override
    public void setParentChildIssue(Integer[] parentChildIssue) {
      condition.setParentChildIssue(parentChildIssue);
      boundProperties.add("parentChildIssue");
    }

    @Override
    public Integer[] getParentIssueId() {
      return condition.getParentIssueId();
    }

    @Override
    public void setParentIssueId(Integer[] parentIssueId) {
      condition.setParentIssueId(parentIssueId);
      boundProperties.add("parentIssueId");
    }

    @Override
    public String getSort() {
      return condition.getSort();
    }

    @Override
    public void setSort(String sort) {
      // Sort changes are not tracked and do not count toward `hasBound`.
      condition.setSort(sort);
    }

    @Override
    public void setSortDefault() {
      condition.setSortDefault();
    }

    @Override
    public boolean isOrder() {
      return condition.isOrder();
    }

    @Override
    public void setOrder(boolean order) {
      condition.setOrder(order);
      boundProperties.add("order");
    }

    @Override
    public boolean isNotOrder() {
      return condition.isNotOrder();
    }

    @Override
    public Integer getSpaceId() {
      return condition.getSpaceId();
    }

    @Override
    public void setSpaceId(Integer spaceId) {
      // Space id changes are not tracked.
      condition.setSpaceId(spaceId);
    }

    @Override
    public String getQuery() {
      return condition.getQuery();
    }

    @Override
    public void setQuery(String query) {
      condition.setQuery(query);
      boundProperties.add("query");
    }

    @Override
    public boolean isQueryEmpty() {
      return condition.isQueryEmpty();
    }

    @Override
    public Integer[] getQueryResultId() {
      return condition.getQueryResultId();
    }

    @Override
    public void setQueryResultId(Integer[] queryResultId) {
      condition.setQueryResultId(queryResultId);
      boundProperties.add("queryResultId");
    }

    @Override
    public int[] getResultId() {
      return condition.getResultId();
    }

    @Override
    public void setResultId(int[] resultId) {
      condition.setResultId(resultId);
      boundProperties.add("resultId");
    }

    @Override
    public Integer[] getProjectIdForResultId() {
      return condition.getProjectIdForResultId();
    }

    @Override
    public void setProjectIdForResultId(Integer[] projectIdForResultId) {
      condition.setProjectIdForResultId(projectIdForResultId);
      boundProperties.add("projectIdForResultId");
    }

    @Override
    public int getCurrentOffset() {
      return condition.getCurrentOffset();
    }

    @Override
    public void setCurrentOffset(int currentOffset) {
      condition.setCurrentOffset(currentOffset);
      // `currentOffset` is tracked, yet `initNotBoundProperties` never resets it.
      boundProperties.add("currentOffset");
    }

    @Override
    public boolean isSimpleSearch() {
      return condition.isSimpleSearch();
    }

    @Override
    public void setSimpleSearch(boolean simpleSearch) {
      condition.setSimpleSearch(simpleSearch);
      boundProperties.add("simpleSearch");
    }

    @Override
    public boolean isAllOver() {
      return condition.isAllOver();
    }

    @Override
    public void setAllOver(boolean allOver) {
      condition.setAllOver(allOver);
      boundProperties.add("allOver");
    }

    @Override
    public void setConditionString(String conditionString) {
      condition.setConditionString(conditionString);
    }

    @Override
    public String getCondtionString() {
      return condition.getCondtionString();
    }

    @Override
    public Map<String, String[]> getConditionStringMap() {
      return condition.getConditionStringMap();
    }

    @Override
    public void setConditionStringMap(Map<String, String[]> conditionStringMap) {
      condition.setConditionStringMap(conditionStringMap);
    }

    @Override
    public void setConditionValueString(String conditionValueString) {
      condition.setConditionValueString(conditionValueString);
    }

    @Override
    public String getCondtionValueString() {
      return condition.getCondtionValueString();
    }

    @Override
    public List<AttributeQuery> getAttributeQueries() {
      return condition.getAttributeQueries();
    }

    @Override
    public void setAttributeQueries(List<AttributeQuery> attributeQueries) {
      // The first call is treated as not bound; the second call and every later one add
      // "attributeQueries" to the bound set. Because the counter survives `clearBoundProperties`,
      // any call after the second one is also recorded.
      condition.setAttributeQueries(attributeQueries);
      // 2回目以降の呼び出しでのみバインド済みとする
      attributeQueriesBoundCount++;
      if (attributeQueriesBoundCount > 1) {
        boundProperties.add("attributeQueries");
      }
    }

    @Override
    public boolean hasAttributeQueries() {
      return condition.hasAttributeQueries();
    }

    @Override
    public boolean isAttributeSort() {
      return condition.isAttributeSort();
    }

    @Override
    public void setAttributeSortName(String sortName) {
      condition.setAttributeSortName(sortName);
    }

    @Override
    public String getAttributeSortField() {
      return condition.getAttributeSortField();
    }

    @Override
    public void setAttributeSortField(String attributeSortField) {
      condition.setAttributeSortField(attributeSortField);
    }

    @Override
    public boolean findNotChildIssues() {
      return condition.findNotChildIssues();
    }

    @Override
    public boolean findChildIssues() {
      return condition.findChildIssues();
    }

    @Override
    public boolean findParentIssues() {
      return condition.findParentIssues();
    }

    private class DateRangeWrapper extends DateRange {

      /**
       * The wrapped range that receives every read and write.
       */
      private final DateRange dateRange;
      /**
       * Name added to the enclosing wrapper's bound set when begin or end is set, for example
       * "limitDateRange".
       */
      private final String propertyName;

      @Override
      public Date getBegin() {
        return dateRange.getBegin();
      }

      @Override
      public void setBegin(Date begin) {
        // Because this inner class is not static, it can write into the enclosing wrapper's bound
        // set.
        dateRange.setBegin(begin);
        boundProperties.add(propertyName);
      }

      @Override
      public Date getEnd() {
        return dateRange.getEnd();
      }

      @Override
      public void setEnd(Date end) {
        dateRange.setEnd(end);
        boundProperties.add(propertyName);
      }

      @Override
      public LocaleContext getLocaleContext() {
        return dateRange.getLocaleContext();
      }

      @Override
      public void setLocaleContext(LocaleContext localeContext) {
        dateRange.setLocaleContext(localeContext);
      }

      /**
       * Pairs the range with the property name under which its begin and end setters record
       * binding.
       */
      DateRangeWrapper(DateRange dateRange, String propertyName) {
        this.dateRange = dateRange;
        this.propertyName = propertyName;
      }

      @Override
      public Date getBeginValue() {
        return dateRange.getBeginValue();
      }

      @Override
      public Date getEndValue() {
        return dateRange.getEndValue();
      }

      @Override
      public Date getBeginUnshifted() {
        return dateRange.getBeginUnshifted();
      }

      @Override
      public Timestamp getBeginUnshiftedTimestamp() {
        return dateRange.getBeginUnshiftedTimestamp();
      }

      @Override
      public Date getEndUnshifted() {
        return dateRange.getEndUnshifted();
      }

      @Override
      public Timestamp getEndUnshiftedTimestamp() {
        return dateRange.getEndUnshiftedTimestamp();
      }

      @Override
      public Date getEndNextDay() {
        return dateRange.getEndNextDay();
      }

      @Override
      public Date getEndUnshiftedNextDay() {
        return dateRange.getEndUnshiftedNextDay();
      }

      @Override
      public Timestamp getEndUnshiftedNextDayTimestamp() {
        return dateRange.getEndUnshiftedNextDayTimestamp();
      }

      @Override
      public boolean equals(Object obj) {
        // Delegates to the wrapped range, so comparison is made between that range and the other
        // object.
        return dateRange.equals(obj);
      }
    }
  }
}
