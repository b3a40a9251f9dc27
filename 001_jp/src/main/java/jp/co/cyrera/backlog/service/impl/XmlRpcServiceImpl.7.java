package jp.co.cyrera.backlog.service.impl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;

/**
 * Bridges XML-RPC requests and entities: request maps become search conditions, and entities
 * become the plain maps returned to RPC clients.
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

  private AuthorizationService authorizationService;

  private IssueTypeService issueTypeService;

  private StatusService statusService;

  private WikiService wikiService;

  private GitService gitService;

  private PullRequestAttachmentService pullRequestAttachmentService;

  @Override
  public Map<String, Object> deletePullRequestAttachment(Integer id) {
    // A null id is rejected before any lookup.
    if (id == null)
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attachmentId"));

    PullRequestAttachment attachment = pullRequestAttachmentService.getById(id);
    if (attachment == null)
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));

    // The pull request is dereferenced without a null check, so the attachment's pull request must
    // still exist.
    PullRequest pullRequest = gitService.getPullRequest(attachment.getPullRequestId());
    // 権限チェック
    User loginUser = this.getUserSession().getUser();
    if (!authorizationService.canEditPullRequest(loginUser, pullRequest.getProjectId())) {
      log.info("権限のないユーザがプルリクエスト添付ファイルを削除しようとしました [attachmentId="
          + id + ", user.id=" + loginUser.getId() + "]");
      // An unauthorized caller gets the same message as for a missing attachment, so the response
      // does not show whether the attachment exists; the log entry records the attempt.
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
    }
    pullRequestAttachmentService.delete(attachment, getCurrentSpace(),
        pullRequest, loginUser);
    // The map is built from the entity loaded before deletion, so it describes the attachment as
    // it was just before it was removed.
    return pullRequestttachment2Map(attachment);
  }

  /**
   * RPCリクエストからFindIssueCondition作成
   */
  @SuppressWarnings("deprecation")
  final FindIssueCondition createFindIssueCondition(Map<String, Object> conditionMap) {

    // The space id always comes from the current session, never from the request, so results stay
    // within the caller's space.
    FindIssueCondition condition = new FindIssueCondition();
    condition.setSpaceId(getCurrentSpace().getId());

    // プロジェクトID
    Integer[] pjectId = new Integer[1];
    // A missing "projectId" key fails here with a NullPointerException rather than an RPC error.
    pjectId[0] = XmlRpcUtil.string2integer(conditionMap.get("projectId").toString());
    condition.setProjectId(pjectId);

    // 種別ID
    if (conditionMap.containsKey("issueTypeId")) {
      Object obj = conditionMap.get("issueTypeId");
      Integer[] issueTypeIds = new Integer[0];
      if (obj instanceof Object[]) {
        issueTypeIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Object) {
        issueTypeIds = new Integer[] { XmlRpcUtil.string2integer(obj.toString()) };
      }
      condition.setIssueTypeId(issueTypeIds);
    }
    // 種別名
    else if (conditionMap.containsKey("issueType")) {
      Object obj = conditionMap.get("issueType");
      Integer[] issueTypeIds = new Integer[0];
      List<IssueType> issueTypes = issueTypeService.getIssueTypes(condition.getProjectId()[0]);
      Map<String, IssueType> issueTypeMap = new HashMap<String, IssueType>();
      for (IssueType issueType : issueTypes) {
        // If two issue types share a name, the later one in the list replaces the earlier one.
        issueTypeMap.put(issueType.getName(), issueType);
      }
      if (obj instanceof Object[]) {
        String[] issueTypeNames = XmlRpcUtil.objectArray2stringArray((Object[]) obj);
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < issueTypeNames.length; i++) {
          if (issueTypeMap.containsKey(issueTypeNames[i]))
            list.add(issueTypeMap.get(issueTypeNames[i]).getId());
        }
        issueTypeIds = list.toArray(new Integer[list.size()]);
      } else if (obj instanceof String) {
        String issueTypeName = (String) obj;
        if (issueTypeMap.containsKey(issueTypeName))
          issueTypeIds = new Integer[] { issueTypeMap.get(issueTypeName).getId() };
      }
      condition.setIssueTypeId(issueTypeIds);
    }

    // カテゴリーIDで絞り込み
    if (conditionMap.containsKey("componentId")) {
      Object obj = conditionMap.get("componentId");
      Integer[] categories = new Integer[0];
      if (obj instanceof Object[]) {
        categories = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        categories = new Integer[] { (Integer) obj };
      }
      condition.setComponentId(categories);
    }

    // バージョンで絞り込み
    if (conditionMap.containsKey("versionId")) {
      Object obj = conditionMap.get("versionId");
      Integer[] versionIds = new Integer[0];
      if (obj instanceof Object[]) {
        versionIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        versionIds = new Integer[] { (Integer) obj };
      }
      condition.setVersionId(versionIds);
    }

    // マイルストーンで絞り込み
    if (conditionMap.containsKey("milestoneId")) {
      Object obj = conditionMap.get("milestoneId");
      Integer[] fixedVersionIds = new Integer[0];
      if (obj instanceof Object[]) {
        fixedVersionIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        fixedVersionIds = new Integer[] { (Integer) obj };
      }
      condition.setFixedVersionId(fixedVersionIds);
    }

    // ステータスで絞り込み: ステータスID
    if (conditionMap.containsKey("statusId")) {
      Object obj = conditionMap.get("statusId");
      Integer[] statusIds = new Integer[0];
      if (obj instanceof Object[]) {
        statusIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        statusIds = new Integer[] { (Integer) obj };
      }
      condition.setStatusId(statusIds);
    }
    // ステータスで絞り込み: ステータス名
    else if (conditionMap.containsKey("status")) {
      Object obj = conditionMap.get("status");
      List<Status> statues = statusService.getStatuses();
      Map<String, Status> statusMap = new HashMap<String, Status>();
      for (Status status : statues) {
        // Names are matched against status labels. Unknown labels are skipped, and a later label
        // replaces an earlier duplicate.
        statusMap.put(status.getLabel(), status);
      }
      Integer[] statusIds = new Integer[0];
      if (obj instanceof Object[]) {
        String[] statusNames = XmlRpcUtil.objectArray2stringArray((Object[]) obj);
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < statusNames.length; i++) {
          if (statusMap.containsKey(statusNames[i]))
            list.add(statusMap.get(statusNames[i]).getId());
        }
        statusIds = list.toArray(new Integer[list.size()]);
      } else if (obj instanceof String) {
        String statusName = (String) obj;
        if (statusMap.containsKey(statusName))
          statusIds = new Integer[] { statusMap.get(statusName).getId() };
      }
      condition.setStatusId(statusIds);
    }

    // 優先度IDで絞り込み
    if (conditionMap.containsKey("priorityId")) {
      Object obj = conditionMap.get("priorityId");
      Integer[] priority = new Integer[0];
      if (obj instanceof Object[]) {
        priority = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        priority = new Integer[] { (Integer) obj };
      }
      condition.setPriority(priority);
    }

    // 担当者IDで絞り込み
    if (conditionMap.containsKey("assignerId")) {
      Object obj = conditionMap.get("assignerId");
      Integer[] assignerIds = new Integer[0];
      if (obj instanceof Object[]) {
        assignerIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        assignerIds = new Integer[] { (Integer) obj };
      }
      condition.setAssignerId(assignerIds);
    }

    // 作成者IDで絞り込み
    if (conditionMap.containsKey("createdUserId")) {
      Object obj = conditionMap.get("createdUserId");
      Integer[] createdUserIds = new Integer[0];
      if (obj instanceof Object[]) {
        createdUserIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        createdUserIds = new Integer[] { (Integer) obj };
      }
      condition.setCreatedUserId(createdUserIds);
    }

    // 解決状況で絞り込み
    if (conditionMap.containsKey("resolutionId")) {
      Object obj = conditionMap.get("resolutionId");
      Integer[] resolutionId = new Integer[0];
      if (obj instanceof Object[]) {
        resolutionId = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        resolutionId = new Integer[] { (Integer) obj };
      }
      condition.setResolutionId(resolutionId);
    }

    // One locale context is shared by all four date ranges below.
    LocaleContext localeContext = LocaleUtil.createLocaleContext(
        getCurrentSpace(),
        getUserSession().getUser());
    // SimpleDateFormat is lenient by default. The 30th of February rolls over into March instead
    // of failing, and text after the eighth digit is ignored.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    DateRange dr = new DateRange();

    if (conditionMap.containsKey("created_on_min")) {
      try {
        dr.setBegin(dateFormat.parse(conditionMap.get("created_on_min").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.created_on_min"));
      }
    }
    if (conditionMap.containsKey("created_on_max")) {
      try {
        dr.setEnd(dateFormat.parse(conditionMap.get("created_on_max").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.created_on_max"));
      }
    }
    // A range is set only when at least one bound was given, so one-sided ranges are allowed.
    if (dr.getBegin() != null || dr.getEnd() != null) {
      dr.setLocaleContext(localeContext);
      condition.setCreatedRange(dr);
    }

    // A fresh range for each field keeps one field's bounds from leaking into the next.
    dr = new DateRange();
    if (conditionMap.containsKey("updated_on_min")) {
      try {
        dr.setBegin(dateFormat.parse(conditionMap.get("updated_on_min").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.updated_on_min"));
      }
    }
    if (conditionMap.containsKey("updated_on_max")) {
      try {
        dr.setEnd(dateFormat.parse(conditionMap.get("updated_on_max").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.updated_on_max"));
      }
    }
    if (dr.getBegin() != null || dr.getEnd() != null) {
      dr.setLocaleContext(localeContext);
      condition.setUpdatedRange(dr);
    }

    dr = new DateRange();
    if (conditionMap.containsKey("start_date_min")) {
      try {
        dr.setBegin(dateFormat.parse(conditionMap.get("start_date_min").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.start_date_min"));
      }
    }
    if (conditionMap.containsKey("start_date_max")) {
      try {
        dr.setEnd(dateFormat.parse(conditionMap.get("start_date_max").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.start_date_max"));
      }
    }
    if (dr.getBegin() != null || dr.getEnd() != null) {
      dr.setLocaleContext(localeContext);
      condition.setStartDateRange(dr);
    }

    dr = new DateRange();
    if (conditionMap.containsKey("due_date_min")) {
      try {
        dr.setBegin(dateFormat.parse(conditionMap.get("due_date_min").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.due_date_min"));
      }
    }
    if (conditionMap.containsKey("due_date_max")) {
      try {
        dr.setEnd(dateFormat.parse(conditionMap.get("due_date_max").toString()));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(
            getText("err.xmlrpc.invalid.due_date_max"));
      }
    }
    if (dr.getBegin() != null || dr.getEnd() != null) {
      dr.setLocaleContext(localeContext);
      condition.setLimitDateRange(dr);
    }

    // filesを持っているかで絞り込み
    if (conditionMap.containsKey("file")) {
      Object obj = conditionMap.get("file");
      Integer[] file = new Integer[0];
      if (obj instanceof Object[]) {
        file = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        file = new Integer[] { (Integer) obj };
      }
      condition.setFile(file);
    }

    // 親子課題で絞り込み
    if (conditionMap.containsKey("parent_child_issue")) {
      Object obj = conditionMap.get("parent_child_issue");
      Integer[] parentChildIssue = new Integer[0];
      if (obj instanceof Object[]) {
        parentChildIssue = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
      } else if (obj instanceof Integer) {
        parentChildIssue = new Integer[] { (Integer) obj };
      }
      condition.setParentChildIssue(parentChildIssue);
    }

    if (conditionMap.containsKey("query"))
      condition.setQuery(conditionMap.get("query").toString());

    // Two client names are mapped to internal ones: DUE_DATE to LIMIT_DATE and KEY to ID. Any
    // other value is passed through unchanged.
    if (conditionMap.containsKey("sort")) {
      String sort = conditionMap.get("sort").toString();
      if ("DUE_DATE".equals(sort)) {
        sort = "LIMIT_DATE";
      } else if ("KEY".equals(sort)) {
        sort = "ID";
      }
      condition.setSort(sort);
    }

    // Only "true", in any letter case, gives true. Every other value, including "1", gives false.
    if (conditionMap.containsKey("order"))
      condition.setOrder(Boolean.valueOf(conditionMap.get("order").toString()));

    // A negative or unparsable offset is ignored, leaving the condition's own default.
    if (conditionMap.containsKey("offset")) {
      Integer offset = XmlRpcUtil.string2integer(conditionMap.get("offset").toString());
      if (offset != null && offset >= 0)
        condition.setOffset(offset);
    }

    // The limit is capped at 100 (250 becomes 100), and 100 is used when no limit is sent. A
    // negative or unparsable limit is not applied at all.
    if (conditionMap.containsKey("limit")) {
      Integer limit = XmlRpcUtil.string2integer(conditionMap.get("limit").toString());
      if (limit != null && limit >= 0) {
        if (limit > 100)
          limit = 100;

        condition.setLimit(limit);
      }
    } else {
      condition.setLimit(100);
    }

    // プロジェクトの属性絞込み条件を追加
    if (getCurrentSpace().getLicence().isAttribute() && pjectId.length > 0) {
      List<AttributeQuery> attributeQueries = createAttributeQueries(pjectId[0], conditionMap);
      condition.setAttributeQueries(attributeQueries);

      // This reads the raw "sort" value, before the DUE_DATE and KEY mapping above.
      Object sortObj = conditionMap.get("sort");
      if (sortObj != null) {
        String sort = toSystemAttributeSortName(sortObj.toString());
        condition.setAttributeSortName(sort);
      }
    }

    return condition;
  }

  /**
   * Adds archive state, the wiki formatting rule and the parent-child setting on top of the basic
   * project fields.
   */
  final void project2map(Project project, Map<String, Object> hash) {
    project2mapWithoutArchived(project, hash);
    hash.put("archived", project.isArchived());
    TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
    hash.put("text_formatting_rule", engine.getTextFormattingRule());
    hash.put("use_parent_child_issue", project.getUseParentChildIssue());
  }

  final void project2mapWithoutArchived(Project project, Map<String, Object> hash) {
    hash.put("id", project.getId());
    hash.put("key", project.getKey());
    hash.put("name", project.getName());
    // The URL is built from the project key, so it changes if the key changes.
    hash.put("url", getSpaceUrl() + "/projects/" + project.getKey());
  }

  final void issue2map(Issue issue, Map<String, Object> hash) {
    // SimpleDateFormat is not thread-safe, so each call creates its own instances.
    DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    // 日付処理用にLocaleContext作成
    LocaleContext locale = LocaleUtil.createLocaleContext(
        getCurrentSpace(),
        getUserSession().getUser());

    hash.put("id", issue.getId());
    // The parent id key is left out when there is no parent, while due_date below is sent as an
    // empty string. Clients must handle both styles.
    Integer parentIssueId = issue.getParentIssueId();
    if (parentIssueId != null)
      hash.put("parent_issue_id", parentIssueId);
    hash.put("key", issue.getKey());
    hash.put("summary", issue.getSummary());
    hash.put("description", emptyStringIfNull(issue.getDescription()));
    hash.put("url", getSpaceUrl() + "/view/" + issue.getKey());

    // 期限日、開始日はAPIでは文字列で渡す（未設定なら空文字を返す）
    hash.put("due_date",
        issue.getLimitDate() != null ? dateFormat.format(issue.getLimitDate()) : "");

    Project project = issue.getProject();
    // Boolean.TRUE.equals treats a null setting as disabled. start_date is sent only for projects
    // with Gantt enabled, and hours only with burndown enabled.
    if (project != null && Boolean.TRUE.equals(project.getUseGantt())) {
      hash.put("start_date",
          issue.getStartDate() != null ? dateFormat.format(issue.getStartDate()) : "");
    }
    if (project != null && Boolean.TRUE.equals(project.getUseBurndown())) {
      if (issue.getEstimatedHours() != null)
        hash.put("estimated_hours", issue.getEstimatedHours());
      if (issue.getActualHours() != null)
        hash.put("actual_hours", issue.getActualHours());
    }

    Map<String, Object> issueType = new HashMap<>();
    // The issue type and status are dereferenced without null checks, so every issue must have
    // both.
    issueType.put("id", issue.getIssueType().getId());
    issueType.put("name", issue.getIssueType().getName());
    issueType.put("color", issue.getIssueType().getColor());
    hash.put("issueType", issueType);

    Map<String, Object> priority = new HashMap<>();
    // Priority is sent as its id plus a label localized for the current user.
    priority.put("id", issue.getPriority());
    priority.put("name", issue.getPriorityLocalizedLabel());
    hash.put("priority", priority);

    // "components", "versions" and "milestones" are omitted entirely when they are empty, not sent
    // as empty lists.
    if (issue.getComponents() != null && issue.getComponents().size() > 0) {
      List<Map<String, Object>> categories = new ArrayList<>();
      for (Component component : issue.getComponents()) {
        Map<String, Object> componentMap = new HashMap<>();
        componentMap.put("id", component.getId());
        componentMap.put("name", component.getName());
        categories.add(componentMap);
      }
      hash.put("components", categories);
    }
    if (issue.getResolutionId() != null) {
      Map<String, Object> resolution = new HashMap<>();
      resolution.put("id", issue.getResolutionId());
      resolution.put("name", issue.getResolutionLocalizedLabel());
      hash.put("resolution", resolution);
    }

    if (issue.getVersions() != null && issue.getVersions().size() > 0) {
      List<Map<String, Object>> versions = new ArrayList<>();
      for (Version iv : issue.getVersions()) {
        Map<String, Object> versionMap = new HashMap<>();
        versionMap.put("id", iv.getId());
        versionMap.put("name", iv.getName());
        versionMap.put("date", formatVersionReferenceDate(iv));
        versions.add(versionMap);
      }
      hash.put("versions", versions);
    }

    Map<String, Object> status = new HashMap<>();
    status.put("id", issue.getStatusId());
    status.put("name", issue.getStatus().getLocalizedLabel());
    hash.put("status", status);

    if (issue.getFixedVersions() != null && issue.getFixedVersions().size() > 0) {
      List<Map<String, Object>> milestones = new ArrayList<>();
      for (Version iv : issue.getFixedVersions()) {
        Map<String, Object> milestoneMap = new HashMap<>();
        milestoneMap.put("id", iv.getId());
        milestoneMap.put("name", iv.getName());
        milestoneMap.put("date", formatVersionReferenceDate(iv));
        milestones.add(milestoneMap);
      }
      hash.put("milestones", milestones);
    }

    // A user object without an id is treated as absent.
    if(issue.getCreatedUser() != null && issue.getCreatedUser().getId() != null) {
      Map<String, Object> createdUser = new HashMap<>();
      user2map(issue.getCreatedUser(), createdUser);
      hash.put("created_user", createdUser);
    }
    if (issue.getAssigner() != null && issue.getAssigner().getId() != null) {
      Map<String, Object> assigner = new HashMap<>();
      user2map(issue.getAssigner(), assigner);
      hash.put("assigner", assigner);
    }
    // Timestamps are shifted into the space and user's time zone before formatting. due_date and
    // start_date above are formatted without a shift.
    hash.put("created_on", dateTimeFormat.format(locale.shiftTimeZone(issue.getCreated())));
    hash.put("updated_on", dateTimeFormat.format(locale.shiftTimeZone(issue.getUpdated())));

    // Custom fields are sent only when the licence allows attributes and the issue has at least
    // one.
    if (getCurrentSpace().getLicence().isAttribute()) {
      List<Map<String, Object>> customFields = getIssueCustomFields(issue);
      if (!customFields.isEmpty())
        hash.put("custom_fields", customFields);
    }
  }

}
