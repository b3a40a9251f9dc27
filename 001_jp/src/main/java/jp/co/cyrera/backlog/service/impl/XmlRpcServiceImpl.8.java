package jp.co.cyrera.backlog.service.impl;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.OperationInfo;
import jp.co.cyrera.backlog.util.OperationInfoThreadLocal;
import org.apache.commons.lang.StringUtils;

/**
 * xmlrpcサービス
 *
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {
    private AuthorizationService authorizationService;
    private ProjectService projectService;
    private ComponentService componentService;
    private VersionService versionService;
    private IssueService issueService;
    private IssueTypeService issueTypeService;

    /**
     * Each call builds its own SimpleDateFormat because that class keeps mutable state and cannot
     * be shared across threads. Timestamps become 14-digit yyyyMMddHHmmss strings after being
     * moved into the login user's time zone.
     */
    final void comment2map(Comment comment, Map<String, Object> hash) {
        // UTCの DateをLoginUserの DateTimeに変換するための LocaleContext
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        hash.put("id", comment.getId());
        hash.put("content", comment.getContent());
        if (comment.getCreated() != null) {
            hash.put("created_on", df.format(locale.shiftTimeZone(comment.getCreated())));
        }
        if (comment.getUpdated() != null) {
            hash.put("updated_on", df.format(locale.shiftTimeZone(comment.getUpdated())));
        }
        // The author entry is added only when the user has an id, so a comment with a bare or
        // missing user has no created_user key at all.
        if (comment.getCreatedUser() != null && comment.getCreatedUser().getId() != null) {
            Map<String, Object> authorHash = new HashMap<String, Object>();
            user2map(comment.getCreatedUser(), authorHash);
            hash.put("created_user", authorHash);
        }
    }

    final void wiki2map(Page wiki, final boolean isMailNotify, Map<String, Object> hash) {
        hash.put("projectId", wiki.getProjectId());
        hash.put("id", wiki.getId());
        hash.put("name", wiki.getName());
        hash.put("content", wiki.getContent());
        hash.put("mailNotify", isMailNotify);
    }

    final HashMap<String, Object> sharedFile2Map(SharedFile sharedFile) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", sharedFile.getId());
        map.put("name", sharedFile.getName());
        return map;
    }

    final Map<String, Object> pageAttachment2Map(PageAttachment attachment) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", attachment.getId());
        map.put("name", attachment.getName());
        return map;
    }

    final Map<String, Object> attachment2Map(Attachment attachment) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", attachment.getId());
        map.put("name", attachment.getName());
        return map;
    }

    /**
     * Optional fields are left out of the map when null rather than stored as null. created and
     * updated are formatted with no null check, so both must be set.
     */
    private Map<String, Object> pullRequest2map(PullRequest pr) {
        // UTCの DateをLoginUserの DateTimeに変換するための LocaleContext
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", pr.getId());
        map.put("project_id", pr.getProjectId());
        map.put("repository_id", pr.getRepositoryId());
        map.put("number", pr.getNumber());
        map.put("summary", pr.getSummary());
        map.put("description", pr.getDescription());
        map.put("base", pr.getBase());
        map.put("branch", pr.getBranch());
        map.put("status_id", pr.getStatusId());
        if (pr.getAssignerId() != null) {
            map.put("assigner_id", pr.getAssignerId());
        }
        if (pr.getIssueId() != null) {
            map.put("issue_id", pr.getIssueId());
        }
        if (pr.getMergeCommit() != null) {
            map.put("merge_commit", pr.getMergeCommit());
        }
        if (pr.getBaseCommit() != null) {
            map.put("base_commit", pr.getBaseCommit());
        }
        if (pr.getBranchCommit() != null) {
            map.put("branch_commit", pr.getBranchCommit());
        }
        if (pr.getCreatedUserId() != null) {
            map.put("created_user_id", pr.getCreatedUserId());
        }
        if (pr.getUpdatedUserId() != null) {
            map.put("updated_user_id", pr.getUpdatedUserId());
        }
        if (pr.getClosedAt() != null) {
            // The keys close_at and merge_at are part of the returned shape, and clients look them
            // up by these exact spellings.
            map.put("close_at", df.format(locale.shiftTimeZone(pr.getClosedAt())));
        }
        if (pr.getMergedAt() != null) {
            map.put("merge_at", df.format(locale.shiftTimeZone(pr.getMergedAt())));
        }
        map.put("created_on", df.format(locale.shiftTimeZone(pr.getCreated())));
        map.put("updated_on", df.format(locale.shiftTimeZone(pr.getUpdated())));
        return map;
    }

    final Map<String, Object> pullRequestttachment2Map(PullRequestAttachment attachment) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", attachment.getId());
        map.put("name", attachment.getName());
        return map;
    }

    /**
     * Fills the thread-local OperationInfo from the request. User ids that fail the checks in
     * getOperationUserId end up as null rather than raising an error.
     */
    private void setOperationInfoThreadLocal(Map<String, Object> userHash, Integer projectId) {
        OperationInfo operationInfo = OperationInfoThreadLocal.getOperationInfo();

        Integer createdUserId = getOperationUserId(userHash, "created_user_id", projectId);
        operationInfo.setCreatedUserId(createdUserId);
        Integer updatedUserId = getOperationUserId(userHash, "updated_user_id", projectId);
        operationInfo.setUpdatedUserId(updatedUserId);

        // When created is given, created_timezone must be present too, or toString() on its null
        // value throws. TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad zone
        // name is not reported.
        if (userHash.containsKey("created")) {
            try {
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                df.setTimeZone(TimeZone.getTimeZone(userHash.get("created_timezone").toString()));
                operationInfo.setCreated(df.parse(userHash.get("created").toString()));
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.created"));
            }
        }
    }

    /**
     * Returns null in three cases: the key is absent, the caller cannot read that user, or the
     * user is not a member of the project. The caller cannot tell these cases apart.
     */
    private Integer getOperationUserId(Map<String, Object> userHash, String key, Integer projectId) {
        User user = getUserSession().getUser();
        Integer userId = XmlRpcUtil.getEntryToInteger(userHash, key);
        if (userId == null) {
            return null;
        }
        if (!authorizationService.canReadUser(user, userId)) {
            return null;
        }
        if (!projectService.belongToProject(projectId, userId)) {
            return null;
        }
        return userId;
    }

    /**
     * Builds an unsaved Issue from XML-RPC parameters. Missing projectId or summary throws
     * XmlRpcRuntimeException. Most other fields are optional, and unknown values are dropped or
     * replaced by defaults instead of failing. Feature flags are read from the project argument,
     * not from the projectId value.
     */
    final Issue prepareNewIssue(Map<String, Object> issueHash, Project project) {
        User user = getUserSession().getUser();
        Issue issue = new Issue();
        if (issueHash.containsKey("projectId") && !StringUtils.isBlank(issueHash.get("projectId").toString())) {
            Integer projectId = XmlRpcUtil.string2integer(issueHash.get("projectId").toString());
            // A parent issue is used only when the project allows parent/child issues.
            // validateParentIssue runs before the id is stored, so an invalid parent aborts the
            // whole request.
            issue.setProjectId(projectId);
            // 親課題
            if (project.getUseParentChildIssue() && issueHash.containsKey("parent_issue_id")
                && XmlRpcUtil.string2integer(issueHash.get("parent_issue_id").toString()) != null) {
                Integer parentIssueId = XmlRpcUtil.string2integer(issueHash.get("parent_issue_id").toString());
                Issue parentIssue = issueService.getIssueWithoutCommentAndComposite(parentIssueId);
                validateParentIssue(projectId, parentIssue);
                issue.setParentIssueId(parentIssueId);
            }
        } else {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
        }
        if (issueHash.containsKey("summary") && !StringUtils.isBlank(issueHash.get("summary").toString())) {
            issue.setSummary((String)issueHash.get("summary"));
        } else {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.summary"));
        }
        if (issueHash.containsKey("description")) {
            issue.setDescription((String)issueHash.get("description"));
        }

        // start_date is ignored unless the project uses Gantt charts. due_date below is always
        // accepted.
        if (issueHash.containsKey("start_date") && Boolean.TRUE.equals(project.getUseGantt())) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Date startDate = df.parse(issueHash.get("start_date").toString());
                issue.setStartDate(startDate);
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
            }
        }

        if (issueHash.containsKey("due_date")) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Date due_date = df.parse(issueHash.get("due_date").toString());
                issue.setLimitDate(due_date);
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
            }
        }
        // check due_date later than start_date
        Date startDate = issue.getStartDate();
        Date limitDate = issue.getLimitDate();
        // before() is strict, so a due date equal to the start date passes. The check runs only
        // when both dates are set.
        if (startDate != null && limitDate != null && limitDate.before(startDate)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.startDateAndLimitDate"));
        }
        // Estimated/Actual hours is available only when burndown is enabled.
        if (Boolean.TRUE.equals(project.getUseBurndown())) {
            if (issueHash.containsKey("estimated_hours")) {
                String estimatedHoursString = issueHash.get("estimated_hours").toString();
                // The string must match PATTERN_ISSUE_HOURS and also parse to a value from 0 to
                // 999, inclusive at both ends. A value of 999.5 matches a simple decimal pattern
                // but is still rejected here.
                if (!PATTERN_ISSUE_HOURS.matcher(estimatedHoursString).matches()) {
                    throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
                } else {
                    try {
                        float estimatedHours = Float.parseFloat(estimatedHoursString);
                        if (estimatedHours < 0.0F || estimatedHours > 999.0F) {
                            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
                        }
                        issue.setEstimatedHours(estimatedHours);
                    } catch (NumberFormatException e) {
                        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.estimated_hours"));
                    }
                }
            }
            if (issueHash.containsKey("actual_hours")) {
                String actualHoursString = issueHash.get("actual_hours").toString();
                if (!PATTERN_ISSUE_HOURS.matcher(actualHoursString).matches()) {
                    throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
                } else {
                    try {
                        float actualHours = Float.parseFloat(actualHoursString);
                        if (actualHours < 0.0F || actualHours > 999.0F) {
                            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
                        }
                        issue.setActualHours(actualHours);
                    } catch (NumberFormatException e) {
                        throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.actual_hours"));
                    }
                }
            }
        }

        List<IssueType> issueTypes = issueTypeService.getIssueTypes(issue.getProjectId());

        // issueTypeId takes precedence over the issueType name. An id or name that is not in this
        // project is ignored silently and falls through to the default below.
        if (issueHash.containsKey("issueTypeId")) {
            Integer issueTypeId = XmlRpcUtil.string2integer(issueHash.get("issueTypeId").toString());
            findIssueType: for (IssueType issueType : issueTypes) {
                if (issueType.getId().equals(issueTypeId)) {
                    issue.setIssueTypeId(issueTypeId);
                    break findIssueType;
                }
            }
        } else if (issueHash.containsKey("issueType")) {
            String issueTypeName = issueHash.get("issueType").toString();
            if (issueHash.containsKey("issueType")) {
                findIssueType: for (IssueType issueType : issueTypes) {
                    if (issueType.getName().equals(issueTypeName)) {
                        issue.setIssueTypeId(issueType.getId());
                        break findIssueType;
                    }
                }
            }
        }

        // This relies on the project having at least one issue type. With an empty list, get(0)
        // throws IndexOutOfBoundsException.
        if (issue.getIssueTypeId() == null) { // デフォルトをセット（一番上の種別＝初期値）
            issue.setIssueTypeId(issueTypes.get(0).getId());
        }

        // priorityId takes precedence over the priority name. An id that matches no available
        // priority falls back to PRIORITY_3.
        if (issueHash.containsKey("priorityId")) {
            Integer priorityId = XmlRpcUtil.string2integer(issueHash.get("priorityId").toString());
            List<Priority> priorities = Priority.availablePriorities();
            findPriority: for (Priority priority : priorities) {
                if (priority.getId().equals(priorityId)) {
                    issue.setPriority(priorityId);
                    break findPriority;
                }
            }
        } else if (issueHash.containsKey("priority")) {
            String priorityName = emptyStringIfNull((issueHash.get("priority")));
            List<Priority> priorities = Priority.availablePriorities();
            findPriority: for (Priority priority : priorities) {
                // Names are compared with the localized label, so the same priority name works
                // only in the caller's language.
                if (priorityName.equals(priority.getLocalizedLabel())) {
                    issue.setPriority(priority.getId());
                    break findPriority;
                }
            }
        }

        if (issue.getPriority() == null) {
            issue.setPriority(Priority.PRIORITY_3.getId());  // デフォルト
        }

        List<Integer> componentIdList = new ArrayList<Integer>();
        if (issueHash.containsKey("componentId")) {
            Object componentIdObj = issueHash.get("componentId");
            Integer[] componentIds = new Integer[0];
            // A single value and an array are both accepted. Duplicate ids are kept as given.
            if (componentIdObj instanceof Object[]) {
                componentIds = XmlRpcUtil.objectArray2integerArray((Object[])componentIdObj);
            } else if (componentIdObj instanceof Object) {
                componentIds = new Integer[] { XmlRpcUtil.string2integer(componentIdObj.toString()) };
            }
            for (Integer componentId : componentIds) {
                Component component = componentService.getComponent(componentId);
                if (authorizationService.canReadComponent(user, component)) {
                    // Lookup by id can return a component from another project, so the project is
                    // checked here. Lookup by name below searches only this project's components,
                    // so it needs no such check.
                    if (component.getProjectId().equals(issue.getProjectId())) {
                        componentIdList.add(component.getId());
                    }
                }
            }
        } else if (issueHash.containsKey("component")) {
            Object componentNameObj = issueHash.get("component");
            String[] componentNames = new String[0];
            List<Component> components = componentService.getComponents(issue.getProjectId());
            if (componentNameObj instanceof Object[]) {
                componentNames = XmlRpcUtil.objectArray2stringArray((Object[])componentNameObj);
            } else if (componentNameObj instanceof Object) {
                componentNames = new String[] { componentNameObj.toString() };
            }
            for (String componentName : componentNames) {
                // Every component with a matching name is added, so two components sharing a name
                // both end up on the issue.
                for (Component component : components) {
                    if (component.getName().equals(componentName)) {
                        if (authorizationService.canReadComponent(user, component)) {
                            componentIdList.add(component.getId());
                        }
                    }
                }
            }
        }
        issue.setComponentIds(componentIdList.toArray(new Integer[componentIdList.size()]));
        // This list is loaded once and used for name lookups of both affected versions and
        // milestones.
        List<Version> versions = versionService.getVersions(issue.getProjectId());
        List<Integer> affectedVersionIdList = new ArrayList<Integer>();
        if (issueHash.containsKey("versionId")) {
            Object versionIdObj = issueHash.get("versionId");
            Integer[] versionIds = new Integer[0];
            if (versionIdObj instanceof Object[]) {
                versionIds = XmlRpcUtil.objectArray2integerArray((Object[])versionIdObj);
            } else if (versionIdObj instanceof Object) {
                versionIds = new Integer[] { XmlRpcUtil.string2integer(versionIdObj.toString()) };
            }
            for (Integer versionId : versionIds) {
                Version version = versionService.getVersion(versionId);
                if (authorizationService.canReadVersion(user, version)) {
                    // As with components, a version fetched by id must belong to the issue's
                    // project to be kept.
                    if (version.getProjectId().equals(issue.getProjectId())) {
                        affectedVersionIdList.add(version.getId());
                    }
                }
            }
        } else if (issueHash.containsKey("version")) {
            Object versionNameObj = issueHash.get("version");
            String[] versionNames = new String[0];
            if (versionNameObj instanceof Object[]) {
                versionNames = XmlRpcUtil.objectArray2stringArray((Object[])versionNameObj);
            } else if (versionNameObj instanceof Object) {
                versionNames = new String[] { versionNameObj.toString() };
            }
            for (String versionName : versionNames) {
                for (Version version : versions) {
                    if (version.getName().equals(versionName)) {
                        if (authorizationService.canReadVersion(user, version)) {
                            affectedVersionIdList.add(version.getId());
                        }
                    }
                }
            }
        }
        issue.setAffectedVersionIds(affectedVersionIdList.toArray(new Integer[affectedVersionIdList.size()]));
        List<Integer> fixedVersionIdList = new ArrayList<Integer>();
        if (issueHash.containsKey("milestoneId")) {
            Object milestoneIdObj = issueHash.get("milestoneId");
            Integer[] milestoneIds = new Integer[0];
            if (milestoneIdObj instanceof Object[]) {
                milestoneIds = XmlRpcUtil.objectArray2integerArray((Object[])milestoneIdObj);
            } else if (milestoneIdObj instanceof Object) {
                milestoneIds = new Integer[] { XmlRpcUtil.string2integer(milestoneIdObj.toString()) };
            }
            for (Integer milestoneId : milestoneIds) {
                // Milestones are Version entities too and pass the same read-permission and
                // project checks as affected versions.
                Version milestone = versionService.getVersion(milestoneId);
                if (authorizationService.canReadVersion(user, milestone)) {
                    if (milestone.getProjectId().equals(issue.getProjectId())) {
                        fixedVersionIdList.add(milestone.getId());
                    }
                }
            }
        } else if (issueHash.containsKey("milestone")) {
            Object milestoneNameObj = issueHash.get("milestone");
            String[] milestoneNames = new String[0];
            if (milestoneNameObj instanceof Object[]) {
                milestoneNames = XmlRpcUtil.objectArray2stringArray((Object[])milestoneNameObj);
            } else if (milestoneNameObj instanceof Object) {
                milestoneNames = new String[] { milestoneNameObj.toString() };
            }
            for (String milestoneName : milestoneNames) {
                for (Version milestone : versions) {
                    if (milestone.getName().equals(milestoneName)) {
                        if (authorizationService.canReadVersion(user, milestone)) {
                            fixedVersionIdList.add(milestone.getId());
                        }
                    }
                }
            }
        }
        issue.setFixedVersionIds(fixedVersionIdList.toArray(new Integer[fixedVersionIdList.size()]));
        if (issueHash.containsKey("assignerId")) {
            Object assignerIdObj = issueHash.get("assignerId");
            // An explicit null clears the assignee. An id that cannot be read or is not a project
            // member is ignored without an error, which leaves the issue unassigned.
            if (assignerIdObj != null) {
                Integer assignerId = XmlRpcUtil.string2integer(assignerIdObj.toString());
                if (assignerId != null) {
                    if (authorizationService.canReadUser(user, assignerId)) {
                        if (projectService.belongToProject(issue.getProjectId(), assignerId)) {
                            issue.setAssignerId(assignerId);
                        }
                    }
                }
            } else {
                issue.setAssignerId(null);
            }
        }

        return issue;
    }
}
