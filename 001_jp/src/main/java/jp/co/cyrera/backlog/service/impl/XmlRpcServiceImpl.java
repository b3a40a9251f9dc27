package jp.co.cyrera.backlog.service.impl;

import java.awt.Point;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.StatusCountDto;
import jp.co.cyrera.backlog.dto.timeline.IssueTimeLine;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.service.SpaceResourceLocatorService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.TemporaryAttachmentService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.XmlRpcRuntimeException;
import jp.co.cyrera.backlog.service.XmlRpcService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.service.burndown.BurndownService;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcConstants;
import jp.co.cyrera.backlog.support.S3DownloadSupport;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.XmlUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * XML-RPC facade over the domain services. Results are built only from maps, arrays and scalars so
 * they serialize as XML-RPC structs and arrays. Lookups by numeric id answer a null or unreadable
 * id with an empty result, while lookups by key or user id throw XmlRpcRuntimeException.
 */
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

    public static final int FINDISSUE_RESULT_HARD_LIMIT = 100;

    public static final int GET_CHILD_ISSUES_LIMIT = 100;

    /**
     * Passed to burndownService as the chart size for the current milestone in project summaries.
     */
    public static final Point DEFAULT_BURNDOWN_CHART_SIZE = new Point(450, 220);

    private AuthorizationService authorizationService;

    private ProjectService projectService;

    private ComponentService componentService;

    private VersionService versionService;

    private MilestoneService milestoneService;

    private BurndownService burndownService;

    private IssueService issueService;

    private IssueTypeService issueTypeService;

    private StatusService statusService;

    private WorkFlowService workFlowService;

    private CommentService commentService;

    private UserService userService;

    private SpaceResourceLocatorService spaceResourceLocatorService;

    private AttributeService attributeService;

    private PageService pageService;

    private WikiService wikiService;

    private PageAttachmentService pageAttachmentService;

    private SharedFileService sharedFileService;

    private TemporaryAttachmentService temporaryAttachmentService;

    private NotifyResourceService notifyResourceService;

    private AttachmentService attachmentService;

    private GitService gitService;

    private PullRequestAttachmentService pullRequestAttachmentService;

    private PullRequestAttachmentStorage pullRequestAttachmentStorage;
    
    private S3DownloadSupport s3DownloadSupport;

    private boolean useS3Icon;


    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setComponentService(ComponentService componentService) {
        this.componentService = componentService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setMilestoneService(MilestoneService milestoneService) {
        this.milestoneService = milestoneService;
    }

    public void setBurndownService(BurndownService burndownService) {
        this.burndownService = burndownService;
    }

    public void setIssueService(final IssueService issueService) {
        this.issueService = issueService;
    }

    public void setIssueTypeService(IssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    public void setWorkFlowService(WorkFlowService workFlowService) {
        this.workFlowService = workFlowService;
    }

    public void setCommentService(final CommentService commentSercie) {
        this.commentService = commentSercie;
    }

    public void setUserService(final UserService userService) {
        this.userService = userService;
    }

    public void setSpaceResourceLocatorService(final SpaceResourceLocatorService spaceResourceLocatorService) {
        this.spaceResourceLocatorService = spaceResourceLocatorService;
    }

    public void setAttributeService(final AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    public void setPageAttachmentService(PageAttachmentService pageAttachmentService) {
        this.pageAttachmentService = pageAttachmentService;
    }

    public void setSharedFileService(SharedFileService sharedFileService) {
        this.sharedFileService = sharedFileService;
    }

    public void setTemporaryAttachmentService(TemporaryAttachmentService temporaryAttachmentService) {
        this.temporaryAttachmentService = temporaryAttachmentService;
    }

    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    public void setAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
        this.pullRequestAttachmentService = pullRequestAttachmentService;
    }

    public void setPullRequestAttachmentStorage(PullRequestAttachmentStorage pullRequestAttachmentStorage) {
        this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
    }

    public void setS3DownloadSupport(S3DownloadSupport s3DownloadSupport) {
        this.s3DownloadSupport = s3DownloadSupport;
    }

    public void setUseS3Icon(boolean useS3Icon) {
        this.useS3Icon = useS3Icon;
    }

    @Override
    public Object[] getTimeline() {

        final Space space = getCurrentSpace();
        final User user = getUserSession().getUser();

        // Without a session user or a current space, an empty array is returned instead of an
        // error.
        if (user == null || space == null) {
            return new Object[0];
        }

        // Only the 50 most recent timeline entries related to the session user are returned.
        final List<IssueTimeLine> timeline = issueService.getIssueTimelineByRelatedUserId(user.getId(), 50);

        final List<Map<String, Object>> list = new ArrayList<>(timeline.size());

        // A new SimpleDateFormat is made on each call because the class is not thread-safe. It
        // gives 14 digits with no separators, in the JVM's default time zone.
        final DateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        for (IssueTimeLine itl : timeline) {
            final Map<String, Object> e = new HashMap<>();
            e.put("type", itl.getType().toMap());
            e.put("content", itl.getContent());
            e.put("updated_on", tsFormat.format(itl.getUpdatedOn()));

            final Map<String, Object> userMap = new HashMap<>(2);
            userMap.put("id", itl.getUser().getId());
            userMap.put("name", itl.getUser().getName());
            e.put("user", userMap);

            final Map<String, Object> issueMap = new HashMap<>(5);
            issueMap.put("id", itl.getIssue().getId());
            issueMap.put("key", itl.getIssue().getKey());
            final Integer parentIssueId = itl.getIssue().getParentIssueId();
            // The key is left out rather than set to null, since plain XML-RPC has no null value.
            if (parentIssueId != null) {
                issueMap.put("parent_issue_id", parentIssueId);
            }
            // Illegal XML characters are escaped before chopping, so the 300 limit applies to the
            // escaped text.
            issueMap.put("summary", ConvertUtil.chopByLength(
                    XmlUtil.escapeIllegalCharacter(itl.getIssue().getSummary()), 300));
            issueMap.put("description", ConvertUtil.chopByLength(
                    XmlUtil.escapeIllegalCharacter(itl.getIssue().getDescription()), 300));
            final Map<String, Object> priorityMap = new HashMap<>();
            priorityMap.put("id", itl.getIssue().getPriority());
            priorityMap.put("name", itl.getIssue().getPriorityLocalizedLabel());
            issueMap.put("priority", priorityMap);
            e.put("issue", issueMap);

            list.add(e);
        }
        return list.toArray();
    }

    @Override
    public Object[] getProjects() {

        final Space space = getCurrentSpace();
        final User user = getUserSession().getUser();

        if (user == null || space == null) {
            return new Object[0];
        }

        final List<Project> projects = projectService.findByUserId(user.getId());
        final List<Object> objs = new ArrayList<>(projects.size());
        for (Project project : projects) {
            Map<String, Object> hash = new HashMap<>();
            project2map(project, hash);
            objs.add(hash);
        }

        return objs.toArray();
    }

    @Override
    public Map<String, Object> getProject(final Integer projectId) {
        if (projectId == null) {
            return Collections.emptyMap();
        }
        // The access check runs before the load, so an unreadable project is never fetched.
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return Collections.emptyMap();
        }
        Project project = projectService.getProject(projectId);
        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            project2map(project, hash);
        }
        // A missing project yields an empty HashMap and an unreadable one yields the immutable
        // Collections.emptyMap(), so callers see the same empty answer for both and must not
        // modify the result.
        return hash;
    }

    @Override
    public Map<String, Object> getProject(final String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            throw new XmlRpcRuntimeException("err.xmlrpc.required.projectKey");
        }
        // Blank and malformed keys are rejected with distinct message keys before any lookup is
        // made.
        if (!PATTERN_PROJECT_KEY.matcher(projectKey).matches()) {
            throw new XmlRpcRuntimeException("err.xmlrpc.invalid.projectKey");
        }

        Project project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            // The key must be resolved before access can be checked, because the check takes the
            // project id. A project that exists but can't be read looks the same as one that
            // doesn't exist.
            if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
                return Collections.emptyMap();
            }
            project2map(project, hash);
        }
        return hash;
    }

    @Override
    public Map<String, Object> getProjectSummary(final Integer projectId) {
        // Null or unreadable ids give an immutable empty map. A project id that resolves to
        // nothing gives an empty HashMap through createProjectSummaryMap.
        if (projectId == null) {
            return Collections.emptyMap();
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return Collections.emptyMap();
        }
        Project project = projectService.getProject(projectId);
        return createProjectSummaryMap(project);
    }

    @Override
    public Object[] getProjectSummaries() {

        final Space space = getCurrentSpace();
        final User user = getUserSession().getUser();

        if (user == null || space == null) {
            return new Object[0];
        }

        final List<Project> projects = projectService.findByUserId(user.getId());
        final List<Object> objs = new ArrayList<>(projects.size());
        for (Project project : projects) {
            // Archived projects are skipped in the list, but getProjectSummary(Integer) still
            // returns a summary for an archived project.
            if (project.isArchived()) {
                continue;
            }
            Map<String, Object> pHash = createProjectSummaryMap(project);
            objs.add(pHash);
        }

        return objs.toArray();
    }

    /**
     * Builds the summary struct: project fields, issue counts per status, every non-archived
     * milestone with its own status counts, and the current milestone. A null project yields an
     * empty map.
     */
    private Map<String, Object> createProjectSummaryMap(Project project) {

        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            project2mapWithoutArchived(project, hash);
            Integer projectId = project.getId();
            {
                List<Map<String, Object>> statuses = new ArrayList<>();
                List<StatusCountDto> scds = projectService.getIssueStatusCount(projectId);
                for (StatusCountDto scd : scds) {
                    statuses.add(createStatusCountMap(scd));
                }
                // Status counts are sent as an array, while "milestones" below is put in as a
                // List.
                hash.put("statuses", statuses.toArray());
            }

            {
                List<Map<String, Object>> milestones = new ArrayList<>();
                // This runs one status-count query per non-archived milestone, so the cost grows
                // with the milestone count.
                List<Version> ms = milestoneService.getMilestones(projectId);
                for (Version m : ms) {
                    if (m.isArchived()) {
                        continue;
                    }
                    Map<String, Object> mHash = new HashMap<>();
                    mHash.put("id", m.getId());
                    mHash.put("name", m.getName());
                    mHash.put("due_date", formatVersionReferenceDate(m));
                    {
                        List<Map<String, Object>> milestoneStatuses = new ArrayList<>();
                        List<StatusCountDto> scds = projectService.getIssueStatusCountByFixedVersion(
                                projectId, m.getId());
                        for (StatusCountDto scd : scds) {
                            milestoneStatuses.add(createStatusCountMap(scd));
                        }
                        mHash.put("statuses", milestoneStatuses.toArray());
                    }
                    milestones.add(mHash);
                }
                hash.put("milestones", milestones);
            }

            // "current_milestone" is left out entirely when there is none.
            Version currentMilestone = milestoneService.getCurrentMilestone(projectId);
            if (currentMilestone != null) {
                Map<String, Object> cmHash = new HashMap<>();
                cmHash.put("id", currentMilestone.getId());
                cmHash.put("name", currentMilestone.getName());
                cmHash.put("due_date", formatVersionReferenceDate(currentMilestone));

                // the chart is only added when the licence and the project allow burndown and the milestone has dates
                if (getCurrentSpace().getLicence().isBurndown() && project.getUseBurndown()
                        && currentMilestone.getStartDate() != null && currentMilestone.getReferenceDate() != null) {
                    // The chart is rendered for the current locale's language at the default 450
                    // by 220 size, and only its image data is stored.
                    cmHash.put("burndown_chart", burndownService.getImageData(projectId,
                                                                              currentMilestone.getId(),
                                                                              DEFAULT_BURNDOWN_CHART_SIZE,
                                                                              LocaleUtil.getCurrentLocaleContext().getLangKey(),
                                                                              false).getImageData());
                }
                hash.put("current_milestone", cmHash);
            }
        }
        return hash;
    }

    @Override
    public Object[] getComponents(final Integer projectId) {
        // Null and unreadable project ids both give the shared empty array instead of an error.
        // The same rule holds in getIssueTypes, getVersions and getUsers.
        if (projectId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        List<Component> components = componentService.getComponents(projectId);
        List<Object> objs = new ArrayList<>(components.size());
        for (Component component : components) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", component.getId());
            map.put("name", component.getName());
            objs.add(map);
        }
        return objs.toArray();
    }

    @Override
    public Object[] getIssueTypes(final Integer projectId) {
        if (projectId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        List<IssueType> issueTypes = issueTypeService.getIssueTypes(projectId);
        List<Object> objs = new ArrayList<>(issueTypes.size());
        for (IssueType issueType : issueTypes) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", issueType.getId());
            map.put("name", issueType.getName());
            map.put("color", issueType.getColor());
            objs.add(map);
        }
        return objs.toArray();
    }

    @Override
    public Object[] getVersions(final Integer projectId) {
        if (projectId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        List<Version> versions = versionService.getVersions(projectId);
        List<Object> objs = new ArrayList<>(versions.size());
        for (Version version : versions) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", version.getId());
            map.put("name", version.getName());
            // The date is formatted by formatVersionReferenceDate, the same helper used for
            // milestone due dates.
            map.put("date", formatVersionReferenceDate(version));
            objs.add(map);
        }
        return objs.toArray();
    }

    @Override
    public Object[] getUsers(final Integer projectId) {
        if (projectId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        List<ProjectUserDto> users = projectService.findProjectUser(projectId);
        List<Object> objs = new ArrayList<>();
        for (ProjectUserDto dto: users) {
            Map<String, Object> map = new HashMap<>();
            user2map(dto, map);
            objs.add(map);
        }
        return objs.toArray();
    }

    @Override
    public Map<String, Object> getUser(final Integer id) {
        if (id == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        // Denial reuses the "user not found" message, so a caller cannot tell a forbidden id from
        // a missing one.
        if (!authorizationService.canReadUser(getUserSession().getUser(), id)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        final User user = userService.getUser(id);
        // Users that exist but are not available are reported as not found, the same as missing
        // ones.
        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        Map<String, Object> map = new HashMap<>();
        user2mapMore(user, map);
        return map;
    }

    @Override
    public Map<String, Object> getUser(final String userId) {
        if (userId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        final User user = userService.getUser(getCurrentSpace(), userId);
        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        } else if (!authorizationService.canReadUser(getUserSession().getUser(), user.getId())) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        Map<String, Object> map = new HashMap<>();
        user2mapMore(user, map);
        return map;
    }

    @Override
    public Map<String, Object> getUserIcon(final Integer userId) {
        if (userId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        if (!authorizationService.canReadUser(getUserSession().getUser(), userId)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        final User user = userService.getUser(userId);
        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        return getUserIcon(user);
    }

    @Override
    public Map<String, Object> getUserIcon(final String userId) {
        if (userId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        // The access check is given the string user id directly, so it happens before the user is
        // loaded.
        if (!authorizationService.canReadUser(getUserSession().getUser(), userId)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        final User user = userService.getUser(getCurrentSpace(), userId);

        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        return getUserIcon(user);
    }

    @Override
    public Map<String, Object> getIssue(final Integer issueId) {
        if (issueId == null) {
            return Collections.emptyMap();
        }
        if (!authorizationService.canReadIssue(getUserSession().getUser(), issueId)) {
            return Collections.emptyMap();
        }
        Issue issue = issueService.getIssueWithoutComment(issueId);
        Map<String, Object> hash = new HashMap<>();
        if (issue != null) {
            issue2map(issue, hash);
        }
        return hash;
    }

    @Override
    public Map<String, Object> getIssue(final String issueKey) {
        if (StringUtils.isBlank(issueKey)) {
            throw new XmlRpcRuntimeException("err.xmlrpc.required.issueKey");
        }
        if (!PATTERN_ISSUE_KEY.matcher(issueKey).matches()) {
            throw new XmlRpcRuntimeException("err.xmlrpc.invalid.issueKey");
        }

        final Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);

        // A missing issue and an unreadable issue both return an empty map, so callers cannot tell
        // them apart.
        if (issue == null || !authorizationService.canReadIssue(getUserSession().getUser(), issue.getId())) {
            return Collections.emptyMap();
        }

        Map<String, Object> hash = new HashMap<>();
        if (issue != null) {
            issue2map(issue, hash);
        }
        return hash;
    }

    @Override
    public Object[] getComments(Integer issueId) {
        if (issueId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadIssue(getUserSession().getUser(), issueId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        // Checking that the issue loads makes a nonexistent issue return an empty array before
        // comments are queried.
        Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
        if (issue == null) {
            return EMPTY_OBJECT_ARRAY;
        }

        // Only comments that have content are returned.
        List<Comment> comments = issueService.getCommentHasContentByIssueId(issueId);
        List<Object> objs = new ArrayList<>();
        for (Comment comment: comments) {
            Map<String, Object> map = new HashMap<>();
            comment2map(comment, map);
            objs.add(map);
        }
        return objs.toArray();
    }

    @Override
    public Integer countIssue(Map<String, Object> condition) {
        // projectId is required. Its value may be any object whose string form is numeric, because
        // it is read through toString().
        if (condition == null 
          || condition.keySet().size() == 0 
          || !condition.containsKey("projectId") 
          || condition.get("projectId") == null) {
          throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
        }
        else if (!NumberUtils.isNumber(condition.get("projectId").toString())) {
          throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
        }

        User user = getUserSession().getUser();
        Integer projectId = new Integer(condition.get("projectId").toString());

        // An unreadable project counts as 0, the same answer as a project with no matching issues.
        if (!authorizationService.canReadProject(user, projectId)) {
            return 0;
        }

        // The whole condition map, not only projectId, is turned into the search filter.
        FindIssueCondition findIssueCondition = createFindIssueCondition(condition);

        // The count is the length of the id array for every match, so all matching ids are fetched
        // just to be counted.
        int[] resultId = issueService.findByConditionAsIdAll(user, findIssueCondition);
        return resultId.length;
    }

}
