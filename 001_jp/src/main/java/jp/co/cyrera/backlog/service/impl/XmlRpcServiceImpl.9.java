package jp.co.cyrera.backlog.service.impl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.co.cyrera.backlog.dto.StatusCountDto;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import org.apache.commons.lang.StringUtils;

/**
 * Turns XML-RPC request maps into entities and entities into response maps. Implementing
 * XmlRpcConstants lets PATTERN_ISSUE_HOURS be used unqualified.
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

  private AuthorizationService authorizationService;
  private ProjectService projectService;
  private ComponentService componentService;
  private VersionService versionService;
  private IssueService issueService;
  private IssueTypeService issueTypeService;
  private StatusService statusService;

  /**
   * 課題更新するためのIssueを作成する
   */
  final Issue prepareUpdateIssue(Map<String, Object> map) {
    // The session user read here is the one used for every read-permission check below.
    User user = getUserSession().getUser();
    Issue issue = null;

    String issueKey = getEntryToString(map, "key");
    if (issueKey == null) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueKey"));
    } else {
      if (!isValidIsueKey(issueKey)) {
        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueKey"));
      }

    }

    issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);
    if (issue == null) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
    }

    // A caller without edit rights gets the same "issue not found" message as for a missing key,
    // so the reply does not show whether the issue exists. Only the log records the refused
    // attempt.
    if (!authorizationService.canEditIssue(getUserSession().getUser(), issue.getId())) {
      log.warn("権限のないユーザがXML-RPCで課題を更新しようとしました。[user.id=" + getUserSession().getUser().getId() + ", issue.id=" + issue.getId() + "]");
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
    }

    Project project = issue.getProject();

    // The parent is handled only when the project uses parent-child issues; otherwise the key is
    // ignored. An empty value detaches the issue from its parent.
    if (project.getUseParentChildIssue() && map.containsKey("parent_issue_id")) {
      Object obj = map.get("parent_issue_id");
      if (hasValue(obj)) {
        Integer parentIssueId = XmlRpcUtil.string2integer(obj.toString());
        Issue parentIssue = issueService.getIssueWithoutCommentAndComposite(parentIssueId);
        // 親課題にセット可能かチェック
        validateParentIssue(project.getId(), parentIssue);
        issue.setParentIssueId(parentIssueId);
      } else {
        // 親課題を外す
        issue.setParentIssueId(null);
      }
    }

    // A summary that is present but blank is rejected. When the key is absent, the current summary
    // is kept.
    if (map.containsKey("summary") && StringUtils.isBlank(map.get("summary").toString())) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.summary"));
    }

    if (map.containsKey("summary")) {
      issue.setSummary((String) map.get("summary"));
    }

    if (map.containsKey("description")) {
      issue.setDescription((String) map.get("description"));
    }

    // The start date is applied only while the project uses Gantt, and is otherwise ignored
    // without error. The due date below is applied regardless.
    if (map.containsKey("start_date") && Boolean.TRUE.equals(project.getUseGantt())) {
      Object obj = map.get("start_date");
      if (hasValue(obj)) {
        try {
          Date startDate = new SimpleDateFormat("yyyyMMdd").parse(map.get("start_date").toString());
          issue.setStartDate(startDate);
        } catch (ParseException e) {
          throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
        }
      } else {
        issue.setStartDate(null);
      }
    }

    if (map.containsKey("due_date")) {
      Object obj = map.get("due_date");
      if (hasValue(obj)) {
        try {
          Date due_date = new SimpleDateFormat("yyyyMMdd").parse(obj.toString());
          issue.setLimitDate(due_date);
        } catch (ParseException e) {
          throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
        }
      } else {
        issue.setLimitDate(null);
      }
    }

    // This check runs after both dates are applied, so it compares the merged values. Changing
    // only one date is still checked against the stored other one, and a start date kept from
    // before is compared even when the project no longer uses Gantt.
    Date startDate = issue.getStartDate();
    Date limitDate = issue.getLimitDate();
    if (startDate != null && limitDate != null && limitDate.before(startDate)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.startDateAndLimitDate"));
    }

    // Both hour fields are read only while the project uses burndown. An empty value clears the
    // stored hours.
    if (Boolean.TRUE.equals(project.getUseBurndown())) {
      if (map.containsKey("estimated_hours")) {
        Object obj = map.get("estimated_hours");
        if (hasValue(obj)) {
          String estimatedHoursString = obj.toString();
          // The pattern check comes before parsing, and the parsed value must lie in 0 to 999
          // inclusive. Every failure reports the same estimated_hours error.
          if (!PATTERN_ISSUE_HOURS.matcher(estimatedHoursString).matches()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
          }

          try {
            float estimatedHours = Float.parseFloat(estimatedHoursString);
            if (estimatedHours < 0.0F || estimatedHours > 999.0F) {
              throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
            }

            issue.setEstimatedHours(estimatedHours);
          } catch (NumberFormatException e) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
          }
        } else {
          issue.setEstimatedHours(null);
        }
      }
      if (map.containsKey("actual_hours")) {
        Object obj = map.get("actual_hours");
        if (hasValue(obj)) {
          String actualHoursString = obj.toString();
          if (!PATTERN_ISSUE_HOURS.matcher(actualHoursString).matches()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
          }

          try {
            float actualHours = Float.parseFloat(actualHoursString);
            if (actualHours < 0.0F || actualHours > 999.0F) {
              throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
            }

            issue.setActualHours(actualHours);
          } catch (NumberFormatException e) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
          }
        } else {
          issue.setActualHours(null);
        }
      }
    }

    // Types are fetched for the issue's own project, so ids or names from other projects never
    // match.
    List<IssueType> issueTypes = issueTypeService.getIssueTypes(issue.getProjectId());

    // An id or name that matches no type of this project leaves the current type unchanged, with
    // no error. The check below fails only when the issue ends up with no type at all.
    IssueType issueType;
    if (map.containsKey("issueTypeId")) {
      Integer issueTypeId = XmlRpcUtil.string2integer(map.get("issueTypeId").toString());
      for (Iterator<IssueType> it = issueTypes.iterator(); it.hasNext(); ) {
        issueType = it.next();
        if (issueType.getId().equals(issueTypeId)) {
          issue.setIssueTypeId(issueTypeId);

          break;
        }
      }
    } else if (map.containsKey("issueType")) {
      String issueTypeName = map.get("issueType").toString();
      if (map.containsKey("issueType")) {
        for (Iterator<IssueType> it = issueTypes.iterator(); it.hasNext(); ) {
          issueType = it.next();
          if (issueType.getName().equals(issueTypeName)) {
            issue.setIssueTypeId(issueType.getId());
            break;
          }
        }
      }
    }

    // 課題種別が未入力のときはエラー
    if (issue.getIssueTypeId() == null) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueType"));
    }

    // 優先度
    Priority priority;
    if (map.containsKey("priorityId")) {
      Integer priorityId = XmlRpcUtil.string2integer(map.get("priorityId").toString());

      List<Priority> priorities = Priority.availablePriorities();
      for (Iterator<Priority> it = priorities.iterator(); it.hasNext(); ) {
        priority = it.next();

        if (priority.getId().equals(priorityId)) {
          issue.setPriority(priorityId);
          break;
        }
      }
    } else if (map.containsKey("priority")) {
      String priorityName = emptyStringIfNull(map.get("priority"));

      List<Priority> priorities = Priority.availablePriorities();
      for (Iterator<Priority> it = priorities.iterator(); it.hasNext(); ) {
        priority = it.next();

        // Names are matched against the localized label, so the same request matches only in the
        // language of the current locale.
        if (priorityName.equals(priority.getLocalizedLabel())) {
          issue.setPriority(priority.getId());
          break;
        }
      }
    }

    // 優先度が未入力のときはエラー
    if (issue.getPriority() == null) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.priority"));
    }

    // An absent key keeps the current components. A present key with no value clears them, because
    // the list stays empty.
    List<Integer> componentIdList = new ArrayList<Integer>();
    if (map.containsKey("componentId")) {
      Object obj = map.get("componentId");
      if (hasValue(obj)) {
        Integer[] componentIds = new Integer[0];
        if (obj instanceof Object[]) {
          componentIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
        } else if (obj instanceof Object) {
          componentIds = new Integer[]{XmlRpcUtil.string2integer(obj.toString())};
        }

        // Each id is loaded and kept only if the user can read it and it belongs to the issue's
        // project. Other ids are dropped silently, so the result can be shorter than the request.
        for (Integer componentId : componentIds) {
          Component component = componentService.getComponent(componentId);

          if (authorizationService.canReadComponent(user, component) && component.getProjectId().equals(issue.getProjectId())) {
            componentIdList.add(component.getId());
          }
        }
      }
    } else if (map.containsKey("component")) {
      Object obj = map.get("component");
      if (hasValue(obj)) {
        String[] componentNames = new String[0];
        List<Component> components = componentService.getComponents(issue.getProjectId());

        if (obj instanceof Object[]) {
          componentNames = XmlRpcUtil.objectArray2stringArray((Object[]) obj);
        } else if (obj instanceof Object) {
          componentNames = new String[]{obj.toString()};
        }

        // A name that matches several readable components adds every one of them, and a name that
        // matches none is skipped.
        for (String componentName : componentNames) {
          for (Component component : components) {
            if (component.getName().equals(componentName) && authorizationService.canReadComponent(user, component)) {
              componentIdList.add(component.getId());
            }
          }
        }
      }
    } else {
      componentIdList = Arrays.asList(issue.getComponentIds());
    }

    issue.setComponentIds(componentIdList.toArray(new Integer[componentIdList.size()]));

    // Loaded once for the issue's project and used for name lookups of both affected versions and
    // milestones.
    List<Version> versions = versionService.getVersions(issue.getProjectId());

    List<Integer> affectedVersionIdList = new ArrayList<Integer>();
    if (map.containsKey("versionId")) {
      Object obj = map.get("versionId");
      if (hasValue(obj)) {
        Integer[] versionIds = new Integer[0];
        if (obj instanceof Object[]) {
          versionIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
        } else if (obj instanceof Object) {
          versionIds = new Integer[]{XmlRpcUtil.string2integer(obj.toString())};
        }

        for (Integer versionId : versionIds) {
          Version version = versionService.getVersion(versionId);

          if (authorizationService.canReadVersion(user, version) && version.getProjectId().equals(issue.getProjectId())) {
            affectedVersionIdList.add(version.getId());
          }
        }
      }
    } else if (map.containsKey("version")) {
      Object obj = map.get("version");
      if (hasValue(obj)) {
        String[] versionNames = new String[0];
        if (obj instanceof Object[]) {
          versionNames = XmlRpcUtil.objectArray2stringArray((Object[]) obj);
        } else if (obj instanceof Object) {
          versionNames = new String[]{obj.toString()};
        }

        for (String versionName : versionNames) {
          for (Version version : versions) {
            if (version.getName().equals(versionName) && authorizationService.canReadVersion(user, version)) {
              affectedVersionIdList.add(version.getId());
            }
          }
        }
      }
    } else {
      affectedVersionIdList = Arrays.asList(issue.getAffectedVersionIds());
    }

    issue.setAffectedVersionIds(affectedVersionIdList.toArray(new Integer[affectedVersionIdList.size()]));

    // Milestones are Version records stored as the issue's fixed versions. They follow the same
    // id, name and keep-current rules as affected versions.
    List<Integer> fixedVersionIdList = new ArrayList<Integer>();
    if (map.containsKey("milestoneId")) {
      Object obj = map.get("milestoneId");
      if (hasValue(obj)) {
        Integer[] milestoneIds = new Integer[0];
        if (obj instanceof Object[]) {
          milestoneIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
        } else if (obj instanceof Object) {
          milestoneIds = new Integer[]{XmlRpcUtil.string2integer(obj.toString())};
        }

        for (Integer id : milestoneIds) {
          Version milestone = versionService.getVersion(id);

          if (authorizationService.canReadVersion(user, milestone) && milestone.getProjectId().equals(issue.getProjectId())) {
            fixedVersionIdList.add(milestone.getId());
          }
        }
      }
    } else if (map.containsKey("milestone")) {
      Object obj = map.get("milestone");
      if (hasValue(obj)) {
        String[] milestoneNames = new String[0];
        if (obj instanceof Object[]) {
          milestoneNames = XmlRpcUtil.objectArray2stringArray((Object[]) obj);
        } else if (obj instanceof Object) {
          milestoneNames = new String[]{obj.toString()};
        }

        for (String milestoneName : milestoneNames) {
          for (Version milestone : versions) {
            if (milestone.getName().equals(milestoneName) && authorizationService.canReadVersion(user, milestone)) {
              fixedVersionIdList.add(milestone.getId());
            }
          }
        }
      }
    } else {
      fixedVersionIdList = Arrays.asList(issue.getFixedVersionIds());
    }

    issue.setFixedVersionIds(fixedVersionIdList.toArray(new Integer[fixedVersionIdList.size()]));

    if (map.containsKey("assignerId")) {
      Object obj = map.get("assignerId");
      if (hasValue(obj)) {
        Integer assignerId = XmlRpcUtil.string2integer(obj.toString());
        // 閲覧可能でプロジェクトに所属しているかチェック
        if (assignerId != null && authorizationService.canReadUser(user, assignerId) && projectService.belongToProject(issue.getProjectId(), assignerId)) {
          issue.setAssignerId(assignerId);
        }
      } else {
        issue.setAssignerId(null);
      }
    }

    // Any id that parses is stored. This method does not check it against a list of known
    // resolutions.
    if (map.containsKey("resolutionId")) {
      Object obj = map.get("resolutionId");
      if (hasValue(obj)) {
        Integer resolutionId = XmlRpcUtil.string2integer(obj.toString());
        if (resolutionId != null) {
          // A value that parses to null leaves the current resolution unchanged, while an empty
          // value clears it.
          issue.setResolutionId(resolutionId);
        }
      } else {
        issue.setResolutionId(null);
      }
    }

    return issue;
  }

  /**
   * Summary, description, base and branch must be non-blank. Repository, issue and assignee ids
   * are taken as given, and a new pull request always starts in the OPEN status.
   */
  private PullRequest prepareNewPullRequest(Map<String, Object> map) {
    Integer repositoryId = XmlRpcUtil.getEntryToInteger(map, "repositoryId");
    String summary = getEntryToString(map, "summary");
    String description = getEntryToString(map, "description");
    String base = getEntryToString(map, "base");
    String branch = getEntryToString(map, "branch");
    Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issueId");
    Integer assignerId = XmlRpcUtil.getEntryToInteger(map, "assignerId");

    if (StringUtils.isBlank(summary)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.summary"));
    }
    if (StringUtils.isBlank(description)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.description"));
    }
    if (StringUtils.isBlank(base)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.base"));
    }
    if (StringUtils.isBlank(branch)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.branch"));
    }
    PullRequest pullRequest = new PullRequest();
    pullRequest.setRepositoryId(repositoryId);
    pullRequest.setSummary(summary);
    pullRequest.setDescription(description);
    pullRequest.setBase(base);
    pullRequest.setBranch(branch);
    pullRequest.setStatusId(PullRequest.PullRequestStatus.OPEN.getId());
    pullRequest.setIssueId(issueId);
    pullRequest.setAssignerId(assignerId);

    return pullRequest;
  }

  /**
   * Only keys that are present are applied. Summary and description may not be made blank, while
   * ids and commit values are set as given, including null.
   */
  private PullRequest prepareUpdatePullRequest(PullRequest pullRequest, Map<String, Object> map) {

    // Shared by closedAt and mergedAt. Both must use this pattern, with a space between date and
    // time, or the call fails with a ParseException-based error.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    if (map.containsKey("summary")) {
      String summary = getEntryToString(map, "summary");
      if (StringUtils.isBlank(summary)) {
        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.summary"));
      }
      pullRequest.setSummary(summary);
    }
    if (map.containsKey("description")) {
      String description = getEntryToString(map, "description");
      if (StringUtils.isBlank(description)) {
        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.description"));
      }
      pullRequest.setDescription(description);
    }
    if (map.containsKey("statusId")) {
      Integer statusId = XmlRpcUtil.getEntryToInteger(map, "statusId");
      pullRequest.setStatusId(statusId);
    }
    if (map.containsKey("issueId")) {
      Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issueId");
      pullRequest.setIssueId(issueId);
    }
    if (map.containsKey("assignerId")) {
      Integer assignerId = XmlRpcUtil.getEntryToInteger(map, "assignerId");
      pullRequest.setAssignerId(assignerId);
    }
    if (map.containsKey("mergeCommit")) {
      String mergeCommit = getEntryToString(map, "mergeCommit");
      pullRequest.setMergeCommit(mergeCommit);
    }
    if (map.containsKey("baseCommit")) {
      String baseCommit = getEntryToString(map, "baseCommit");
      pullRequest.setBaseCommit(baseCommit);
    }
    if (map.containsKey("branchCommit")) {
      String branchCommit = getEntryToString(map, "branchCommit");
      pullRequest.setBranchCommit(branchCommit);
    }
    if (map.containsKey("closedAt")) {
      String closeAt = getEntryToString(map, "closedAt");
      try {
        pullRequest.setClosedAt(sdf.parse(closeAt));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.closedAt"), e);
      }
    }
    if (map.containsKey("mergedAt")) {
      String mergeAt = getEntryToString(map, "mergedAt");
      try {
        pullRequest.setMergedAt(sdf.parse(mergeAt));
      } catch (ParseException e) {
        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.mergedAt"), e);
      }
    }

    return pullRequest;
  }

  /**
   * True only if the id equals one of the configured statuses. A null id never matches, so it
   * returns false.
   */
  private boolean isStatusIdAvailable(Integer id) {
    List<Status> availableStatuses = statusService.getStatuses();

    for (Status status : availableStatuses) {
      if (status.getId().equals(id)) {
        return true;
      }
    }

    return false;
  }

  /**
   * {@link User} のインスタンスから Map を構築する。
   *
   * @param user     {@link User} のインスタンス
   * @param hash Map
   */
  final void user2map(User user, Map<String, Object> hash) {
    // A null user leaves the map untouched, so callers get no id or name keys.
    if (user == null) {
      return;
    }
    hash.put("id", user.getId());
    hash.put("name", emptyStringIfNull(user.getName()));
  }

  /**
   * The language comes from the described user's locale, but updated_on is shifted into the time
   * zone of the session user.
   */
  final void user2mapMore(User user, Map<String, Object> hash) {
    if (user == null) {
      return;
    }
    user2map(user, hash);
    LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
    hash.put("lang", LocaleUtil.createLocaleContext(getCurrentSpace(), user).getLangKey());
    hash.put("updated_on", new SimpleDateFormat("yyyyMMddHHmmss").format(locale.shiftTimeZone(user.getUpdated())));
  }

  /**
   * A null component gives an empty map rather than null.
   */
  final Map<String, Object> createComponentMap(Component component) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (component == null) {
      return map;
    }
    map.put("id", component.getId());
    map.put("name", component.getName());

    return map;
  }

  /**
   * {@link Version} のインスタンスから Map を構築する。
   *
   * @param version {@link Version} のインスタンス
   * @return Map
   */
  final Map<String, Object> createVersionMap(Version version) {
    Map<String, Object> map = new HashMap<>();
    if (version == null) {
      return map;
    }
    map.put("id", version.getId());
    map.put("name", version.getName());
    Date startDate = version.getStartDate();
    Date dueDate = version.getReferenceDate();
    // The date keys are left out when the dates are null rather than sent as null. due_date is
    // taken from the reference date.
    if (startDate != null || dueDate != null) {
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
      if (startDate != null) {
        map.put("start_date", dateFormat.format(startDate));
      }
      if (dueDate != null) {
        map.put("due_date", dateFormat.format(dueDate));
      }
    }
    map.put("archived", version.isArchived());

    return map;
  }

  /**
   * {@link IssueType} のインスタンスから Map を構築する。
   *
   * @param issueType {@link IssueType} のインスタンス
   * @return {@link Map}
   */
  final Map<String, Object> createIssueTypeMap(IssueType issueType) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (issueType == null) {
      return map;
    }
    map.put("id", issueType.getId());
    map.put("name", issueType.getName());
    map.put("color", issueType.getColor());

    return map;
  }

  /**
   * {@link StatusCountDto} のインスタンスから Map を構築する。
   *
   * @param scd {@link StatusCountDto} のインスタンス
   * @return {@link Map}
   */
  final Map<String, Object> createStatusCountMap(StatusCountDto scd) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (scd == null) {
      return map;
    }
    map.put("id", scd.getId());
    map.put("name", scd.getLocalizedLabel());
    map.put("count", scd.getCount());

    return map;
  }
}
