/*
 * Serves the XML-RPC API. Each public method takes scalars or a request map and resolves the
 * calling user and space from the Seasar container. It checks rights through AuthorizationService,
 * hands the work to a domain service, and turns the resulting entities into HashMaps, Lists and
 * Object arrays for the reply. Request maps are read through getEntryToString, the XmlRpcUtil
 * conversions and the prepare* builders, which resolve ids or names for issue types, priorities,
 * categories, versions and milestones and drop entries the caller cannot read. Write calls that
 * accept uploads collect the caller's TemporaryAttachment rows, call the service, and remove those
 * rows only after the service has returned. Import variants also require a space administrator and
 * pass creator, updater and creation time through OperationInfoThreadLocal, which a finally block
 * clears.
 */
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
import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.TemporaryAttachment;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcUtil;
import jp.co.cyrera.backlog.util.OperationInfoThreadLocal;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import org.seasar.framework.exception.SQLRuntimeException;
import java.text.ParseException;
import java.util.Date;
import jp.co.cyrera.backlog.util.BeanUtil;
import org.apache.commons.lang.ArrayUtils;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Priority;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import jp.co.cyrera.backlog.dto.timeline.ActivityType;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Status;
import java.util.stream.Collectors;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.service.xmlrpc.XmlRpcAttributeDefResult;
import jp.co.cyrera.backlog.support.upload.UploadValidationException;
import jp.co.cyrera.backlog.dto.DateRange;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import java.util.TimeZone;
import jp.co.cyrera.backlog.util.OperationInfo;
import java.util.Iterator;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAwareSupport;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.regex.Matcher;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldUIType;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverter;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverterFactory;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.validator.AttributeValidationVisitor;
import jp.co.cyrera.commons.image.ImageUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * XML-RPC facade over the domain services. Results are built only from maps, arrays and scalars so
 * they serialize as XML-RPC structs and arrays. Lookups by numeric id answer a null or unreadable
 * id with an empty result, while lookups by key or user id throw XmlRpcRuntimeException.
 * <p>
 * XML-RPC entry points for issue operations. Each public method reports every failure as an
 * XmlRpcRuntimeException carrying a localized message.
 * <p>
 * XML-RPC entry points for issue types, priorities and wiki pages. Each method checks the request
 * map, then the caller's rights, then calls the matching service. Every rejection is thrown as
 * XmlRpcRuntimeException with a localized message.
 * <p>
 * Each method here checks the request map and the caller's permissions, hands the work to a
 * service, and turns the result into maps or arrays for the XML-RPC response.
 * <p>
 * Bridges XML-RPC requests and entities: request maps become search conditions, and entities
 * become the plain maps returned to RPC clients.
 * <p>
 * xmlrpcサービス
 *
 * <p>
 * Turns XML-RPC request maps into entities and entities into response maps. Implementing
 * XmlRpcConstants lets PATTERN_ISSUE_HOURS be used unqualified.
 */
@SuppressWarnings("unchecked")
public class XmlRpcServiceImpl extends BaseService implements XmlRpcService, XmlRpcConstants {

    /**
     * Upper bound for the page size findIssue asks for. createFindIssueCondition clamps a larger
     * request to this value and uses it when no limit key is sent. For example, limit 250 becomes
     * 100, a missing limit gives 100, and limit 30 stays 30.
     */
    public static final int FINDISSUE_RESULT_HARD_LIMIT = 100;

    /**
     * Maximum number of parent ids that getChildIssues(Integer[]) looks up. A longer array is cut
     * with Arrays.copyOf, so with 130 ids only the first 100 are queried and the rest get no entry
     * in the reply.
     */
    public static final int GET_CHILD_ISSUES_LIMIT = 100;

    /**
     * Size handed to BurndownService.getImageData when a project summary embeds the current
     * milestone's chart. x is 450 and y is 220, and no API method takes a different size.
     */
    public static final Point DEFAULT_BURNDOWN_CHART_SIZE = new Point(450, 220);

    /** 権限サービス */
    private AuthorizationService authorizationService;
    /** プロジェクトサービス */
    private ProjectService projectService;

    /**
     * Category store. It is read for listings and to resolve componentId or component entries in
     * issue requests, and written by addComponent, updateComponent and deleteComponent.
     */
    private ComponentService componentService;

    /**
     * Version store shared by versions and milestones. getVersions lists them, and both prepare*
     * builders use getVersion and getVersions for versionId as well as milestoneId entries.
     */
    private VersionService versionService;

    /**
     * Used only by createProjectSummaryMap, for the project's milestones and its current
     * milestone.
     */
    private MilestoneService milestoneService;

    /**
     * Renders the burndown image embedded in a project summary. It is only called when the
     * licence, the project setting and both milestone dates allow it.
     */
    private BurndownService burndownService;
    /** 課題サービス */
    private IssueService issueService;

    /**
     * Supplies a project's issue types for listings, for name-to-id resolution and for the default
     * type of a new issue. It also supplies the allowed colour list and performs issue-type
     * writes.
     */
    private IssueTypeService issueTypeService;
    /** 課題状態サービス */
    private StatusService statusService;

    /**
     * Answers whether an issue may move to a status. getTransitionId returns the transition id to
     * pass on, or null when the workflow has no such move.
     */
    private WorkFlowService workFlowService;
    /** コメントサービス */
    private CommentService commentService;
    /** ユーザサービス */
    private UserService userService;

    /**
     * Locates per-space icon storage: the local icon directory, the S3 key prefix for icons, and
     * the temporary directory that S3 downloads are written to.
     */
    private SpaceResourceLocatorService spaceResourceLocatorService;

    /**
     * Source of custom-field definitions and stored values. It is used by getCustomFields,
     * issue2map, the write paths and issue search.
     */
    private AttributeService attributeService;
    /** Wikiページサービス */
    private PageService pageService;

    /**
     * Only used to find the text formatting rule of a project's wiki engine, which project2map
     * reports.
     */
    private WikiService wikiService;
    /** Wiki添付ファイルサービス */
    private PageAttachmentService pageAttachmentService;

    /**
     * Creates and removes the links between an issue and shared files.
     */
    private SharedFileService sharedFileService;
    /** 一時添付ファイルサービス */
    private TemporaryAttachmentService temporaryAttachmentService;
    /** 通知サービス */
    private NotifyResourceService notifyResourceService;

    /**
     * Looks up and deletes issue attachments for deleteIssueAttachment.
     */
    private AttachmentService attachmentService;

    /**
     * Entry point for Git repositories and pull requests. It also maps a repository id to the
     * project that owns it.
     */
    private GitService gitService;

    /**
     * Loads and deletes pull request attachment records for deletePullRequestAttachment.
     */
    private PullRequestAttachmentService pullRequestAttachmentService;

    /**
     * Writes pull request attachment content after gitService has recorded the pull request or the
     * comment.
     */
    private PullRequestAttachmentStorage pullRequestAttachmentStorage;
    
    /**
     * Finds and downloads the newest S3 object for a user icon. It is only used when useS3Icon is
     * set.
     */
    private S3DownloadSupport s3DownloadSupport;

    /**
     * Chooses where icons outside "icons/" come from. True reads them from S3 through
     * s3DownloadSupport; false scans the local icon directory.
     */
    private boolean useS3Icon;


    /**
     * The setters are the container's injection points. Each one stores its argument in the
     * matching field and does nothing else.
     */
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

    /**
     * Returns the current user's issue timeline as an array of structs. Each struct has type,
     * content, updated_on, a small user struct and a trimmed issue struct. The service is asked
     * for entries related to the user id, with the literal 50 passed alongside it.
     */
    @Override
    public Object[] getTimeline() {

        final Space space = getCurrentSpace();
        final User user = getUserSession().getUser();

        // Without a signed-in user or a resolved space, the call answers with an empty array
        // instead of throwing.
        if (user == null || space == null) {
            return new Object[0];
        }

        final List<IssueTimeLine> timeline = issueService.getIssueTimelineByRelatedUserId(user.getId(), 50);

        final List<Map<String, Object>> list = new ArrayList<>(timeline.size());

        // A new SimpleDateFormat is made per call because that class is not thread-safe. Timeline
        // times are formatted as the service returned them, without the time-zone shift that
        // issue2map applies.
        final DateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        for (IssueTimeLine itl : timeline) {
            final Map<String, Object> e = new HashMap<>();
            e.put("type", itl.getType().toMap());
            e.put("content", itl.getContent());
            e.put("updated_on", tsFormat.format(itl.getUpdatedOn()));

            // Sized 2 because only id and name go in; the fuller struct from user2mapMore is not
            // used here.
            final Map<String, Object> userMap = new HashMap<>(2);
            userMap.put("id", itl.getUser().getId());
            userMap.put("name", itl.getUser().getName());
            e.put("user", userMap);

            final Map<String, Object> issueMap = new HashMap<>(5);
            issueMap.put("id", itl.getIssue().getId());
            issueMap.put("key", itl.getIssue().getKey());
            // parent_issue_id is left out for top-level issues rather than sent empty. XML-RPC has
            // no standard nil, so absent values are omitted.
            final Integer parentIssueId = itl.getIssue().getParentIssueId();
            if (parentIssueId != null) {
                issueMap.put("parent_issue_id", parentIssueId);
            }
            // Illegal XML characters are escaped first, and the result is then shortened by
            // ConvertUtil.chopByLength with 300. The length limit therefore applies to the escaped
            // text.
            issueMap.put("summary", ConvertUtil.chopByLength(
                    XmlUtil.escapeIllegalCharacter(itl.getIssue().getSummary()), 300));
            issueMap.put("description", ConvertUtil.chopByLength(
                    XmlUtil.escapeIllegalCharacter(itl.getIssue().getDescription()), 300));
            // Priority goes out as its id plus its label in the current locale.
            final Map<String, Object> priorityMap = new HashMap<>();
            priorityMap.put("id", itl.getIssue().getPriority());
            priorityMap.put("name", itl.getIssue().getPriorityLocalizedLabel());
            issueMap.put("priority", priorityMap);
            e.put("issue", issueMap);

            list.add(e);
        }
        return list.toArray();
    }

    /**
     * Lists every project that findByUserId returns for the current user, archived ones included.
     * project2map adds the archived flag, the text formatting rule and the parent-child setting to
     * each entry.
     */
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

    /**
     * The permission check runs before the load, so an unreadable project is never fetched. A
     * missing project also yields an empty struct, because project2map is skipped for null.
     */
    @Override
    public Map<String, Object> getProject(final Integer projectId) {
        if (projectId == null) {
            return Collections.emptyMap();
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return Collections.emptyMap();
        }
        Project project = projectService.getProject(projectId);
        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            project2map(project, hash);
        }
        return hash;
    }

    /**
     * A blank or malformed key throws, while a missing or unreadable project gives an empty
     * struct. Both exceptions carry the message key itself rather than a getText result. The
     * rights check needs the numeric id, so it runs after the lookup by key in the current space.
     */
    @Override
    public Map<String, Object> getProject(final String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            throw new XmlRpcRuntimeException("err.xmlrpc.required.projectKey");
        }
        if (!PATTERN_PROJECT_KEY.matcher(projectKey).matches()) {
            throw new XmlRpcRuntimeException("err.xmlrpc.invalid.projectKey");
        }

        Project project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            if (!authorizationService.canReadProject(getUserSession().getUser(), project.getId())) {
                return Collections.emptyMap();
            }
            project2map(project, hash);
        }
        return hash;
    }

    /**
     * Summary for one readable project. createProjectSummaryMap returns an empty struct when
     * getProject finds nothing.
     */
    @Override
    public Map<String, Object> getProjectSummary(final Integer projectId) {
        if (projectId == null) {
            return Collections.emptyMap();
        }
        if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
            return Collections.emptyMap();
        }
        Project project = projectService.getProject(projectId);
        return createProjectSummaryMap(project);
    }

    /**
     * Like getProjects, but archived projects are skipped and each entry is the heavier summary
     * with status counts and milestone data.
     */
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
            // Archived projects are filtered here, because the summary builder does not check the
            // flag itself.
            if (project.isArchived()) {
                continue;
            }
            Map<String, Object> pHash = createProjectSummaryMap(project);
            objs.add(pHash);
        }

        return objs.toArray();
    }

    /**
     * Builds the summary struct: id, key, name and url, an array of issue counts per status, a
     * list of non-archived milestones each with its own status counts, and the current milestone
     * if the service reports one. A null project yields an empty map, which lets getProjectSummary
     * pass a missing project straight through.
     */
    private Map<String, Object> createProjectSummaryMap(Project project) {

        Map<String, Object> hash = new HashMap<>();
        if (project != null) {
            project2mapWithoutArchived(project, hash);
            Integer projectId = project.getId();
            {
                List<Map<String, Object>> statuses = new ArrayList<>();
                // Status counts for the whole project. Each count becomes id, localized name and
                // count through createStatusCountMap.
                List<StatusCountDto> scds = projectService.getIssueStatusCount(projectId);
                for (StatusCountDto scd : scds) {
                    statuses.add(createStatusCountMap(scd));
                }
                hash.put("statuses", statuses.toArray());
            }

            {
                List<Map<String, Object>> milestones = new ArrayList<>();
                List<Version> ms = milestoneService.getMilestones(projectId);
                for (Version m : ms) {
                    // Archived milestones are left out of this list. The current milestone below
                    // is fetched separately and is not filtered by this check.
                    if (m.isArchived()) {
                        continue;
                    }
                    Map<String, Object> mHash = new HashMap<>();
                    mHash.put("id", m.getId());
                    mHash.put("name", m.getName());
                    mHash.put("due_date", formatVersionReferenceDate(m));
                    {
                        List<Map<String, Object>> milestoneStatuses = new ArrayList<>();
                        // These counts cover only the issues whose milestone (fixed version) is
                        // this one.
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

            // getCurrentMilestone decides which milestone counts as current. A null result means
            // the summary has no current_milestone key at all.
            Version currentMilestone = milestoneService.getCurrentMilestone(projectId);
            if (currentMilestone != null) {
                Map<String, Object> cmHash = new HashMap<>();
                cmHash.put("id", currentMilestone.getId());
                cmHash.put("name", currentMilestone.getName());
                cmHash.put("due_date", formatVersionReferenceDate(currentMilestone));

                // the chart is only added when the licence and the project allow burndown and the milestone has dates
                if (getCurrentSpace().getLicence().isBurndown() && project.getUseBurndown()
                        && currentMilestone.getStartDate() != null && currentMilestone.getReferenceDate() != null) {
                    // The chart data is read from the service's result object. The call receives
                    // the project id, the milestone id, the fixed chart size, the current locale's
                    // language key and false.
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

    /**
     * Lists a project's categories as id/name structs. A null id or an unreadable project gives
     * the shared empty array instead of an error.
     */
    @Override
    public Object[] getComponents(final Integer projectId) {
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

    /**
     * Same guard pattern as getComponents; each entry also carries the issue type's color.
     */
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

    /**
     * Same guard pattern. date is the reference (due) date formatted as yyyyMMdd, or an empty
     * string when unset.
     */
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
            map.put("date", formatVersionReferenceDate(version));
            objs.add(map);
        }
        return objs.toArray();
    }

    /**
     * Members of a readable project. Each ProjectUserDto goes through user2map, which takes a
     * User, so only id and name reach the client.
     */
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

    /**
     * Unlike the project lookups, user lookups throw. The rights check comes first and uses the
     * same userNotFound message as a missing or unavailable user, so the reply does not reveal
     * whether the id exists.
     */
    @Override
    public Map<String, Object> getUser(final Integer id) {
        if (id == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        if (!authorizationService.canReadUser(getUserSession().getUser(), id)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        // A user that exists but is not available is treated exactly like a missing one.
        final User user = userService.getUser(id);
        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        Map<String, Object> map = new HashMap<>();
        user2mapMore(user, map);
        return map;
    }

    /**
     * Looks the user up by login id within the current space first, because the rights check needs
     * the numeric id. The order differs from the Integer overload, but the messages are the same.
     */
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

    /**
     * Same checks as getUser(Integer). The icon itself is read by the private getUserIcon(User).
     */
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

    /**
     * Here the string overload of canReadUser runs before the lookup, unlike getUser(String),
     * which looks up first.
     */
    @Override
    public Map<String, Object> getUserIcon(final String userId) {
        if (userId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.userId"));
        }
        if (!authorizationService.canReadUser(getUserSession().getUser(), userId)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        final User user = userService.getUser(getCurrentSpace(), userId);

        if (user == null || !user.isAvailable()) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.userNotFound"));
        }
        return getUserIcon(user);
    }

    /**
     * Returns an issue without its comments. A null id, an unreadable issue or a missing one
     * yields an empty struct.
     */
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

    /**
     * Blank or malformed keys throw with the raw message key. A key that matches PATTERN_ISSUE_KEY
     * but names no readable issue in this space gives an empty struct.
     */
    @Override
    public Map<String, Object> getIssue(final String issueKey) {
        if (StringUtils.isBlank(issueKey)) {
            throw new XmlRpcRuntimeException("err.xmlrpc.required.issueKey");
        }
        if (!PATTERN_ISSUE_KEY.matcher(issueKey).matches()) {
            throw new XmlRpcRuntimeException("err.xmlrpc.invalid.issueKey");
        }

        final Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);

        // Missing and unreadable issues get the same answer, so the reply does not tell them
        // apart.
        if (issue == null || !authorizationService.canReadIssue(getUserSession().getUser(), issue.getId())) {
            return Collections.emptyMap();
        }

        Map<String, Object> hash = new HashMap<>();
        if (issue != null) {
            issue2map(issue, hash);
        }
        return hash;
    }

    /**
     * Returns comment structs for a readable, existing issue. The comments come from
     * getCommentHasContentByIssueId, and comment2map shifts their times into the caller's zone.
     */
    @Override
    public Object[] getComments(Integer issueId) {
        if (issueId == null) {
            return EMPTY_OBJECT_ARRAY;
        }
        if (!authorizationService.canReadIssue(getUserSession().getUser(), issueId)) {
            return EMPTY_OBJECT_ARRAY;
        }
        // Existence is checked with the light loader before comments are fetched, so an issue the
        // loader cannot find gives an empty array.
        Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
        if (issue == null) {
            return EMPTY_OBJECT_ARRAY;
        }

        List<Comment> comments = issueService.getCommentHasContentByIssueId(issueId);
        List<Object> objs = new ArrayList<>();
        for (Comment comment: comments) {
            Map<String, Object> map = new HashMap<>();
            comment2map(comment, map);
            objs.add(map);
        }
        return objs.toArray();
    }

    /**
     * Counts issues matching the same conditions findIssue accepts. projectId is required and must
     * pass NumberUtils.isNumber. A project the caller cannot read counts as 0 instead of failing.
     */
    @Override
    public Integer countIssue(Map<String, Object> condition) {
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

        if (!authorizationService.canReadProject(user, projectId)) {
            return 0;
        }

        FindIssueCondition findIssueCondition = createFindIssueCondition(condition);

        // The count is the length of the id array from findByConditionAsIdAll, not the size of the
        // page that findByCondition would return.
        int[] resultId = issueService.findByConditionAsIdAll(user, findIssueCondition);
        return resultId.length;
    }

	/**
	 * Runs a project-scoped issue search and returns one issue2map struct per hit.
	 * createFindIssueCondition turns the request map into the condition, including the 100-row
	 * cap. An unreadable project yields an empty array.
	 */
	@Override
	public Object[] findIssue(Map<String, Object> condition) {
		if (condition == null || condition.keySet().size() == 0 || !condition.containsKey("projectId")
				|| condition.get("projectId") == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!NumberUtils.isNumber(condition.get("projectId").toString())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}
		User user = getUserSession().getUser();
		Integer projectId = new Integer(condition.get("projectId").toString());
		if (!authorizationService.canReadProject(user, projectId)) {
			return EMPTY_OBJECT_ARRAY;
		}
		FindIssueCondition findIssueCondition = createFindIssueCondition(condition);
		// findByCondition returns the page that honours offset and limit; only this list is
		// converted into the reply.
		List<Issue> issues = issueService.findByCondition(user, findIssueCondition);
		// 表示件数を無視して全件のIDを再取得
		int[] resultId = issueService.findByConditionAsIdAll(user, findIssueCondition);
		findIssueCondition.setResultId(resultId);
		findIssueCondition.setProjectIdForResultId(new Integer[] { projectId });
		List<Object> objs = new ArrayList<Object>(issues.size());
		for (Issue issue : issues) {
			Map<String, Object> hash = new HashMap<String, Object>();
			issue2map(issue, hash);
			objs.add(hash);
		}

		return objs.toArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.co.cyrera.backlog.service.XmlRpcService#createIssue(java.util.Map)
	 */
	@Override
	public Map<String, Object> createIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		// Only the key's presence is checked here; prepareNewIssue later rejects a blank projectId
		// as well.
		if (!issueMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(issueMap.get("projectId").toString());
		// A refused caller gets the same projectNotFound message as for a missing project, while
		// the warning log keeps the user and project ids.
		if (!authorizationService.canCreateIssue(getUserSession().getUser(), projectId)) {
			log.warn("権限のないユーザがXML-RPCで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Project project = projectService.getProject(projectId);
		// notifiedUserId may be a single value or an array; see extractNotifiedUserId.
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		Issue issue = prepareNewIssue(issueMap, project);
		// Throws before anything is written if any referenced upload is missing or belongs to
		// another user.
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Space space = getCurrentSpace();
		try {
			// With custom fields licensed, convertAttributeValues merges and validates
			// custom_fields first, so a missing required field aborts the insert.
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.insertWithAttributes(space, issue, attributes, notifiedUserId);
			} else {
				issueService.insert(getCurrentSpace(), issue, notifiedUserId);
			}
		} catch (SQLRuntimeException e) {
			// Service failures become XmlRpcRuntimeException. SQL errors go through
			// SQLExceptionMessage, storage exhaustion becomes err.noEnoughStorage, and other
			// BacklogRuntimeExceptions use their own message key and arguments.
			// StorageLimitException is caught ahead of the general case.
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}

		// Temporary uploads are deleted only after the insert has returned, so a failed call
		// leaves them in place for a retry with the same ids.
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		// The issue is reloaded so the reply shows what was stored, including values the service
		// set; the in-memory issue is not used for the reply.
		issue = issueService.getIssueWithoutComment(issue.getId());
		Map<String, Object> hash = new HashMap<String, Object>();
		issue2map(issue, hash);
		return hash;
	}

	/**
	 * Import variant of createIssue. Besides canCreateIssue, the caller must be a space
	 * administrator. created_user_id, updated_user_id and created (with created_timezone) from the
	 * map apply through OperationInfoThreadLocal while the insert runs.
	 */
	@Override
	public Map<String, Object> importIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		if (!issueMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(issueMap.get("projectId").toString());
		if (!authorizationService.canCreateIssue(getUserSession().getUser(), projectId)) {
			log.warn("権限のないユーザがXML-RPCで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Space space = getCurrentSpace();
		// Non-administrators get the same projectNotFound message as callers without project
		// rights.
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Project project = projectService.getProject(projectId);
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		Issue issue = prepareNewIssue(issueMap, project);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		try {
			// Set inside the try so the finally block clears it on every path. Otherwise a pooled
			// request thread would carry this import's user ids and timestamp into its next
			// request.
			setOperationInfoThreadLocal(issueMap, projectId);
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.insertWithAttributesForImport(space, issue, attributes, notifiedUserId);
			} else {
				issueService.insertForImport(getCurrentSpace(), issue, notifiedUserId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		} finally {
			// Cleared even when parsing created or the insert itself threw.
			OperationInfoThreadLocal.remove();
		}

		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		issue = issueService.getIssueWithoutComment(issue.getId());
		Map<String, Object> hash = new HashMap<String, Object>();
		issue2map(issue, hash);
		return hash;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.co.cyrera.backlog.service.XmlRpcService#updateIssue(java.util.Map)
	 */
	@Override
	public Map<String, Object> updateIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		Integer statusId = null;
		// statusId is read before prepareUpdateIssue runs. An empty string counts as absent,
		// through hasValue.
		if (issueMap.containsKey("statusId")) {
			Object obj = issueMap.get("statusId");
			if (hasValue(obj)) {
				statusId = XmlRpcUtil.string2integer(obj.toString());
			}
		}
		Issue issue = prepareUpdateIssue(issueMap);
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Integer switchStatusId = null;
		if (statusId != null) {
			// A statusId that matches no known status is dropped without error, and the update
			// proceeds with no status change; for example, 99 leaves switchStatusId null. A known
			// status with no transition from the current one throws, naming both statuses.
			if (isStatusIdAvailable(statusId)) {
				switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
				if (switchStatusId == null) {
					String oldStatus = statusService.getStatus(issue.getStatusId()).getLocalizedLabel();
					String newStatus = statusService.getStatus(statusId).getLocalizedLabel();
					throw new XmlRpcRuntimeException(
							getText("err.multipleissue.cannotSwitchStatus", oldStatus, newStatus));
				}
			}
		}

		// Blank comments are ignored, so whitespace-only text adds no comment.
		String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		Space space = getCurrentSpace();
		try {
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributes(space, issue, c, attributes, notifiedUserId, switchStatusId);
			} else {
				issueService.updateIssueAndComment(getCurrentSpace(), issue, c, notifiedUserId, switchStatusId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}

		// Same deferred cleanup as createIssue: uploads are removed only after the update
		// succeeded.
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		// The reply is reloaded after the update rather than built from the mutated issue.
		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	/**
	 * Import variant of updateIssue. prepareUpdateIssue runs before the administrator check, so
	 * key errors and edit-rights errors surface first. The project id for the operation info comes
	 * from the loaded issue.
	 */
	@Override
	public Map<String, Object> importUpdateIssue(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		Integer statusId = null;
		if (issueMap.containsKey("statusId")) {
			Object obj = issueMap.get("statusId");
			if (hasValue(obj)) {
				statusId = XmlRpcUtil.string2integer(obj.toString());
			}
		}
		Issue issue = prepareUpdateIssue(issueMap);
		Integer projectId = issue.getProjectId();
		Space space = getCurrentSpace();
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		Integer[] notifiedUserId = extractNotifiedUserId(issueMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(issueMap, getUserSession().getUser());
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}
		Integer switchStatusId = null;
		if (statusId != null) {
			if (isStatusIdAvailable(statusId)) {
				switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
				if (switchStatusId == null) {
					String oldStatus = statusService.getStatus(issue.getStatusId()).getLocalizedLabel();
					String newStatus = statusService.getStatus(statusId).getLocalizedLabel();
					throw new XmlRpcRuntimeException(
							getText("err.multipleissue.cannotSwitchStatus", oldStatus, newStatus));
				}
			}
		}

		String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		try {
			// Same thread-local handling as importIssue: set inside the try and removed in
			// finally.
			setOperationInfoThreadLocal(issueMap, projectId);
			if (space.getLicence().isAttribute()) {
				List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributesForImport(space, issue, c, attributes, notifiedUserId, switchStatusId);
			} else {
				issueService.updateIssueAndCommentForImport(getCurrentSpace(), issue, c, notifiedUserId, switchStatusId);
			}
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		} finally {
			OperationInfoThreadLocal.remove();
		}

		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	/**
	 * Deletes one issue attachment after canEditAttachment; a refused caller sees
	 * attachmentNotFound. The returned struct holds the id and name of the object loaded before
	 * deletion.
	 */
	@Override
	public Map<String, Object> deleteIssueAttachment(Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attachmentId"));
		}
		Attachment attachment = attachmentService.getAttachment(id);
		if (attachment == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
		}
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canEditAttachment(loginUser, attachment.getId())) {
			log.info("権限のないユーザが課題添付ファイルを削除しようとしました " + "[attachmentId=" + id + ", " + "user.id=" + loginUser.getId()
					+ "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
		}
		attachmentService.delete(getCurrentSpace(), attachment);
		return attachment2Map(attachment);
	}

	/**
	 * Deletes an issue the caller may delete in this space. An issue that still has child issues
	 * is refused, so its children have to be removed or detached first.
	 */
	@Override
	public Map<String, Object> deleteIssue(Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(id);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		Space space = getCurrentSpace();
		if (!authorizationService.canDeleteIssue(getUserSession().getUser(), space, issue.getProjectId())) {
			log.warn("権限のないユーザがXML-RPCで課題を削除しようとしました。[user.id="
					+ getUserSession().getUser().getId() + ", issue.id=" + issue.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		// Any positive child count blocks the deletion.
		int childCount = issueService.countChildIssues(issue.getId());
		if (childCount > 0) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.exists.childIssue"));
		}

		issueService.deleteIssue(space, issue);

		// The reply describes the issue as it was loaded before deletion.
		Map<String, Object> deleteIssueMap = new HashMap<String, Object>();
		issue2map(issue, deleteIssueMap);
		return deleteIssueMap;
	}

	/**
	 * Moves an issue to another status through the workflow. The key and statusId are checked for
	 * form first, then the issue's existence, edit rights and an allowed transition. Resolution,
	 * assigner, comment, notified users and uploads are optional.
	 */
	@Override
	public Map<String, Object> switchStatus(Map<String, Object> switchStatusMap) {
		String issueKey = getEntryToString(switchStatusMap, "key");
		// statusId is parsed here, but its null check comes after the key checks, so a request
		// missing both reports the key first.
		Integer statusId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "statusId"));

		if (issueKey == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueKey"));
		} else if (!isValidIsueKey(issueKey)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueKey"));
		}
		if (statusId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.statusId"));
		} else if (!isValidStatusId(statusId)) {
			// isValidStatusId accepts only 1 to 4, so for example 5 is rejected before any lookup.
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId"));
		}

		User loginUser = getUserSession().getUser();

		Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}
		if (!authorizationService.canEditIssue(loginUser, issue.getId())) {
			log.warn("権限のないユーザがXML-RPCで課題の状態を変更しようとしました [user.id=" + loginUser.getId() + "issueKey=" + issueKey
					+ "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		/* ステータスの変更が可能かチェック */
		Integer transitionId = workFlowService.getTransitionId(issue.getId(), statusId);
		// Null means the workflow has no move from the current status to statusId, and the request
		// is refused.
		if (transitionId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId.cannotSwitch"));
		}

		Integer resolutionId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "resolutionId"));
		Integer assignerId = XmlRpcUtil.string2integer(getEntryToString(switchStatusMap, "assignerId"));
		String comment = getEntryToString(switchStatusMap, "comment");

		// resolutionId is applied as given, without a lookup against the resolution list.
		if (resolutionId != null) {
			issue.setResolutionId(resolutionId);
		}
		// An assigner the caller cannot see, or who is not in the project, is ignored and the
		// current assigner stays.
		if (assignerId != null && authorizationService.canReadUser(getUserSession().getUser(), assignerId)
				&& projectService.belongToProject(issue.getProjectId(), assignerId)) {
			issue.setAssignerId(assignerId);
		}
		Integer[] notifiedUserId = extractNotifiedUserId(switchStatusMap);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(switchStatusMap, loginUser);
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			issue.getAttachments().add(temporaryAttachment.asAttachment());
		}

		Comment c = null;
		if (StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		try {
			issueService.switchStatus(getCurrentSpace(), issue, transitionId, c, notifiedUserId);
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (StorageLimitException e) {
			throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
		} catch (BacklogRuntimeException e) {
			String message = getText(e.getMessageKey(), e.getArgs());
			throw new XmlRpcRuntimeException(message);
		}
		// Uploads are removed only after switchStatus succeeded.
		for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
			temporaryAttachmentService.remove(temporaryAttachment);
		}

		Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	/**
	 * Reads notifiedUserId as either an array or a single value. Missing or null gives an empty
	 * array, and an array goes through objectArray2integerArray. Any other value is converted by
	 * string2integer into a one-element array; for example, "7" becomes [7].
	 */
	private Integer[] extractNotifiedUserId(final Map<String, Object> map) {
		Integer[] notifiedUserId = ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY;
		if (map.containsKey("notifiedUserId")) {
			final Object obj = map.get("notifiedUserId");
			if (obj instanceof Object[]) {
				final Object[] objArray = (Object[]) obj;
				notifiedUserId = XmlRpcUtil.objectArray2integerArray(objArray);
			} else if (obj != null) {
				notifiedUserId = new Integer[] { XmlRpcUtil.string2integer(obj.toString()) };
			}
		}
		return notifiedUserId;
	}

	/**
	 * Resolves attachmentId to TemporaryAttachment rows. Only the array form is read: a lone
	 * scalar id is ignored and yields an empty list. Every id must exist and have been uploaded by
	 * loginUser, or the whole call throws before the caller writes anything.
	 */
	private List<TemporaryAttachment> extractTemporaryAttachment(final Map<String, Object> map, final User loginUser) {
		final List<TemporaryAttachment> temporaryAttachments = new ArrayList<TemporaryAttachment>();
		if (map.containsKey("attachmentId")) {
			final Object obj = map.get("attachmentId");
			if (obj instanceof Object[]) {
				final Object[] objArray = (Object[]) obj;
				final Integer[] attachmentIds = XmlRpcUtil.objectArray2integerArray(objArray);
				for (final Integer attachmentId : attachmentIds) {
					final TemporaryAttachment attachment = temporaryAttachmentService.find(attachmentId);
					if (attachment == null) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.temporaryAttachmentNotFound"));
					}
					// An upload made by another user cannot be attached, even if its id is known.
					if (!attachment.getCreatedUserId().equals(loginUser.getId())) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.temporaryAttachment.id"));
					}
					temporaryAttachments.add(attachment);
				}
			}
		}

		return temporaryAttachments;
	}

	/**
	 * Updates fields and optionally changes status in one call. Unlike updateIssue, it passes no
	 * notified users and no attachments and does not check statusId against the status list.
	 * Service exceptions propagate without being translated here.
	 */
	@Override
	public Map<String, Object> updateIssueAndSwitchStatus(final Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		final Integer statusId = XmlRpcUtil.string2integer(getEntryToString(issueMap, "statusId"));
		final Issue issue = prepareUpdateIssue(issueMap);
		final String comment = getEntryToString(issueMap, "comment");
		Comment c = null;
		if (comment != null && StringUtils.isNotBlank(comment)) {
			c = new Comment();
			c.setContent(comment);
		}
		final Space space = getCurrentSpace();
		// With a statusId, a missing transition throws; without one, the call is a plain field
		// update.
		if (statusId != null) {
			final Integer transitionId = workFlowService.getTransitionId(issue.getId(), statusId);
			if (transitionId == null) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.statusId.cannotSwitch"));
			}
			// The custom-field path merges and validates custom_fields before the service call, as
			// in the other writers.
			if(space.getLicence().isAttribute()) {
				final List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.switchStatusWithAttributes(space, issue, transitionId, c, attributes);
			} else {
				issueService.switchStatus(getCurrentSpace(), issue, transitionId, c, null);
			}
		} else {
			if(space.getLicence().isAttribute()) {
				final List<AttributeValue> attributes = convertAttributeValues(issue, issueMap);
				issueService.updateIssueWithAttributes(space, issue, c, attributes, null);
			} else {
				issueService.updateIssueAndComment(getCurrentSpace(), issue, c, null);
			}
		}
		final Map<String, Object> updatedIssueMap = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), updatedIssueMap);
		return updatedIssueMap;
	}

	/**
	 * Creates a category. project_id is preferred when both project_id and projectId are present.
	 * The name must be non-blank and at most 40 characters.
	 */
	@Override
	public Map<String, Object> addComponent(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentMap"));
		}
		if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}

		// A key that is present but holds a value string2integer cannot read still ends in the
		// projectId error.
		final Integer projectId = XmlRpcUtil
				.string2integer(getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}
		if (!isValidComponentName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.componentName"));
		}

		final User user = getUserSession().getUser();

		// A rights failure is split in two. A caller who could edit the project but cannot create
		// categories is told they have not joined it; anyone else gets projectNotFound.
		if (!authorizationService.canCreateComponent(user, projectId)) {
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザがカテゴリを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final Component component = new Component();
		component.setProjectId(projectId);
		component.setName(name);

		componentService.createComponent(component);

		// The map is read from the same Component object after createComponent, so it shows
		// whatever id the service set on it.
		return createComponentMap(component);
	}

	/**
	 * Renames a category. The new name is validated before the lookup, and the update is written
	 * even when the name is unchanged.
	 */
	@Override
	public Map<String, Object> updateComponent(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentMap"));
		}
		if (!map.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}

		final Integer id = XmlRpcUtil.string2integer(getEntryToString(map, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}

		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentName"));
		}
		if (!isValidComponentName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.componentName"));
		}

		final Component component = componentService.getComponent(id);
		if (component == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.componentNotFound"));
		}

		final User user = getUserSession().getUser();

		// Same two-way rights split as addComponent, keyed on the category's own project.
		if (!authorizationService.canEditComponent(user, component.getId())) {
			if (authorizationService.canEditProject(user, component.getProjectId())) {
				log.info("プロジェクトに参加していないユーザがカテゴリを更新しようとしました [user.id=" + user.getId() + ",compoment.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを更新しようとしました [user.id=" + user.getId() + ",component.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		component.setName(name);

		componentService.updateComponent(component);

		return createComponentMap(component);
	}

	/**
	 * Deletes a category the caller may edit. The service returns the ids of issues that used it,
	 * and batchUpdateFirstComponent is then run on those issues.
	 */
	@Override
	public Map<String, Object> deleteComponent(final Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.componentId"));
		}

		final Component component = componentService.getComponent(id);
		if (component == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.componentNotFound"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditComponent(user, component.getId())) {
			if (authorizationService.canEditProject(user, component.getProjectId())) {
				log.info("プロジェクトに参加していないユーザがカテゴリを削除しようとしました [user.id=" + user.getId() + ",compoment.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザがカテゴリを削除しようとしました [user.id=" + user.getId() + ",component.id=" + component.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final List<Integer> issueIds = componentService.deleteComponent(component);
		issueService.batchUpdateFirstComponent(issueIds);

		// Built from the deleted object, so the reply shows its id and name as they were.
		return createComponentMap(component);
	}

	/**
	 * Creates a version or milestone; both are Version rows. start_date and due_date are optional
	 * yyyyMMdd strings, and due_date is stored as the reference date.
	 */
	@Override
	public Map<String, Object> addVersion(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionMap"));
		}
		if (!map.containsKey("project_id") && !map.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!map.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
		}

		final Integer projectId = XmlRpcUtil
				.string2integer(getEntryToString(map, map.containsKey("project_id") ? "project_id" : "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		final String name = getEntryToString(map, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
		}
		if (!isValidVersionName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.versionName"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canCreateVersion(user, projectId)) {
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを追加しようとしました [user.id=" + user.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final Version version = new Version();
		version.setProjectId(projectId);
		version.setName(name);

		if (map.containsKey("start_date") || map.containsKey("due_date")) {
			// SimpleDateFormat is lenient by default, and parse reads only a leading date. An
			// out-of-range day therefore rolls into the next month instead of failing; only text
			// with no readable date throws.
			final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			if (map.containsKey("start_date")) {
				try {
					final Date startDate = dateFormat.parse(getEntryToString(map, "start_date"));
					version.setStartDate(startDate);
				} catch (final ParseException e) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
				}
			}
			if (map.containsKey("due_date")) {
				try {
					final Date dueDate = dateFormat.parse(getEntryToString(map, "due_date"));
					version.setReferenceDate(dueDate);
				} catch (final ParseException e) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
				}
			}
		}

		// createVersionMap then reports start_date and due_date only when they are set.
		versionService.createVersion(version);

		return createVersionMap(version);
	}

	/**
	 * Applies only the keys present in the map: name, start_date, due_date and archived. An empty
	 * date value clears that date. The service is called only when something changed, and it
	 * receives a snapshot of the version from before the change.
	 */
	@Override
	public Map<String, Object> updateVersion(final Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionMap"));
		}
		if (!map.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Integer id = XmlRpcUtil.string2integer(getEntryToString(map, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Version version = versionService.getVersion(id);
		if (version == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.versionNotFound"));
		}

		// The snapshot is taken before the rights check and before any setter runs, so
		// updateVersion gets both the old and the new state.
		final Version oldVersion = new Version();
		BeanUtil.copyProperties(oldVersion, version);

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditVersion(user, id)) {
			if (authorizationService.canEditProject(user, version.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを更新しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId()
						+ "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを更新しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		boolean hasChange = false;

		if (map.containsKey("name")) {
			final String name = getEntryToString(map, "name");
			if (StringUtils.isBlank(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionName"));
			}
			if (!isValidVersionName(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.versionName"));
			}

			// Sending the current name again flags no change.
			if (!name.equals(version.getName())) {
				version.setName(name);
				hasChange = true;
			}
		}

		if (map.containsKey("start_date") || map.containsKey("due_date")) {

			final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

			if (map.containsKey("start_date")) {
				final Object obj = map.get("start_date");

				if (hasValue(obj)) {
					try {
						final Date startDate = dateFormat.parse(getEntryToString(map, "start_date"));
						// A date equal to the stored one is not counted as a change.
						if (!startDate.equals(version.getStartDate())) {
							version.setStartDate(startDate);
							hasChange = true;
						}
					} catch (final ParseException e) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.start_date"));
					}
				} else {
					// Clearing counts as a change even if the date was already empty.
					version.setStartDate(null);
					hasChange = true;
				}
			}

			if (map.containsKey("due_date")) {
				final Object obj = map.get("due_date");

				if (hasValue(obj)) {
					try {
						final Date dueDate = dateFormat.parse(getEntryToString(map, "due_date"));
						if (!dueDate.equals(version.getReferenceDate())) {
							version.setReferenceDate(dueDate);
							hasChange = true;
						}
					} catch (final ParseException e) {
						throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.due_date"));
					}
				} else {
					version.setReferenceDate(null);
					hasChange = true;
				}
			}
		}
		if (map.containsKey("archived")) {
			// Boolean.valueOf is true only for "true" in any letter case. "1" or "yes" read as
			// false and would unarchive an archived version.
			final Boolean archived = Boolean.valueOf(map.get("archived").toString());
			if (archived.booleanValue() != version.isArchived()) {
				version.setArchived(archived);
				hasChange = true;
			}
		}

		// A request with no effective change writes nothing but still returns the current state.
		if (hasChange) {
			versionService.updateVersion(version, oldVersion);
		}

		return createVersionMap(version);
	}

	/**
	 * Deletes a version or milestone. batchUpdateFirstVersion is then applied to the issues the
	 * service reports as affected.
	 */
	@Override
	public Map<String, Object> deleteVersion(final Integer id) {
		if (id == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.versionId"));
		}

		final Version version = versionService.getVersion(id);
		if (version == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.versionNotFound"));
		}

		final User user = getUserSession().getUser();

		if (!authorizationService.canEditVersion(user, id)) {
			if (authorizationService.canEditProject(user, version.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが発生バージョン/マイルストーンを削除しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId()
						+ "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが発生バージョン/マイルストーンを削除しようとしました [user.id=" + user.getId() + ",version.id=" + version.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		final List<Integer> issueIds = versionService.deleteVersion(version);
		issueService.batchUpdateFirstVersion(issueIds);

		return createVersionMap(version);
	}

	/**
	 * Creates an issue type. name must be 1 to 20 characters and color must appear in
	 * issueTypeService.getColorList(). All three keys are checked for presence before any value is
	 * validated.
	 */
	@Override
	public Map<String, Object> addIssueType(Map<String, Object> thisIssueTypeMap) {
		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		if (!thisIssueTypeMap.containsKey("project_id")
				&& !thisIssueTypeMap.containsKey("projectId")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!thisIssueTypeMap.containsKey("name")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
		}
		if (!thisIssueTypeMap.containsKey("color")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeColor"));
		}

		Integer projectId = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, thisIssueTypeMap.containsKey("project_id") ? "project_id" : "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		String name = getEntryToString(thisIssueTypeMap, "name");
		if (StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
		}
		if (!isValidIssueTypeName(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeName"));
		}
		String color = getEntryToString(thisIssueTypeMap, "color");
		if (StringUtils.isBlank(color)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeColor"));
		}
		if (!issueTypeService.getColorList().contains(color)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeColor"));
		}

		User user = getUserSession().getUser();
		// Same two-way rights split as addComponent: "not joined" for project editors,
		// projectNotFound for everyone else.
		if (!authorizationService.canCreateIssueType(user, projectId)) {
			if (authorizationService.canEditProject(user, projectId)) {
				log.info("プロジェクトに参加していないユーザが種別を追加しようとしました [user.id="
						+ user.getId() + "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を追加しようとしました [user.id=" + user.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotFound"));
			}
		}

		IssueType issueType = new IssueType();
		issueType.setProjectId(projectId);
		issueType.setName(name);
		issueType.setColor(color);

		issueTypeService.createIssueType(issueType);

		return createIssueTypeMap(issueType);
	}

	/**
	 * Changes name and/or color, each only when its key is present and the value differs. Nothing
	 * is written when neither changed.
	 */
	@Override
	public Map<String, Object> updateIssueType(Map<String, Object> thisIssueTypeMap) {

		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		if (!thisIssueTypeMap.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeId"));
		}

		Integer id = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(
					getText("err.xmlrpc.required.issueTypeId"));
		}

		IssueType issueType = issueTypeService.getIssueType(id);
		if (issueType == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueTypeNotFound"));
		}

		User user = getUserSession().getUser();
		if (!authorizationService.canEditIssueType(user, id)) {
			if (authorizationService.canEditProject(user,
					issueType.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが種別を更新しようとしました [user.id="
						+ user.getId() + ",issueType.id=" + issueType.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を更新しようとしました [user.id=" + user.getId()
						+ ",issueType.id=" + issueType.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		boolean hasChange = false;
		if (thisIssueTypeMap.containsKey("name")) {
			String name = getEntryToString(thisIssueTypeMap, "name");
			if (StringUtils.isBlank(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeName"));
			}
			if (!isValidIssueTypeName(name)) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueTypeName"));
			}
			if (!name.equals(issueType.getName())) {
				issueType.setName(name);
				hasChange = true;
			}
		}
		if (thisIssueTypeMap.containsKey("color")) {
			String color = getEntryToString(thisIssueTypeMap, "color");
			if (StringUtils.isBlank(color)) {
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.required.issueTypeColor"));
			}
			if (!issueTypeService.getColorList().contains(color)) {
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.invalid.issueTypeColor"));
			}
			if (!color.equals(issueType.getColor())) {
				issueType.setColor(color);
				hasChange = true;
			}
		}

		if (hasChange) {
			issueTypeService.updateIssueType(issueType);
		}

		return createIssueTypeMap(issueType);

	}

	/**
	 * Deletes an issue type and picks the type its issues move to.
	 */
	@Override
	public Map<String, Object> deleteIssueType(Map<String, Object> thisIssueTypeMap) {

		if (thisIssueTypeMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeMap"));
		}

		if (!thisIssueTypeMap.containsKey("id")) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueTypeId"));
		}

		Integer id = XmlRpcUtil.string2integer(getEntryToString(
				thisIssueTypeMap, "id"));
		if (id == null) {
			throw new XmlRpcRuntimeException(
					getText("err.xmlrpc.required.issueTypeId"));
		}

		IssueType issueType = issueTypeService.getIssueType(id);
		if (issueType == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueTypeNotFound"));
		}

		User user = getUserSession().getUser();
		if (!authorizationService.canEditIssueType(user, id)) {
			if (authorizationService.canEditProject(user,
					issueType.getProjectId())) {
				log.info("プロジェクトに参加していないユーザが種別を削除しようとしました [user.id="
						+ user.getId() + ",issueType.id=" + issueType.getId()
						+ "]");
				throw new XmlRpcRuntimeException(
						getText("err.xmlrpc.projectNotJoined"));
			} else {
				log.info("権限のないユーザが種別を削除しようとしました [user.id=" + user.getId()
						+ ",issueType.id=" + issueType.getId() + "]");
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
			}
		}

		Integer afterIssueTypeId = null;
		// Without substitute_id, the first other type in the service's order becomes the target;
		// deleting 7 from [7, 9, 12] moves its issues to 9. A project with fewer than two types
		// cannot lose its last one.
		if (!thisIssueTypeMap.containsKey("substitute_id")) {
			List<IssueType> list = issueTypeService.getIssueTypes(issueType
					.getProjectId());
			if (list.size() < 2) {
				throw new XmlRpcRuntimeException(getText("err.xmlrpc.cannotLastIssueType"));
			}
			// 削除対象以外の最初の種別を移行先とする
			for (IssueType it : list) {
				if (!it.getId().equals(id)) {
					afterIssueTypeId = it.getId();
					break;
				}
			}
		} else {
			// With substitute_id, a value that does not parse or names no issue type leaves the
			// target null, and deleteIssueType receives null. Existence is the only check made
			// here on the substitute.
			Integer substituteId = XmlRpcUtil.string2integer(getEntryToString(
					thisIssueTypeMap, "substitute_id"));
			if (substituteId != null) {
				IssueType substituteIssueType = issueTypeService
						.getIssueType(substituteId);
				if (substituteIssueType != null) {
					afterIssueTypeId = substituteId;
				}
			}
		}

		issueTypeService.deleteIssueType(getCurrentSpace(), user, issueType, afterIssueTypeId);

		return createIssueTypeMap(issueType);

	}

	/**
	 * Fixed list from Priority.availablePriorities, each entry with its id and label in the
	 * current locale. No project or rights check is involved.
	 */
	@Override
	public Object[] getPriorities() {

		List<Priority> list = Priority.availablePriorities();
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(list
				.size());
		for (Priority priority : list) {
			Map<String, Object> thisPriorityMap = new HashMap<String, Object>();
			thisPriorityMap.put("id", priority.getId());
			thisPriorityMap.put("name", priority.getLocalizedLabel());
			l.add(thisPriorityMap);
		}
		return l.toArray();

	}

	/**
	 * Creates a wiki page. projectId, name and content are required. mailNotify is true only when
	 * its value's text is exactly "1", so "true" counts as false.
	 */
	@Override
	public Map<String, Object> createWiki(Map<String, Object> wikiMap) {
		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}
		String projectIdStr = getEntryToString(wikiMap,
				wikiMap.containsKey("project_id") ? "project_id" : "projectId");
		if (projectIdStr == null || StringUtils.isBlank(projectIdStr)) {
			// プロジェクトIDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(projectIdStr);
		if (projectId == null) {
			// 渡されたプロジェクトIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		if (name == null || StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));
		}
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		// Existence is checked before rights, but a refused caller gets the same projectNotFound
		// message as for a missing project.
		Project project = projectService.getProject(projectId);
		User loginUser = getUserSession().getUser();
		if (project == null) {
			// 渡されたプロジェクトIDから、プロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		if (!authorizationService.canCreateWiki(loginUser, project.getId())) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "projectId="
					+ projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}

		// Wiki新規登録処理
		Page newPage = new Page();
		newPage.setSpaceId(getCurrentSpace().getId());
		newPage.setProjectId(projectId);
		newPage.setName(name);
		newPage.setContent(content);
		// parseTags runs before the blank and duplicate-name checks, so both checks see the name
		// as parseTags leaves it.
		newPage.parseTags();

		if (StringUtils.isBlank(newPage.getName())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
		}

		// Page names are unique within a project, so an existing page with the same name is
		// rejected.
		Page existencePage = pageService.getPageByName(project, newPage.getName());
		if (existencePage != null) {
			// 新規登録しようとしたWikiが存在している
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
		}

		try {
			pageService.createPage(newPage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		}

		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		// The reply reloads the stored page and echoes the request's mailNotify flag.
		wiki2map(pageService.getPage(newPage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}

	/**
	 * Import variant of createWiki. It also needs a space administrator, and it sets
	 * OperationInfoThreadLocal around createPage so the creator and timestamp from the map apply.
	 */
	@Override
	public Map<String, Object> importWiki(Map<String, Object> wikiMap) {
		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}
		User loginUser = getUserSession().getUser();
		// プロジェクトID
		String projectIdStr = getEntryToString(wikiMap, wikiMap.containsKey("project_id") ? "project_id" : "projectId");
		if (projectIdStr == null || StringUtils.isBlank(projectIdStr)) {
			// プロジェクトIDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		Integer projectId = XmlRpcUtil.string2integer(projectIdStr);
		if (projectId == null) {
			// 渡されたプロジェクトIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.projectId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		if (name == null || StringUtils.isBlank(name)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));
		}
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		Space space = getCurrentSpace();
		Project project = projectService.getProject(projectId);
		if (project == null) {
			// 渡されたプロジェクトIDから、プロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		if (!authorizationService.canCreateWiki(loginUser, project.getId())) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "projectId="
					+ projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		// Checked after project rights, so a non-administrator who has project rights still gets
		// projectNotFound.
		if (!authorizationService.isAdmin(getUserSession().getUser(), space)) {
			log.warn("管理者以外のユーザーがXML-RPCインポートメソッドで課題を追加しようとしました。[user.id=" + getUserSession().getUser().getId()
					+ ", projectId=" + projectId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}

		// Wiki新規登録処理
		Page newPage = new Page();
		newPage.setSpaceId(space.getId());
		newPage.setProjectId(projectId);
		newPage.setName(name);
		newPage.setContent(content);
		newPage.parseTags();

		if (StringUtils.isBlank(newPage.getName())) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
		}

		Page existencePage = pageService.getPageByName(project, newPage.getName());
		if (existencePage != null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
		}

		try {
			// Set inside the try and cleared in finally, as in the issue imports.
			setOperationInfoThreadLocal(wikiMap, projectId);
			pageService.createPage(newPage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} finally {
			OperationInfoThreadLocal.remove();
		}

		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		wiki2map(pageService.getPage(newPage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}

	/**
	 * Updates the name and/or content of an existing page. Missing or blank values keep the
	 * current ones, so content cannot be cleared through this call. The page named "Home" keeps
	 * its name whatever is sent.
	 */
	@Override
	public Map<String, Object> updateWiki(Map<String, Object> wikiMap) {

		if (wikiMap == null) {
			// Wiki情報が渡されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));
		}

		String wikiIdStr = getEntryToString(wikiMap, "id");
		if (wikiIdStr == null || StringUtils.isBlank(wikiIdStr)) {
			// Wiki IDが投稿されていない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiId"));
		}
		Integer wikiId = XmlRpcUtil.string2integer(wikiIdStr);
		if (wikiId == null) {
			// 渡されたWikiIDが無効
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.wikiId"));
		}

		// Wiki名
		String name = getEntryToString(wikiMap, "name");
		// Wiki本文
		String content = getEntryToString(wikiMap, "content");

		boolean mailNotify = false;
		if (wikiMap.containsKey("mailNotify")) {
			mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
		}

		Page existencePage = pageService.getPage(wikiId);
		if (existencePage == null) {
			// Wikiが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
		}

		Project project = projectService.getProject(existencePage.getProjectId());
		User loginUser = getUserSession().getUser();
		if (project == null) {
			// Wikiのプロジェクトが見つからない
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));
		}
		// Rights are checked per page, and a refused caller sees wikiNotFound, the same as for a
		// missing page.
		if (!authorizationService.canEditWiki(loginUser, project.getId(), existencePage)) {
			log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id="
					+ loginUser.getId()
					+ "wikiId="
					+ wikiId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
		}

		// Wiki更新処理
		if (name != null && StringUtils.isNotBlank(name) && !existencePage.getName().equals("Home")) {
			String oldName = existencePage.getName();
			existencePage.setName(name);
			existencePage.parseTags();

			// The blank and duplicate checks run only if the name really changed after parseTags,
			// so resending the current name is allowed.
			if (!oldName.equals(existencePage.getName())) {
				if (StringUtils.isBlank(existencePage.getName())) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.emptyWikiName"));
				}

				Page p = pageService.getPageByName(project, existencePage.getName());
				if (p != null) {
					throw new XmlRpcRuntimeException(getText("err.xmlrpc.existWikiName"));
				}
			}
		}

		if (content != null && StringUtils.isNotBlank(content)) {
			existencePage.setContent(content);
		}

		try {
			// The page is written even when neither name nor content changed.
			pageService.updatePage(existencePage, mailNotify);
		} catch (SQLRuntimeException e) {
			// SQL例外
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		}

		// 更新された情報を返す
		Map<String, Object> responseWikiMap = new HashMap<String, Object>();
		wiki2map(pageService.getPage(existencePage.getId()), mailNotify, responseWikiMap);
		return responseWikiMap;
	}

    /**
     * Deletes a page the caller may edit. The reply is built from the page as loaded before
     * deletion, together with the request's mailNotify flag.
     */
    @Override
    public Map<String, Object> deleteWiki(Map<String, Object> wikiMap) {
        if (wikiMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        // Wiki ID
        String wikiIdStr = getEntryToString(wikiMap, "id");
        if (wikiIdStr == null || StringUtils.isBlank(wikiIdStr))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiId"));

        Integer wikiId = XmlRpcUtil.string2integer(wikiIdStr);
        if (wikiId == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.wikiId"));

        // 更新通知
        boolean mailNotify = false;
        if (wikiMap.containsKey("mailNotify")) {
            mailNotify = "1".equals(wikiMap.get("mailNotify").toString());
        }

        // 既存のWikiページ取得
        Page existencePage = pageService.getPage(wikiId);
        if (existencePage == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));

        Project project = projectService.getProject(existencePage.getProjectId());
        User loginUser = getUserSession().getUser();
        if (project == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.projectNotFound"));

        // Wikiページ編集権限チェック
        if (!authorizationService.canEditWiki(loginUser, project.getId(), existencePage)) {
            log.warn("権限のないユーザがXML-RPCでWiki登録しようとしました [user.id=" + loginUser.getId() + "wikiId=" + wikiId + "]");
            // エラーメッセージはWikiが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        try {
            pageService.deletePage(existencePage, mailNotify);
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        }

        // XML-RPCレスポンス用にWikiをMapへ変換する
        Map<String, Object> responseWikiMap = new HashMap<String, Object>();
        wiki2map(existencePage, mailNotify, responseWikiMap);

        return responseWikiMap;
    }


    /**
     * Moves the caller's temporary uploads onto a wiki page. It needs the wiki-attachment licence
     * and canCreatePageAttachment, and the page id comes from "id".
     */
    @Override
    public Object[] addWikiAttachment(Map<String, Object> map) {
        if (map == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        if (!getCurrentSpace().getLicence().isWikiAttachment())
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));

        Integer wikiId = XmlRpcUtil.getEntryToInteger(map, "id");

        // 既存のWikiページ取得
        Page page = pageService.getPage(wikiId);
        if (page == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));

        User loginUser = getUserSession().getUser();

        // Wiki添付ファイル追加権限チェック
        if (!authorizationService.canCreatePageAttachment(loginUser, page.getProjectId(), wikiId)) {
            log.info("権限のないユーザがWiki添付ファイルを追加しようとしました [pageId=" + wikiId + ", user.id=" + loginUser.getId() + "]");
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(map, loginUser);
        List<PageAttachment> pageAttachments = new ArrayList<PageAttachment>(temporaryAttachments.size());
        for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
            pageAttachments.add(temporaryAttachment.asPageAttachment());
        }

        try {
            // Each attachment gets the page id and is inserted one at a time. A
            // StorageLimitException from any insert is reported as err.noEnoughStorage.
            for (PageAttachment attachment : pageAttachments) {
                attachment.setPageId(wikiId);
                pageAttachmentService.insert(getCurrentSpace(), attachment);
            }

        } catch (StorageLimitException e) {
            throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
        }

        // Uploads are removed only when every insert has returned.
        for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
            temporaryAttachmentService.remove(temporaryAttachment);
        }

        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (PageAttachment attachment : pageAttachments) {
            result.add(pageAttachment2Map(attachment));
        }
        // The reply lists the id and name of each inserted attachment.
        return result.toArray();
    }

    /**
     * Deletes one wiki attachment. It requires the licence and canEditPageAttachment; a refused
     * caller sees wikiNotFound.
     */
    @Override
    public Map<String, Object> deleteWikiAttachment(Integer id) {
        if (id == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.wikiMap"));

        if (!getCurrentSpace().getLicence().isWikiAttachment())
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));

        // 既存の添付ファイル取得
        PageAttachment attachment = pageAttachmentService.getAttachment(id);
        if (attachment == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiAttachmentNotFound"));

        User loginUser = getUserSession().getUser();

        // Wikiページ添付ファイル編集権限チェック
        if (!authorizationService.canEditPageAttachment(loginUser, attachment.getId())) {
            log.info("権限のないユーザがWiki添付ファイルを削除しようとしました [attachmentId=" + id + ", user.id=" + loginUser.getId() + "]");
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.wikiNotFound"));
        }

        pageAttachmentService.delete(getCurrentSpace(), attachment);

        return pageAttachment2Map(attachment);
    }


    /**
     * Fixed resolution list, each entry with its id and localized label.
     */
    @Override
    public Object[] getResolutions() {
        List<Resolution> list = Resolution.resolutions();
        List<Map<String, Object>> resolutions = new ArrayList<Map<String, Object>>(list.size());
        for (Resolution resolution : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", resolution.getId());
            map.put("name", resolution.getLocalizedLabel());
            resolutions.add(map);
        }
        return resolutions.toArray();
    }


    /**
     * Statuses from statusService with localized labels. The list does not depend on any project.
     */
    @Override
    public Object[] getStatuses() {
        List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
        List<Status> statusList = statusService.getStatuses();
        for (Status status : statusList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", status.getId());
            map.put("name", status.getLocalizedLabel());
            statuses.add(map);
        }
        return statuses.toArray();
    }


    /**
     * Each ActivityType's own toMap struct, the same form that getTimeline puts under "type".
     */
    @Override
    public Object[] getActivityTypes() {
        List<Map<String, Object>> activityTypes = new ArrayList<Map<String, Object>>();
        for (ActivityType type : ActivityType.types()) {
            activityTypes.add(type.toMap());
        }
        return activityTypes.toArray();
    }

    /**
     * Adds a comment to an issue named by key. The caller needs canCreateComment, and a refused
     * caller gets issueNotFound.
     */
    @Override
    public Map<String, Object> addComment(Map<String, Object> commentMap) {
        if (commentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        String issueKey = getEntryToString(commentMap, "key");
        if (issueKey == null || StringUtils.isBlank(issueKey))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueKey"));

        if (!isValidIsueKey(issueKey))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.issueKey"));

        String content = getEntryToString(commentMap, "content");
        if (content == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
        
        Issue issue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), issueKey);
        User loginUser = getUserSession().getUser();

        if (issue == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));

        // コメント登録権限チェック
        if (!authorizationService.canCreateComment(loginUser, issue.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント登録しようとしました [user.id=" + loginUser.getId() + "issueKey=" + issueKey + "]");
            // エラーメッセージは課題が存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
        }

        // 通知をする対象のユーザID
        Integer[] notifiedUserId = extractNotifiedUserId(commentMap);

        // 添付ファイル
        List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(commentMap, loginUser);

        Comment comment = new Comment();
        comment.setIssueId(issue.getId());
        comment.setContent(content);
        comment.setProjectId(issue.getProjectId());

        try {
            // Without uploads, the comment goes straight to commentService, which also sends the
            // mail. With uploads, it goes through updateIssueAndComment, so the files are added to
            // the issue's attachments in the same update that carries the comment.
            if (temporaryAttachments.isEmpty()) {
                commentService.insertAndSendCommentMail(getCurrentSpace(), comment, notifiedUserId);
            } else {
                for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
                    issue.getAttachments().add(temporaryAttachment.asAttachment());
                }
                issueService.updateIssueAndComment(getCurrentSpace(), issue, comment, notifiedUserId);
            }
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        } catch (StorageLimitException e) {
            throw new XmlRpcRuntimeException(getText("err.noEnoughStorage"));
        } catch (BacklogRuntimeException e) {
            String message = getText(e.getMessageKey(), e.getArgs());
            throw new XmlRpcRuntimeException(message);
        }

        for (TemporaryAttachment temporaryAttachment : temporaryAttachments) {
            temporaryAttachmentService.remove(temporaryAttachment);
        }

        // The reply is built from the Comment object passed to the service, not reloaded.
        // comment2map leaves out created_on, updated_on and created_user when they are null on
        // that object.
        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    /**
     * Replaces a comment's content. Rights are checked with canCreateComment on the issue, not
     * with canEditComment as in addCommentNotify.
     */
    @Override
    public Map<String, Object> updateComment(Map<String, Object> commentMap) {
        if (commentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        // コメントID
        String commentIdStr = getEntryToString(commentMap, "id");
        if (commentIdStr == null || StringUtils.isBlank(commentIdStr))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentId"));

        Integer commentId = XmlRpcUtil.string2integer(commentIdStr);
        if (commentId == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.commentId"));
        
        // コメント内容
        String content = getEntryToString(commentMap, "content");
        if (content == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
        
        // 既存のコメント取得
        Comment comment = commentService.getComment(commentId);
        if (comment == null || StringUtils.isBlank(content))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        
        // A comment whose issue cannot be loaded is reported as a missing comment.
        Issue issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
        User loginUser = getUserSession().getUser();
        
        if (issue == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        
        // コメント投稿と同じの権限
        if (!authorizationService.canCreateComment(loginUser, issue.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント更新しようとしました [user.id=" + loginUser.getId() + "commentId=" + commentId + "]");
            // エラーメッセージはコメントが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }
        
        comment.setContent(content);
        try {
            commentService.update(getCurrentSpace(), comment);
        } catch (SQLRuntimeException e) {
            throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
        }
        
        // XML-RPCレスポンス用にコメントをMapへ変換して返す
        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    /**
     * Adds notification recipients to an existing comment after canEditComment. Every requested id
     * must be a member of the comment's project, not already notified for this comment, and not
     * the comment's author. One bad id rejects the whole request.
     */
    @Override
    public Map<String, Object> addCommentNotify(Map<String, Object> paramMap) {
        if (paramMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.paramMap"));

        // コメントID
        Integer commentId = XmlRpcUtil.string2integer(getEntryToString(paramMap, "commentId"));
        if (commentId == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentId"));
        }

        Comment comment = commentService.getComment(commentId);
        if (comment == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        Issue issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
        User loginUser = getUserSession().getUser();

        if (issue == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        // コメント編集権限チェック
        if (!authorizationService.canEditComment(loginUser, comment.getId())) {
            log.warn("権限のないユーザがXML-RPCでコメント更新しようとしました [user.id=" + loginUser.getId() + "commentId=" + commentId + "]");
            // エラーメッセージはコメントが存在しないエラーと同じにする
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.commentNotFound"));
        }

        // 通知をする対象のユーザID
        Integer[] notifiedUserId = extractNotifiedUserId(paramMap);

        // Member ids of the comment's project, collected into a set for the membership test.
        List<User> projectUsers = userService.getUsersByProjectIds(loginUser.getSpaceId(), Arrays.asList(comment.getProjectId()));
        HashSet<Integer> projectUserIdSet = new HashSet<Integer>();
        for (User projectUser : projectUsers) {
            projectUserIdSet.add(projectUser.getId());
        }

        List<NotifyResource> notified = notifyResourceService.findByComment(comment);
        Set<Integer> alreadyNotifiedUserIdSet = new HashSet<Integer>();

        for (NotifyResource notifyResource : notified) {
            alreadyNotifiedUserIdSet.add(notifyResource.getProjectActivityNotify().getUserId());
        }

        // For example, with members {1, 2, 3}, already notified {2} and author 1, the request [3]
        // passes, while [2], [1] or [4] each throw invalid.notifiedUserId.
        for (Integer userId : notifiedUserId) {
            if (!projectUserIdSet.contains(userId) || alreadyNotifiedUserIdSet.contains(userId)
                    || userId.equals(comment.getCreatedUserId())) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.notifiedUserId"));
            }
        }

        commentService.addNotify(comment, notifiedUserId);

        // XML-RPCレスポンス用にコメントをMapへ変換して返す
        Map<String, Object> map = new HashMap<String, Object>();
        comment2map(comment, map);
        return map;
    }

    /**
     * Stores uploaded bytes as a temporary attachment owned by the caller and returns its id.
     * createIssue, updateIssue, switchStatus, addComment, addWikiAttachment and the pull request
     * calls accept that id in attachmentId.
     */
    @Override
    public Map<String, Object> uploadAttachment(Map<String, Object> attachmentMap) {
        if (attachmentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        String name = getEntryToString(attachmentMap, "name");
        if (StringUtils.isBlank(name))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.name"));

        // Names longer than 100 characters are refused.
        if (name.length() > 100)
            throw new XmlRpcRuntimeException(getText("err.multiupload.stringlength.fileName", Integer.valueOf(100)));

        // bits must be a byte[]. Any other type counts as missing, as does a zero-length array.
        byte[] bits = getEntryToByteArray(attachmentMap, "bits");
        if (bits == null || bits.length == 0)
            throw new XmlRpcRuntimeException(getText("err.multiupload.zerofile"));

        TemporaryAttachment temporaryAttachment = new TemporaryAttachment();
        temporaryAttachment.setName(name);
        temporaryAttachment.setSize(bits.length);
        temporaryAttachment.setContent(bits);

        // The stored object replaces the local one, so the reply carries the id the service
        // assigned.
        temporaryAttachment = temporaryAttachmentService.store(temporaryAttachment);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", temporaryAttachment.getId());
        result.put("name", temporaryAttachment.getName());
        result.put("size", temporaryAttachment.getSize());
        return result;
    }

    /**
     * Removes a temporary upload before it has been used. An upload belonging to another user is
     * reported as not found.
     */
    @Override
    public Map<String, Object> deleteAttachment(Map<String, Object> attachmentMap) {
        if (attachmentMap == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));

        Integer id = XmlRpcUtil.string2integer(getEntryToString(attachmentMap, "id"));
        if (id == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.temporaryAttachment.id"));
        }

        TemporaryAttachment temporaryAttachment = temporaryAttachmentService.findWithoutContent(id);
        if (temporaryAttachment == null)
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.temporaryAttachmentNotFound"));

        if (!temporaryAttachment.getCreatedUserId().equals(getUserSession().getUser().getId()))
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.temporaryAttachmentNotFound"));

        temporaryAttachmentService.remove(temporaryAttachment);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", temporaryAttachment.getId());
        result.put("name", temporaryAttachment.getName());
        result.put("size", temporaryAttachment.getSize());
        return result;
    }

    /**
     * Wraps the id in a params map and delegates to the map overload.
     */
    @Override
    public Object[] getCustomFields(Integer projectId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("projectId", projectId);
        return getCustomFields(params);
    }

	/**
	 * Lists custom-field definitions for a readable project, optionally narrowed to one issue
	 * type. The licence is checked before params, so on a plan without custom fields even a null
	 * map gets invalid.plan.
	 */
	@Override
	public Object[] getCustomFields(Map<String, Object> params) {
		if (!getCurrentSpace().getLicence().isAttribute()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));
		}
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attributeMap"));
		}

		Integer projectId = XmlRpcUtil.string2integer(getEntryToString(params, params.containsKey("project_id")
				? "project_id"
				: "projectId"));
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
		}
		if (!authorizationService.canReadProject(getUserSession().getUser(), projectId)) {
			return EMPTY_OBJECT_ARRAY;
		}

		List<AttributeDef> defs;
		// Only the first issueTypeId is used. An empty array yields no definitions, and a
		// RuntimeException from the attribute service becomes an empty list.
		if (params.containsKey("issueTypeId")) {	// 課題タイプでフィルタリングする場合
			Object obj = params.get("issueTypeId");
			Integer[] issueTypeId = XmlRpcUtil.object2integerArray(obj);
			if (issueTypeId.length > 0) {
				try {
					defs = attributeService.getAttributesByIssueTypeId(projectId, issueTypeId[0]);
				} catch (RuntimeException re) {
					defs = Collections.emptyList();
				}
			} else {
				defs = Collections.emptyList();
			}
		} else if (params.containsKey("issueType")) {	// 課題タイプ名でフィルタリングする場合
			Object obj = params.get("issueType");
			Integer[] issueTypeId = new Integer[0];

			List<IssueType> issueTypes = issueTypeService.getIssueTypes(projectId);
			Map<String, IssueType> issueTypeMap = new HashMap<String, IssueType>();
			for (IssueType type : issueTypes) {
				issueTypeMap.put(type.getName(), type);
			}

			if (obj instanceof Object[]) {
				String[] issueTypeArray = XmlRpcUtil.objectArray2stringArray((Object[]) obj);

				List<Integer> issueTypeIdList = new ArrayList<Integer>();
				for (int i=0; i<issueTypeArray.length; i++) {
					if (issueTypeMap.containsKey(issueTypeArray[i])) {
						issueTypeIdList.add(issueTypeMap.get(issueTypeArray[i]).getId());
					}
				}
				issueTypeId = issueTypeIdList.toArray(new Integer[issueTypeIdList.size()]);
			} else if (obj instanceof Object) {
				String issueType = obj.toString();
				if (issueTypeMap.containsKey(issueType)) {
					issueTypeId = new Integer[]{ issueTypeMap.get(issueType).getId() };
				}
			}
			if (issueTypeId.length > 0) {
				try {
					defs = attributeService.getAttributesByIssueTypeId(projectId, issueTypeId[0]);
				} catch (RuntimeException re) {
					defs = Collections.emptyList();
				}
			} else {
				defs = Collections.emptyList();
			}
		} else {
			// With no filter, every definition in the project is returned.
			defs = attributeService.getAttributesByProjectId(projectId);
		}
		XmlRpcAttributeDefResult result = new XmlRpcAttributeDefResult(attributeService, issueTypeService);
		List<Map<String, Object>> attributes = result.createResponse(defs);
		return attributes.toArray();
	}

	/**
	 * Records a commit against an issue. The comment and revision are required, and project_key
	 * must name a readable project. The issue is updated and optionally moved to statusId together
	 * with a CommitInfo.
	 */
	@Override
	public Map<String, Object> updateIssueByCommit(Map<String, Object> issueMap) {
		if (issueMap == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}
		String commentStr = getEntryToString(issueMap, "comment");
		if (StringUtils.isBlank(commentStr)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.comment.required"));
		}
		String revision = getEntryToString(issueMap, "revision");
		if (revision == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.revision.required"));
		}
		String projectKey = getEntryToString(issueMap, "project_key");
		// getProject(String) throws on a blank or malformed key and returns an empty struct for a
		// missing or unreadable project. That empty struct has no id, which leads to the
		// projectKey error below.
		Map<String, Object> projectMap = getProject(projectKey);
		Integer projectId = (Integer)projectMap.get("id");
		if (projectId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.commit.projectKey.required"));
		}

		Issue issue = prepareUpdateIssue(issueMap);

		Comment comment = new Comment();
		comment.setContent(commentStr);
		comment.setIssueId(issue.getId());

		CommitInfo commitInfo = new CommitInfo();
		commitInfo.setRevision(revision);
		commitInfo.setProjectId(projectId);
		commitInfo.setProjectKey(projectKey);

		String repoType = getEntryToString(issueMap, "repo_type");
		// repo_type is kept only when it is exactly "git"; any other value leaves CommitInfo's
		// repo type unset.
		if (StringUtils.isNotBlank(repoType) && "git".equals(repoType)) {
			commitInfo.setRepoType(repoType);
		}
		String repoName = getEntryToString(issueMap, "repo_name");
		if (StringUtils.isNotBlank(repoName)) {
			commitInfo.setRepoName(repoName);
		}
		String refname = getEntryToString(issueMap, "refname");
		if (StringUtils.isNotBlank(refname)) {
			commitInfo.setRefname(refname);
		}

		Integer statusId = XmlRpcUtil.string2integer(getEntryToString(issueMap, "statusId"));
		Integer switchStatusId = null;
		// Unlike updateIssue, a status with no workflow transition is not an error here:
		// switchStatusId stays null and is passed on.
		if (statusId != null) {
			switchStatusId = workFlowService.getTransitionId(issue.getId(), statusId);
		}
		Space space = getCurrentSpace();
		issueService.switchStatusWithCommitInfo(space, getUserSession().getUser(), issue, switchStatusId, comment, commitInfo);

		Map<String, Object> ret = new HashMap<String, Object>();
		issue2map(issueService.getIssueWithoutComment(issue.getId()), ret);
		return ret;
	}

	/**
	 * A null parent gives an empty struct; otherwise the array overload does the work.
	 */
	@Override
	public Map<String, List<Map<String, Object>>> getChildIssues(Integer parentIssueId) {
		if (parentIssueId == null) {
			return Collections.emptyMap();
		} else {
			return getChildIssues(new Integer[]{ parentIssueId });
		}
	}

	/**
	 * Returns, for each parent id, the list of its child issue structs. The keys are the parent
	 * ids as strings, because XML-RPC struct member names are strings.
	 */
	@Override
	public Map<String, List<Map<String, Object>>> getChildIssues(Integer[] parentIssueIds) {
		if (parentIssueIds.length == 0) {
			return Collections.emptyMap();
		}
		if (parentIssueIds.length > GET_CHILD_ISSUES_LIMIT) {
			parentIssueIds = Arrays.copyOf(parentIssueIds, GET_CHILD_ISSUES_LIMIT);
		}

		// Only parents that appear in the service's map get a key in the reply.
		Map<Integer, List<Issue>> childIssueListMap = issueService.findByParentIssueIdAsMap(Arrays.asList(parentIssueIds));
		Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
		for (Map.Entry<Integer, List<Issue>> entry : childIssueListMap.entrySet()) {
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			result.put(String.valueOf(entry.getKey()), list);

			List<Issue> childIssues = entry.getValue();
			for (Issue childIssue : childIssues) {
				Map<String, Object> map = new HashMap<String, Object>();
				issue2map(childIssue, map);
				list.add(map);
			}
		}
		return result;
	}

	/**
	 * Links shared files to an issue. It needs the file-sharing licence and canCreateSharedFile on
	 * the issue's project, and shared_file_id must list at least one id. The reply lists the id
	 * and name of the files the service returns.
	 */
	@Override
	public Object[] linkSharedFile(Map<String, Object> map) {
		if (!getCurrentSpace().getLicence().isFileSharing()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.plan"));
		}
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issue_id");
		if (issueId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		Project project = projectService.getProject(issue.getProjectId());
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canCreateSharedFile(loginUser, project)) {
			log.info("権限のないユーザが共有ファイルを課題にリンクしようとしました [issueId=" + issueId
					+ ", user.id=" + loginUser.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		List<Integer> sharedFileIdList = XmlRpcUtil.getEntryToIntegerList(map, "shared_file_id");
		if (sharedFileIdList.isEmpty()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.sharedFileId"));
		}
		List<SharedFile> sharedFiles = sharedFileService.createIssueSharedFileLink(issue, sharedFileIdList);

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (SharedFile sharedFile : sharedFiles) {
			result.add(sharedFile2Map(sharedFile));
		}
		return result.toArray();
	}

	/**
	 * Removes links between an issue and shared files. It is gated by the same canCreateSharedFile
	 * check, but not by the file-sharing licence.
	 */
	@Override
	public Object[] unlinkSharedFile(Map<String, Object> map) {
		if (map == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueMap"));
		}

		Integer issueId = XmlRpcUtil.getEntryToInteger(map, "issue_id");
		if (issueId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.issueId"));
		}
		Issue issue = issueService.getIssueWithoutCommentAndComposite(issueId);
		if (issue == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		Project project = projectService.getProject(issue.getProjectId());
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canCreateSharedFile(loginUser, project)) {
			log.info("権限のないユーザが課題から共有ファイルリンクを削除しようとしました [issueId=" + issueId
					+ ", user.id=" + loginUser.getId() + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
		}

		List<Integer> sharedFileIdList = XmlRpcUtil.getEntryToIntegerList(map, "shared_file_id");
		if (sharedFileIdList.isEmpty()) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.sharedFileId"));
		}
		List<SharedFile> sharedFiles = sharedFileService.deleteIssueSharedFileLink(issue, sharedFileIdList);

		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (SharedFile sharedFile : sharedFiles) {
			result.add(sharedFile2Map(sharedFile));
		}
		return result.toArray();
	}

	/**
	 * Opens a pull request in a Git repository. The repository id resolves to its project, and
	 * read access to that project's Git is what this method checks before building the pull
	 * request from the map.
	 */
	@Override
	public Map<String, Object> addPullRequest(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));
		}
		Integer repositoryId = XmlRpcUtil.getEntryToInteger(params, "repositoryId");
		if (repositoryId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.repositoryId"));
		}

		User loginUser = getUserSession().getUser();
		Project project = gitService.getProjectByRepositoryId(repositoryId);
		if (!authorizationService.canReadGit(loginUser, project)) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストを登録しようとしました [user.id=" + loginUser.getId()
					+ ", repositoryId=" + repositoryId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.repositoryNotFound"));
		}
		GitRepository repository = gitService.getRepository(project, loginUser, repositoryId);

		// prepareNewPullRequest requires summary, description, base and branch, and starts the
		// status at OPEN.
		PullRequest pullRequest = prepareNewPullRequest(params);
		pullRequest.setProjectId(project.getId());
		pullRequest.setProject(project);

		Integer[] notifiedUserId = extractNotifiedUserId(params);
		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(params, loginUser);
		// Each temporary upload is wrapped in a PullRequestAttachment through its constructor.
		List<PullRequestAttachment> attachments = temporaryAttachments.stream()
				.map(PullRequestAttachment::new)
				.collect(Collectors.toList());

		// Read before the lambda below so it can be captured as an effectively final value.
		Integer spaceId = getCurrentSpace().getId();

		try {
			gitService.addPullRequest(repository, pullRequest, attachments, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException | UploadValidationException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}

		// Content is stored after gitService.addPullRequest has returned, using the repository id
		// the pull request carries. A storage failure is rethrown as XmlRpcRuntimeException.
		attachments.forEach(attachment -> {
			try {
				pullRequestAttachmentStorage.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
			} catch (Exception e) {
				throw new XmlRpcRuntimeException(e.getMessage(), e);
			}
		});
		// Temporary uploads are removed only after every store succeeded.
		temporaryAttachments.forEach(temporaryAttachmentService::remove);

		PullRequest result = gitService.getPullRequest(pullRequest.getId());
		Map<String, Object> map = pullRequest2map(result);
		return map;
	}

	/**
	 * Updates a pull request the caller can read in Git. prepareUpdatePullRequest copies any
	 * present keys onto the loaded object, and an optional comment and notified users go to
	 * gitService with it.
	 */
	@Override
	public Map<String, Object> updatePullRequest(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.paramMap"));
		}
		Integer pullRequestId = XmlRpcUtil.getEntryToInteger(params, "id");
		if (pullRequestId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.id"));
		}

		PullRequest pullRequest = gitService.getPullRequest(pullRequestId);
		if (pullRequest == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canReadGit(loginUser, pullRequest.getProject())) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストを更新しようとしました [user.id=" + loginUser.getId()
					+ ", pullRequestId=" + pullRequestId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		GitRepository repository = gitService.getRepository(pullRequest.getProject(), loginUser, pullRequest.getRepositoryId());
		prepareUpdatePullRequest(pullRequest, params);

		// The comment may be null; it is passed on as read.
		String comment = getEntryToString(params, "comment");
		Integer[] notifiedUserId = extractNotifiedUserId(params);

		try {
			gitService.updatePullRequest(repository, pullRequest, comment, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}
		PullRequest result = gitService.getPullRequest(pullRequest.getId());
		Map<String, Object> map = pullRequest2map(result);
		return map;
	}

	/**
	 * Adds a comment with optional uploads to a pull request. The checks mirror updatePullRequest,
	 * and attachments follow the same record, then store, then remove order as addPullRequest.
	 */
	@Override
	public Map<String, Object> addPullRequestComment(Map<String, Object> params) {
		if (params == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.commentMap"));
		}

		Integer pullRequestId = XmlRpcUtil.getEntryToInteger(params, "pullRequestId");
		if (pullRequestId == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.pullRequestId"));
		}

		String content = getEntryToString(params, "content");
		if (content == null || StringUtils.isBlank(content)) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.content"));
		}
		PullRequest pullRequest = gitService.getPullRequest(pullRequestId);
		if (pullRequest == null) {
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}
		User loginUser = getUserSession().getUser();
		if (!authorizationService.canReadGit(loginUser, pullRequest.getProject())) {
			log.warn("権限のないユーザがXML-RPCでプルリクエストにコメント登録しようとしました [user.id=" + loginUser.getId()
					+ ", pullRequestId=" + pullRequestId + "]");
			throw new XmlRpcRuntimeException(getText("err.xmlrpc.pullRequestNotFound"));
		}

		Integer[] notifiedUserId = extractNotifiedUserId(params);

		PullRequestComment comment = new PullRequestComment();
		comment.setPullRequestId(pullRequest.getId());
		comment.setContent(content);

		GitRepository repository = gitService.getRepository(pullRequest.getProject(), loginUser, pullRequest.getRepositoryId());

		List<TemporaryAttachment> temporaryAttachments = extractTemporaryAttachment(params, loginUser);
		List<PullRequestAttachment> attachments = temporaryAttachments.stream()
				.map(PullRequestAttachment::new)
				.collect(Collectors.toList());

		Integer spaceId = getCurrentSpace().getId();

		try {
			gitService.addPullRequestComment(repository, pullRequest, comment, attachments, Arrays.asList(notifiedUserId));
		} catch (SQLRuntimeException e) {
			throw new XmlRpcRuntimeException(SQLExceptionMessage.get(e));
		} catch (IllegalArgumentException | UploadValidationException e) {
			throw new XmlRpcRuntimeException(e.getMessage(), e);
		}

		attachments.forEach(attachment -> {
			try {
				pullRequestAttachmentStorage.store(attachment, spaceId, pullRequest.getProjectId(), pullRequest.getRepositoryId());
			} catch (Exception e) {
				throw new XmlRpcRuntimeException(e.getMessage(), e);
			}
		});
		temporaryAttachments.forEach(temporaryAttachmentService::remove);

		// The reply comes from the in-memory comment after the service call.
		Map<String, Object> map = pullRequestComment2map(comment);

		return map;
	}

  /**
   * Deletes one pull request attachment. It needs canEditPullRequest on the pull request's
   * project, and a refused caller sees attachmentNotFound.
   */
  @Override
  public Map<String, Object> deletePullRequestAttachment(Integer id) {
    if (id == null)
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attachmentId"));

    PullRequestAttachment attachment = pullRequestAttachmentService.getById(id);
    if (attachment == null)
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));

    PullRequest pullRequest = gitService.getPullRequest(attachment.getPullRequestId());
    // 権限チェック
    User loginUser = this.getUserSession().getUser();
    if (!authorizationService.canEditPullRequest(loginUser, pullRequest.getProjectId())) {
      log.info("権限のないユーザがプルリクエスト添付ファイルを削除しようとしました [attachmentId="
          + id + ", user.id=" + loginUser.getId() + "]");
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.attachmentNotFound"));
    }
    pullRequestAttachmentService.delete(attachment, getCurrentSpace(),
        pullRequest, loginUser);
    return pullRequestttachment2Map(attachment);
  }

  /**
   * RPCリクエストからFindIssueCondition作成
   */
  @SuppressWarnings("deprecation")
  final FindIssueCondition createFindIssueCondition(Map<String, Object> conditionMap) {

    // Builds a FindIssueCondition from a search map, scoped to the current space and one
    // projectId. Filters accept an array or a single value. Most id filters built here take a lone
    // value only if it is an Integer, so "5" sent as a string leaves that filter as an empty
    // array; issueTypeId is the exception. Dates use yyyyMMdd, sort keys are renamed, and limit is
    // capped.
    FindIssueCondition condition = new FindIssueCondition();
    condition.setSpaceId(getCurrentSpace().getId());

    // プロジェクトID
    Integer[] pjectId = new Integer[1];
    // The callers have already checked that projectId is present and numeric.
    pjectId[0] = XmlRpcUtil.string2integer(conditionMap.get("projectId").toString());
    condition.setProjectId(pjectId);

    // 種別ID
    if (conditionMap.containsKey("issueTypeId")) {
      // issueTypeId wins over issueType when both are sent. A single value of any type is parsed
      // with string2integer.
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
      // Names are matched exactly against this project's issue types, and unknown names are
      // dropped. A lone name counts only if it is a String.
      Object obj = conditionMap.get("issueType");
      Integer[] issueTypeIds = new Integer[0];
      List<IssueType> issueTypes = issueTypeService.getIssueTypes(condition.getProjectId()[0]);
      Map<String, IssueType> issueTypeMap = new HashMap<String, IssueType>();
      for (IssueType issueType : issueTypes) {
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
      // For example, componentId 5 filters by category 5, while "5" yields an empty filter array.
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
      // statusId wins over status when both are sent.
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
      // Status names are matched against getLabel, not the localized label.
      List<Status> statues = statusService.getStatuses();
      Map<String, Status> statusMap = new HashMap<String, Status>();
      for (Status status : statues) {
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

    // Built once and attached to every date range that has a bound, so the bounds are read in the
    // caller's locale context.
    LocaleContext localeContext = LocaleUtil.createLocaleContext(
        getCurrentSpace(),
        getUserSession().getUser());
    // All date bounds use yyyyMMdd with the lenient SimpleDateFormat parse. Unreadable text throws
    // a key-specific error.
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
    // A range is attached only if at least one bound was given. A one-sided range keeps its other
    // side null.
    if (dr.getBegin() != null || dr.getEnd() != null) {
      dr.setLocaleContext(localeContext);
      condition.setCreatedRange(dr);
    }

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
      // due_date bounds map to the limit-date range.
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

    // The free-text query is passed through as is.
    if (conditionMap.containsKey("query"))
      condition.setQuery(conditionMap.get("query").toString());

    if (conditionMap.containsKey("sort")) {
      // API names are renamed to the stored ones: DUE_DATE becomes LIMIT_DATE and KEY becomes ID.
      // Other values pass unchanged.
      String sort = conditionMap.get("sort").toString();
      if ("DUE_DATE".equals(sort)) {
        sort = "LIMIT_DATE";
      } else if ("KEY".equals(sort)) {
        sort = "ID";
      }
      condition.setSort(sort);
    }

    // Boolean.valueOf makes "true" in any letter case true and anything else false.
    if (conditionMap.containsKey("order"))
      condition.setOrder(Boolean.valueOf(conditionMap.get("order").toString()));

    if (conditionMap.containsKey("offset")) {
      Integer offset = XmlRpcUtil.string2integer(conditionMap.get("offset").toString());
      // Negative or unparsable offsets are ignored.
      if (offset != null && offset >= 0)
        condition.setOffset(offset);
    }

    if (conditionMap.containsKey("limit")) {
      Integer limit = XmlRpcUtil.string2integer(conditionMap.get("limit").toString());
      // Negative or unparsable limits set no limit here. Values above 100 are clamped, so 500
      // becomes 100, and a missing key gives 100.
      if (limit != null && limit >= 0) {
        if (limit > FINDISSUE_RESULT_HARD_LIMIT)
          limit = FINDISSUE_RESULT_HARD_LIMIT;

        condition.setLimit(limit);
      }
    } else {
      condition.setLimit(FINDISSUE_RESULT_HARD_LIMIT);
    }

    // プロジェクトの属性絞込み条件を追加
    if (getCurrentSpace().getLicence().isAttribute() && pjectId.length > 0) {
      // Custom-field filters and the custom-field sort are added only with the attribute licence.
      // The sort value was already set as a plain sort above and is also rewritten here, for
      // example custom_field_3 to attribute_3.
      List<AttributeQuery> attributeQueries = createAttributeQueries(pjectId[0], conditionMap);
      condition.setAttributeQueries(attributeQueries);

      Object sortObj = conditionMap.get("sort");
      if (sortObj != null) {
        String sort = toSystemAttributeSortName(sortObj.toString());
        condition.setAttributeSortName(sort);
      }
    }

    return condition;
  }

  /**
   * Full project struct: the base fields plus archived, the wiki engine's text formatting rule,
   * and whether parent-child issues are on.
   */
  final void project2map(Project project, Map<String, Object> hash) {
    project2mapWithoutArchived(project, hash);
    hash.put("archived", project.isArchived());
    TextRenderingEngine engine = wikiService.getTextRenderingEngine(project);
    hash.put("text_formatting_rule", engine.getTextFormattingRule());
    hash.put("use_parent_child_issue", project.getUseParentChildIssue());
  }

  /**
   * Base fields shared with the summary. url is the current request's base URL followed by
   * /projects/ and the key.
   */
  final void project2mapWithoutArchived(Project project, Map<String, Object> hash) {
    hash.put("id", project.getId());
    hash.put("key", project.getKey());
    hash.put("name", project.getName());
    hash.put("url", getSpaceUrl() + "/projects/" + project.getKey());
  }

  /**
   * Converts an issue into its API struct. Optional parts are left out rather than sent empty:
   * parent_issue_id, start_date (Gantt only), hours (burndown only and when set), components,
   * resolution, versions, milestones, users and custom_fields. due_date is the exception and is
   * sent as an empty string when unset.
   */
  final void issue2map(Issue issue, Map<String, Object> hash) {
    DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    // 日付処理用にLocaleContext作成
    LocaleContext locale = LocaleUtil.createLocaleContext(
        getCurrentSpace(),
        getUserSession().getUser());

    hash.put("id", issue.getId());
    Integer parentIssueId = issue.getParentIssueId();
    if (parentIssueId != null)
      hash.put("parent_issue_id", parentIssueId);
    hash.put("key", issue.getKey());
    hash.put("summary", issue.getSummary());
    hash.put("description", emptyStringIfNull(issue.getDescription()));
    // The issue page URL is the base URL plus /view/ and the key.
    hash.put("url", getSpaceUrl() + "/view/" + issue.getKey());

    // 期限日、開始日はAPIでは文字列で渡す（未設定なら空文字を返す）
    hash.put("due_date",
        issue.getLimitDate() != null ? dateFormat.format(issue.getLimitDate()) : "");

    Project project = issue.getProject();
    // Boolean.TRUE.equals treats a null project setting as off.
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
    issueType.put("id", issue.getIssueType().getId());
    issueType.put("name", issue.getIssueType().getName());
    issueType.put("color", issue.getIssueType().getColor());
    hash.put("issueType", issueType);

    Map<String, Object> priority = new HashMap<>();
    priority.put("id", issue.getPriority());
    priority.put("name", issue.getPriorityLocalizedLabel());
    hash.put("priority", priority);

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
    // The status name needs a loaded Status on the issue for its localized label.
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
    // Creation and update times are shifted into the viewer's time zone from the locale context,
    // then formatted as yyyyMMddHHmmss.
    hash.put("created_on", dateTimeFormat.format(locale.shiftTimeZone(issue.getCreated())));
    hash.put("updated_on", dateTimeFormat.format(locale.shiftTimeZone(issue.getUpdated())));

    // Custom fields cost two attribute-service calls per issue, so a findIssue page of 100 issues
    // makes 200 such calls.
    if (getCurrentSpace().getLicence().isAttribute()) {
      List<Map<String, Object>> customFields = getIssueCustomFields(issue);
      if (!customFields.isEmpty())
        hash.put("custom_fields", customFields);
    }
  }

    /**
     * Comment struct with id and content. The shifted timestamps and the author are added only
     * when present.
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
        if (comment.getCreatedUser() != null && comment.getCreatedUser().getId() != null) {
            Map<String, Object> authorHash = new HashMap<String, Object>();
            user2map(comment.getCreatedUser(), authorHash);
            hash.put("created_user", authorHash);
        }
    }

    /**
     * mailNotify is the flag from the request, not something read from the page.
     */
    final void wiki2map(Page wiki, final boolean isMailNotify, Map<String, Object> hash) {
        hash.put("projectId", wiki.getProjectId());
        hash.put("id", wiki.getId());
        hash.put("name", wiki.getName());
        hash.put("content", wiki.getContent());
        hash.put("mailNotify", isMailNotify);
    }

    /**
     * The shared-file, page-attachment, attachment and pull-request-attachment structs all carry
     * just id and name.
     */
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
     * Pull request struct. Optional ids, commits and close/merge times appear only when set, and
     * the time keys are close_at and merge_at. created_on and updated_on are added
     * unconditionally, shifted into the viewer's zone.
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
     * Fills the thread's OperationInfo for import calls. created_user_id and updated_user_id pass
     * through getOperationUserId, and a present created value is parsed as yyyyMMddHHmmss in the
     * zone named by created_timezone. The caller must clear the thread-local afterwards, as the
     * import methods do in finally.
     */
    private void setOperationInfoThreadLocal(Map<String, Object> userHash, Integer projectId) {
        OperationInfo operationInfo = OperationInfoThreadLocal.getOperationInfo();

        Integer createdUserId = getOperationUserId(userHash, "created_user_id", projectId);
        operationInfo.setCreatedUserId(createdUserId);
        Integer updatedUserId = getOperationUserId(userHash, "updated_user_id", projectId);
        operationInfo.setUpdatedUserId(updatedUserId);

        if (userHash.containsKey("created")) {
            try {
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                // TimeZone.getTimeZone reads a zone id it does not know as GMT rather than
                // rejecting it.
                df.setTimeZone(TimeZone.getTimeZone(userHash.get("created_timezone").toString()));
                operationInfo.setCreated(df.parse(userHash.get("created").toString()));
            } catch (ParseException e) {
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.created"));
            }
        }
    }

    /**
     * Returns the requested id only if it parses, the caller may see that user, and the user
     * belongs to the project. Otherwise it returns null, which leaves that operation-info field
     * empty.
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
     * Builds an unsaved Issue from a create request. Missing choices fall back to defaults: the
     * project's first issue type and Priority.PRIORITY_3. Ids or names for types, priorities,
     * categories, versions and milestones that do not resolve, or that the caller cannot read, are
     * dropped without error.
     */
    final Issue prepareNewIssue(Map<String, Object> issueHash, Project project) {
        User user = getUserSession().getUser();
        Issue issue = new Issue();
        if (issueHash.containsKey("projectId") && !StringUtils.isBlank(issueHash.get("projectId").toString())) {
            Integer projectId = XmlRpcUtil.string2integer(issueHash.get("projectId").toString());
            issue.setProjectId(projectId);
            // 親課題
            if (project.getUseParentChildIssue() && issueHash.containsKey("parent_issue_id")
                && XmlRpcUtil.string2integer(issueHash.get("parent_issue_id").toString()) != null) {
                // A parent is accepted only when the project uses parent-child issues and the id
                // parses. validateParentIssue then requires the parent to exist, be in the same
                // project and have no parent itself.
                Integer parentIssueId = XmlRpcUtil.string2integer(issueHash.get("parent_issue_id").toString());
                Issue parentIssue = issueService.getIssueWithoutCommentAndComposite(parentIssueId);
                validateParentIssue(projectId, parentIssue);
                issue.setParentIssueId(parentIssueId);
            }
        } else {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.projectId"));
        }
        // summary is required and must be non-blank. projectId was checked first, so a request
        // missing both reports the project.
        if (issueHash.containsKey("summary") && !StringUtils.isBlank(issueHash.get("summary").toString())) {
            issue.setSummary((String)issueHash.get("summary"));
        } else {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.summary"));
        }
        if (issueHash.containsKey("description")) {
            issue.setDescription((String)issueHash.get("description"));
        }

        // start_date is read only when the project has Gantt enabled; otherwise it is ignored.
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
        // A due date before the start date is rejected; equal dates pass.
        if (startDate != null && limitDate != null && limitDate.before(startDate)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.startDateAndLimitDate"));
        }
        // Estimated/Actual hours is available only when burndown is enabled.
        if (Boolean.TRUE.equals(project.getUseBurndown())) {
            // Hours must match PATTERN_ISSUE_HOURS and lie between 0 and 999 inclusive. A value
            // that matches the pattern but parses to 1000 is still rejected. Without burndown, the
            // hours keys are ignored.
            if (issueHash.containsKey("estimated_hours")) {
                String estimatedHoursString = issueHash.get("estimated_hours").toString();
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

        // issueTypeId wins over issueType. An id or name not in the project's list leaves the type
        // unset, so the default below applies.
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

        if (issue.getIssueTypeId() == null) { // デフォルトをセット（一番上の種別＝初期値）
            // The default is the first type in the service's order.
            issue.setIssueTypeId(issueTypes.get(0).getId());
        }

        // priorityId wins over priority. Names are compared with the localized label, so they
        // depend on the caller's language.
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
            if (componentIdObj instanceof Object[]) {
                componentIds = XmlRpcUtil.objectArray2integerArray((Object[])componentIdObj);
            } else if (componentIdObj instanceof Object) {
                componentIds = new Integer[] { XmlRpcUtil.string2integer(componentIdObj.toString()) };
            }
            // An id is kept only if the caller can read the category and it belongs to this
            // project.
            for (Integer componentId : componentIds) {
                Component component = componentService.getComponent(componentId);
                if (authorizationService.canReadComponent(user, component)) {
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
            // Names are matched against this project's categories only, and every category with a
            // matching name that the caller can read is added.
            for (String componentName : componentNames) {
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
            // Version and milestone ids both resolve through versionService, and they must be
            // readable and belong to this project.
            for (Integer versionId : versionIds) {
                Version version = versionService.getVersion(versionId);
                if (authorizationService.canReadVersion(user, version)) {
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
                // Name lookups for versions and milestones use the project's version list fetched
                // once above.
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
        // An assignerId is applied only if the caller can see that user and the user is in the
        // project; otherwise no assigner is set.
        if (issueHash.containsKey("assignerId")) {
            Object assignerIdObj = issueHash.get("assignerId");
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

  /**
   * 課題更新するためのIssueを作成する
   */
  final Issue prepareUpdateIssue(Map<String, Object> map) {
    // Loads an issue by key and applies the request on top of it. Absent keys keep the stored
    // value, and present keys with an empty value (per hasValue) clear the field where clearing is
    // possible. Unlike prepareNewIssue there are no defaults: issue type and priority must end up
    // set. The issue is not saved here.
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

    // Rights are checked on the loaded issue before any field is touched.
    if (!authorizationService.canEditIssue(getUserSession().getUser(), issue.getId())) {
      log.warn("権限のないユーザがXML-RPCで課題を更新しようとしました。[user.id=" + getUserSession().getUser().getId() + ", issue.id=" + issue.getId() + "]");
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.issueNotFound"));
    }

    Project project = issue.getProject();

    // Parent changes apply only when the project uses parent-child issues. An empty value detaches
    // the issue from its parent.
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

    // A present but blank summary is an error; an absent one keeps the current summary.
    if (map.containsKey("summary") && StringUtils.isBlank(map.get("summary").toString())) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.summary"));
    }

    if (map.containsKey("summary")) {
      issue.setSummary((String) map.get("summary"));
    }

    if (map.containsKey("description")) {
      issue.setDescription((String) map.get("description"));
    }

    // Ignored entirely when the project has no Gantt. An empty value clears the start date.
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

    Date startDate = issue.getStartDate();
    Date limitDate = issue.getLimitDate();
    // The order check runs on the merged values, so sending only a due date earlier than the
    // stored start date fails.
    if (startDate != null && limitDate != null && limitDate.before(startDate)) {
      throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.startDateAndLimitDate"));
    }

    // Same hour rules as for new issues, except that an empty value clears the hours.
    if (Boolean.TRUE.equals(project.getUseBurndown())) {
      if (map.containsKey("estimated_hours")) {
        Object obj = map.get("estimated_hours");
        if (hasValue(obj)) {
          String estimatedHoursString = obj.toString();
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

    List<IssueType> issueTypes = issueTypeService.getIssueTypes(issue.getProjectId());

    IssueType issueType;
    // An issueTypeId not in the project's list leaves the current type in place. The check below
    // therefore fails only if the loaded issue had no type.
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
    // An unknown priorityId or priority name leaves the current priority. The null check then
    // fails only when no priority was stored.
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

    List<Integer> componentIdList = new ArrayList<Integer>();
    // Present with a value, the categories are replaced by the resolved ids; present but empty,
    // they are cleared; absent, the stored ones are kept.
    if (map.containsKey("componentId")) {
      Object obj = map.get("componentId");
      if (hasValue(obj)) {
        Integer[] componentIds = new Integer[0];
        if (obj instanceof Object[]) {
          componentIds = XmlRpcUtil.objectArray2integerArray((Object[]) obj);
        } else if (obj instanceof Object) {
          componentIds = new Integer[]{XmlRpcUtil.string2integer(obj.toString())};
        }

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

        for (String componentName : componentNames) {
          for (Component component : components) {
            if (component.getName().equals(componentName) && authorizationService.canReadComponent(user, component)) {
              componentIdList.add(component.getId());
            }
          }
        }
      }
    } else {
      // A list view over the stored ids. It is only read and then copied back into a new array.
      componentIdList = Arrays.asList(issue.getComponentIds());
    }

    issue.setComponentIds(componentIdList.toArray(new Integer[componentIdList.size()]));

    // Fetched once for both the version and milestone name lookups.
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

    // An empty assignerId clears the assigner. A non-empty one that is unreadable or not a project
    // member leaves the current assigner.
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

    // resolutionId is applied without checking it against the resolution list; an empty value
    // clears it.
    if (map.containsKey("resolutionId")) {
      Object obj = map.get("resolutionId");
      if (hasValue(obj)) {
        Integer resolutionId = XmlRpcUtil.string2integer(obj.toString());
        if (resolutionId != null) {
          issue.setResolutionId(resolutionId);
        }
      } else {
        issue.setResolutionId(null);
      }
    }

    return issue;
  }

  /**
   * Reads repositoryId, summary, description, base, branch, issueId and assignerId. The four text
   * fields are required and throw when blank. The status starts at OPEN, and issueId and
   * assignerId may be null.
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
   * Copies every present key onto the loaded pull request and returns the same object. summary and
   * description may not be blank when sent; the other values are set as given.
   */
  private PullRequest prepareUpdatePullRequest(PullRequest pullRequest, Map<String, Object> map) {

    // closedAt and mergedAt use yyyy-MM-dd HH:mm:ss, not the compact formats the rest of this API
    // uses.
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
   * Linear scan of statusService.getStatuses for the id. updateIssue and importUpdateIssue use it
   * to skip unknown status ids.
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
    // Minimal user struct: id and name, with a null name sent as an empty string. A null user
    // leaves the map untouched.
    if (user == null) {
      return;
    }
    hash.put("id", user.getId());
    hash.put("name", emptyStringIfNull(user.getName()));
  }

  /**
   * Adds lang and updated_on to the minimal struct. lang is the target user's language key, while
   * updated_on is shifted into the viewer's time zone.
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
   * A null component gives an empty map.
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
    // start_date and due_date are included only when set, both as yyyyMMdd; archived is always
    // included.
    Map<String, Object> map = new HashMap<>();
    if (version == null) {
      return map;
    }
    map.put("id", version.getId());
    map.put("name", version.getName());
    Date startDate = version.getStartDate();
    Date dueDate = version.getReferenceDate();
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
    // name is the status's localized label, and count is the number the DTO carries.
    Map<String, Object> map = new HashMap<String, Object>();
    if (scd == null) {
      return map;
    }
    map.put("id", scd.getId());
    map.put("name", scd.getLocalizedLabel());
    map.put("count", scd.getCount());

    return map;
  }

    // -------------------------------------------------------------------------
    // internal methods
    // -------------------------------------------------------------------------

    /**
     * Convert PullRequestComment to Map
     */
    final Map<String, Object> pullRequestComment2map(PullRequestComment comment)
    {
        // Same shape and time handling as comment2map, for pull request comments.
        Map<String, Object> map = new HashMap<String, Object>();
        DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());

        map.put("id", comment.getId());
        map.put("content", comment.getContent());

        if (comment.getCreated() != null) {
            map.put("created_on", timestampFormat.format(locale.shiftTimeZone(comment.getCreated())));
        }

        if (comment.getUpdated() != null) {
            map.put("updated_on", timestampFormat.format(locale.shiftTimeZone(comment.getUpdated())));
        }

        if (comment.getCreatedUser() != null && comment.getCreatedUser().getId() != null) {
            Map<String, Object> createdUser = new HashMap<String, Object>();
            user2map(comment.getCreatedUser(), createdUser);
            map.put("created_user", createdUser);
        }

        return map;
    }

    /**
     * Looked up from the Seasar singleton container on every call instead of kept in a field, so
     * each call gets whatever UserSession the container resolves at that moment.
     */
    private final UserSession getUserSession()
    {
        return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    }

    /**
     * Space of the current BacklogContext from the same container. Most methods call it several
     * times per request.
     */
    private final Space getCurrentSpace()
    {
        return ((BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class)).getSpace();
    }

    /**
     * Base URL of the current servlet request, on which the project and issue URLs are built.
     */
    private final String getSpaceUrl()
    {
        return ServletUtil.getBaseUrl(SingletonS2ContainerFactory.getContainer().getRequest()).toString();
    }

    /**
     * 与えられたオブジェクトがNULLの場合は空文字列、それ以外の場合はtoString()した文字列を返す。
     */
    private final String emptyStringIfNull(Object o)
    {
        // Lets the priority-name comparison work on an empty string instead of a null.
        if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }

    /**
     * 与えられたキーからメッセージを解決する。
     * 
     * @param key
     *            キー
     * @param args
     *            メッセージに埋め込む値
     * @return メッセージ
     */
    private final String getText(String key, Object... args)
    {
        // Resolves messages through BaseService's TextProvider. The arguments are passed as a
        // list, so getText(key, a, b) fills the placeholders with a and b, and getText(key) passes
        // an empty list.
        TextProvider text = getTextProvider();
        return text.getText(key, Arrays.asList(args));
    }

    private final boolean isValidStatusId(Integer statusId)
    {
        // Range check only: 1 to 4 pass, while 0 or 5 fail. switchStatus uses it before the
        // workflow check.
        return statusId != null && statusId >= 1 && statusId <= 4;
    }

    private final boolean isValidIsueKey(String issueKey)
    {
        // Full-string match against PATTERN_ISSUE_KEY; null is invalid.
        if (issueKey == null) return false;
        Matcher m = PATTERN_ISSUE_KEY.matcher(issueKey);
        return m.matches();
    }

    private final boolean isValidVersionName(String name)
    {
        // length counts UTF-16 code units, so 40 characters outside the Basic Multilingual Plane
        // count as 80.
        return name.length() >= 1 && name.length() <= 40;
    }

    private final boolean isValidComponentName(String name)
    {
        return name.length() >= 1 && name.length() <= 40;
    }

    private final boolean isValidIssueTypeName(String name)
    {
        // Issue type names are limited to 20 characters, a tighter limit than category and version
        // names.
        return name.length() >= 1 && name.length() <= 20;
    }

    private String getEntryToString(Map<String, Object> map, String key)
    {
        // Returns null for a null map or key, a missing key or a null value; otherwise the value's
        // toString. For example, Integer 12 becomes "12".
        if (map == null || key == null || !map.containsKey(key)) return null;
        Object o = map.get(key);
        if (o == null) return null;
        return o.toString();
    }

    private byte[] getEntryToByteArray(Map<String, Object> map, String key)
    {
        // Only a byte[] value is returned; a string or any other type gives null.
        if (map == null || key == null || !map.containsKey(key)) return null;
        Object o = map.get(key);
        if (o instanceof byte[]) return (byte[]) o;
        return null;
    }

    private final boolean hasValue(Object o)
    {
        // The empty-value test behind "clear this field": null and "" are empty, while " " counts
        // as a value.
        return o != null && StringUtils.isNotEmpty(o.toString());
    }

    private final String getRealPath(String path)
    {
        // File-system path of a web-app resource, used for the bundled icons.
        return SingletonS2ContainerFactory.getContainer().getServletContext().getRealPath(path);
    }

    private final String formatVersionReferenceDate(Version v)
    {
        // The reference date as yyyyMMdd, or "" when it is unset.
        if (v.getReferenceDate() == null) return "";
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(v.getReferenceDate());
    }

    /**
     * Reads a user's icon into a struct with id, content_type, data and updated_on. Icons whose
     * path starts with "icons/" are files inside the web application; others come from S3 or the
     * local icon directory, depending on useS3Icon. A missing or unreadable file yields empty
     * data, and content_type may then be null.
     */
    private final Map<String, Object> getUserIcon(User user)
    {
        File iconFile = null;
        byte[] data = new byte[0];
        String contentType = null;
        if (user.getIcon().startsWith("icons/")) {
            iconFile = new File(getRealPath("/" + user.getIcon()));
            contentType = ImageUtils.getContentType(ImageUtils.createImageInputStream(iconFile));
        } else if (useS3Icon) {
            log.debug("[S3-IMAGE] download from s3.");
            MutablePair<File, String> imageData = loadUserIconFromS3(user);
            iconFile = imageData.getLeft();
            contentType = imageData.getValue();
        } else {
            MutablePair<File, String> imageData = loadUserIconFromLocal(user);
            iconFile = imageData.getLeft();
            contentType = imageData.getValue();
        }

        // An IOException while reading is logged, and the empty array is kept.
        if (iconFile != null && iconFile.canRead()) {
            try {
                data = FileUtils.readFileToByteArray(iconFile);
            } catch (IOException e) {
                log.error(e, e);
            }
        }

        Map<String, Object> ret = new HashMap<>(3);
        ret.put("id", user.getId());
        ret.put("content_type", contentType);
        ret.put("data", data);

        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());
        // updated_on is shifted into the viewer's time zone.
        ret.put("updated_on", new SimpleDateFormat("yyyyMMddHHmmss").format(locale.shiftTimeZone(user.getUpdated())));

        return ret;
    }

    private final MutablePair<File, String> loadUserIconFromLocal(User user)
    {
        File iconFile = null;
        String contentType = null;

        // Finds the icon in the space's icon directory by file-name prefix.
        File iconDir = spaceResourceLocatorService.getUserIconDirectory(user.getSpaceId());
        // ユーザーIDの後に "." が続くファイルのみを対象とする
        File[] files = iconDir.listFiles((file, name) -> name.toLowerCase().startsWith(user.getId() + "."));
        // Exactly one match is required; with none, or with several such as 42.png and 42.jpg, no
        // file is chosen. The prefix includes the dot, so for user 42 a file named 420.png does
        // not match. Names are lower-cased before the test.
        if (files != null && files.length == 1) {
            iconFile = files[0];
            contentType = ImageUtils.getContentType(ImageUtils.createImageInputStream(iconFile));
        }
        
        MutablePair<File, String> data = new MutablePair<>(iconFile, contentType);
        return data;
    }

    private final MutablePair<File, String> loadUserIconFromS3(User user)
    {
        // The space part of the key is the MD5 hex of the space id written in binary; for example,
        // id 5 hashes the string "101".
        String spaceHash = DigestUtils.md5Hex(Integer.toBinaryString(user.getSpaceId()));
        // The key prefix is the icon folder, the user id and a dot. The newest object under that
        // prefix is downloaded.
        String prefix = spaceResourceLocatorService.getUserIconS3Key(spaceHash) + '/' + user.getId() + '.';
        S3ObjectSummary s3ObjectSummary = s3DownloadSupport.getLatestS3ObjectSummary(prefix);
        S3Object obj = s3DownloadSupport.getS3Object(s3ObjectSummary);
        
        // The download is written to the space's temporary directory, in a file named by the user
        // id.
        String path = spaceResourceLocatorService.getTempDirectory(spaceHash).getAbsolutePath() + File.separator + user.getId(); 
        File iconFile = s3DownloadSupport.getFile(obj, path);
        
        // The content type comes from the S3 object's metadata, not from reading the file.
        MutablePair<File, String> data = new MutablePair<>(iconFile, obj.getObjectMetadata().getContentType());
        
        return data;
    }

    /**
     * Builds the custom_fields list for issue2map: one struct per definition of the issue's type,
     * with id, name, type_id, description and required. List-type fields get values (the selected
     * items), allow_input and, when allowed, other_text. All other types get a single value
     * string.
     */
    protected List<Map<String, Object>> getIssueCustomFields(Issue issue)
    {
        List<Map<String, Object>> customFields = new ArrayList<>();

        // アトリビュートを取得する
        List<AttributeValue> attrValues = attributeService.getAttributeValues(issue.getId());

        // 課題種別に対応するアトリビュートを取得する
        List<AttributeDef> attrList = attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());

        for (AttributeDef def : attrList) {
            Map<String, Object> customField = new HashMap<>();
            // CustomFieldUIType supplies type_id and decides whether other_text may be reported.
            CustomFieldUIType uiType = CustomFieldUIType.create(def);
            // アトリビュートの設定
            customField.put("id", def.getId());
            customField.put("name", def.getLabel());
            customField.put("type_id", uiType.getId());
            customField.put("description", def.getDescription());
            customField.put("required", def.isRequired());

            // カスタムフィールドの値を設定する
            AttributeValue attributeValue = findAttributeValue(attrValues, def);
            AttributeType type = AttributeType.get(def.getAttributeTypeId());
            if (type == AttributeType.LIST) {
                List<Map<String, Object>> items = new ArrayList<>();
                // The casts rely on LIST definitions and values being ListAttributeDef and
                // ListAttributeValue. A missing value stays null and yields an empty item list.
                ListAttributeValue listAttrValue = (ListAttributeValue) attributeValue;
                ListAttributeDef listAttrDef = (ListAttributeDef) def;
                // アイテムの一覧を取得する
                items.addAll(getCustomFieldItems(listAttrValue, listAttrDef));
                if (listAttrValue != null && listAttrValue.hasOtherText() && uiType.canOtherText()) {
                    // その他のカスタムフィールド値が存在する場合、情報をセットする
                    customField.put("other_text", listAttrValue.getOtherText());
                }

                customField.put("allow_input", listAttrDef.isAllowInput());
                customField.put("values", items);
            } else {
                // 文字列から値を取得する
                String value = getCustomFieldValue(type, attributeValue);
                // The value is "" when the issue has no value for the field.
                customField.put("value", value);
            }
            // カスタムフィールドの一覧に追加
            customFields.add(customField);
        }
        return customFields;
    }

    /**
     * カスタムフィールドの値を取得する
     * 
     * @param type
     *            カスタムフィールドのタイプ
     * @param attributeValue
     *            取得するカスタムフィールドの値
     * @return カスタムフィールドの値
     */
    private String getCustomFieldValue(AttributeType type, AttributeValue attributeValue)
    {
        if (attributeValue == null) return "";

        // Only DATE values are reformatted, through XmlRpcUtil.toApiCustomFieldDateFormat; the
        // other types return the stored text as is.
        if (type == AttributeType.DATE) {
            // 日付の場合
            String value = attributeValue.getTextValue();

            // 日付フォーマットを変更
            return XmlRpcUtil.toApiCustomFieldDateFormat(value);
        } else {
            return attributeValue.getTextValue();
        }
    }

    /**
     * カスタムフィールドのアイテムを取得する
     * 
     * @param listAttrValue
     *            カスタムフィールドの値
     * @param listAttrDef
     *            カスタムフィールド
     * @return カスタムフィールドのアイテム
     */
    protected List<Map<String, Object>> getCustomFieldItems(ListAttributeValue listAttrValue, ListAttributeDef listAttrDef)
    {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        if (listAttrValue == null) {
            return items;
        }

        // リスト系の属性値（ID）を取得
        List<Integer> identities = listAttrValue.getIdentities();
        // リスト系の属性一覧を取得
        Map<Integer, ListItem> listItemMap = listAttrDef.getItemMap();
        // The output order follows the value's id list, not the definition's item order.
        for (Integer id : identities) {
            Map<String, Object> itemMap = new HashMap<String, Object>();
            ListItem item = listItemMap.get(id);
            if (item == null) {
                // 対応する属性がない場合は、スキップ
                continue;
            }
            itemMap.put("id", item.getId());
            itemMap.put("name", item.getLabel());
            items.add(itemMap);
        }

        return items;
    }

    /**
     * アトリビュートの定義（{@link AttributeDef}）に対応するアトリビュートの値（{@link AttributeValue}）を取得する。
     * 
     * @param values
     *            アトリビュートの値（{@link AttributeValue}）一覧
     * @param def
     *            アトリビュートの定義（{@link AttributeDef}）
     * @return 対応する {@link AttributeValue}。対応する {@link AttributeValue} が存在しない場合はnull。
     */
    protected AttributeValue findAttributeValue(List<AttributeValue> values, AttributeDef def)
    {
        // Comparing intValue avoids comparing Integer objects by identity; the first match in list
        // order wins.
        for (AttributeValue value : values) {
            if (value.getAttributeId().intValue() == def.getId().intValue()) {
                return value;
            }
        }

        return null;
    }

    /**
     * API用のカスタムフィールドの値を、課題作成、及び課題更新で使用できるアトリビュートの値（{@link AttributeValue}）に変換する。
     * 
     * @param issue
     *            アトリビュートを取得する課題。
     * @param issueMap
     *            課題のフィールド値。「custom_fields」が存在しない場合は省略する。
     * @return アトリビュートの値（{@link AttributeValue}）一覧
     */
    protected List<AttributeValue> convertAttributeValues(Issue issue, Map<String, Object> issueMap)
    {
        // 課題の更新や登録時の場合、custom_fields値を取得する
        Object customFieldsObj = issueMap.get("custom_fields");
        // 配列要素を取得する
        Object[] customFieldsValues = XmlRpcUtil.object2Array(customFieldsObj);
        // リクエストのカスタムフィールドの値を取得する
        List<AttributeValue> requestValues = getRequestAttributeValues(customFieldsValues);

        // 課題種別に対応するアトリビュートの定義を取得する
        Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(issue.getProjectId(), issue.getIssueTypeId());

        // 課題更新時の場合、カスタムフィールドの値を取得する
        List<AttributeValue> updatedValues = getUpdateAtributeValues(issue);

        // 取得したカスタムフィールドの値を、リクエストのカスタムフィールドの値とマージする
        List<AttributeValue> mergedValues = mergeAttributeValues(attributeMap, requestValues, updatedValues);

        // カスタムフィールドのバリデーションを行う
        validateCustomField(attributeMap, mergedValues);

        // Reads custom_fields, converts them, merges them over the issue's stored values, drops
        // values for attributes the issue type does not define, then validates. For a new issue,
        // which has no id, only request values remain. The definitions come from the type already
        // set on the issue, so a type change in the same request uses the new type's fields.
        return mergedValues;
    }

    /**
     * カスタムフィールドの値を取得する
     * 
     * @param issue
     *            課題
     */
    protected List<AttributeValue> getUpdateAtributeValues(Issue issue)
    {
        // 課題IDが無い場合は、カスタムフィールドの値は無し
        Integer issueId = issue.getId();
        // Copied into a new ArrayList because mergeAttributeValues removes and adds entries in
        // place.
        if (issueId == null) {
            return new ArrayList<AttributeValue>();
        }
        return new ArrayList<AttributeValue>(attributeService.getAttributeValues(issue.getId()));
    }

    /**
     * 取得したカスタムフィールドの値を、リクエストのカスタムフィールドの値とマージする
     * 
     * @param attributeMap
     *            アトリビュートの定義
     * @param requestValues
     *            リクエストのカスタムフィールドの値
     * @param updatedValues
     *            取得したカスタムフィールドの値
     * @return マージしたカスタムフィールドの値
     */
    protected List<AttributeValue> mergeAttributeValues(Map<Integer, AttributeDef> attributeMap, List<AttributeValue> requestValues, List<AttributeValue> updatedValues)
    {
        // Request values replace stored ones with the same attribute id. Values whose attribute is
        // not in attributeMap are then removed, and the rest get a field name and a version. For
        // example, stored {1:a, 2:b}, request {2:c, 3:d}, and a type defining 1 and 2 give [1:a,
        // 2:c].
        List<AttributeValue> removeValues = new ArrayList<AttributeValue>();
        for (final AttributeValue requestValue : requestValues) {
            // リクエストで送信された属性に対応する登録済みの属性値を取得する
            AttributeValue duplicateValue =
                    (AttributeValue) CollectionUtils.find(updatedValues, new Predicate() {
                        public boolean evaluate(Object object) {
                            AttributeValue value = (AttributeValue) object;
                            return requestValue.getAttributeId().equals(value.getAttributeId());
                        }
                    });
            if (duplicateValue != null) {
                // 属性値を更新する
                removeValues.add(duplicateValue);
            }
        }
        // 更新の属性値を削除する
        updatedValues.removeAll(removeValues);
        // 属性値を追加する
        updatedValues.addAll(requestValues);

        for (Iterator<AttributeValue> it = updatedValues.iterator(); it.hasNext(); ) {
            AttributeValue value = it.next();
            // アトリビュートのフィールド名、アトリビュートの属性バージョンを設定する
            AttributeDef def = attributeMap.get(value.getAttributeId());
            if (def == null) {
                it.remove();
                continue;
            }
            // For example, attribute 12 gets the field name field_12.
            value.setFieldName("field_" + value.getAttributeId());
            // The definition's update time in milliseconds is stored as the attribute version.
            value.setAttributeVersion(def.getUpdated().getTime());
        }
        return updatedValues;
    }

    /**
     * APIのリクエストから送信されたカスタムフィールドの値を属性の値（{@link AttributeValue}）に変換する。
     * 
     * @param customFieldsValues
     *            課題のフィールド値。「custom_fields」が存在しない場合は省略する。
     * @return アトリビュートの値（{@link AttributeValue}）一覧
     */
    protected List<AttributeValue> getRequestAttributeValues(Object[] customFieldsValues)
    {
        // Each custom_fields entry must be a struct with an id naming an existing attribute; other
        // entries are skipped. CustomFieldValueConverterFactory picks the converter per attribute.
        // Conversion problems are reported later through isConversionError in validateCustomField.
        List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

        for (Object customFieldObj : customFieldsValues) {
            if (customFieldObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> customFieldMap = (Map<String, Object>) customFieldObj;
                Integer attributeId =
                        XmlRpcUtil.string2integer(getEntryToString(customFieldMap, "id"));
                if (attributeId == null) {
                    continue;
                }
                Attribute attribute = attributeService.getAttribute(attributeId);
                if (attribute == null) {
                    continue;
                }

                // API用の形式を属性の値（{@link AttributeValue}）に変換する
                CustomFieldValueConverter converter = CustomFieldValueConverterFactory.create(attribute);
                AttributeValue value = converter.convert(customFieldMap);
                // 属性値のフィールド名を設定する
                value.setFieldName("field_" + attribute.getId());
                attributeValues.add(value);
            }
        }

        return attributeValues;
    }

    /**
     * カスタムフィールドのバリデーションを実行する
     * 
     * @param attributeMap
     *            カスタムフィールド
     * @param attributes
     *            カスタムフィールドの値
     */
    protected void validateCustomField(Map<Integer, AttributeDef> attributeMap, List<AttributeValue> attributes)
    {
        // 値が指定されていないと登録できない必須のアトリビュートに対して、アトリビュートの値が指定されるかの確認を行う
        for (final AttributeDef attributeDef : attributeMap.values()) {
            // Runs in two passes. First, every required definition must have a value in the list,
            // and none of its values may carry a conversion error. Then AttributeValidationVisitor
            // checks each non-empty value, and the first value that leaves a field error aborts
            // with that attribute's id.
            if (attributeDef.isRequired()) {
                // 必須アトリビュートの定義に対応する、属性値を抽出する
                Collection<AttributeValue> values = CollectionUtils.select(attributes, new Predicate() {
                    public boolean evaluate(Object object) {
                        AttributeValue value = (AttributeValue) object;
                        return attributeDef.getId().equals(value.getAttributeId());
                    }
                });

                // API呼び出し形式だと、値が指定されていない場合、何も値がセットされないので、エラーとなる
                if (values.isEmpty()) {
                    // Raised when a required field has no value at all, neither stored nor sent.
                    throw new XmlRpcRuntimeException(getText("err.xmlrpc.required.attribute.id", attributeDef.getId()));
                }

                // 変換エラーの確認
                CollectionUtils.forAllDo(values, new Closure() {
                    public void execute(Object input) {
                        AttributeValue value = (AttributeValue) input;
                        if (value.isConversionError()) {
                            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.attribute.id", attributeDef.getId()));
                        }
                    }
                });
            }
        }

        // 値が指定されているアトリビュートに対して、入力値の検証を行う
        AttributeValidationVisitor validator = new AttributeValidationVisitor(attributeMap);
        // One ValidationAwareSupport collects errors for all values. The loop throws at the first
        // error, so no later value is checked against a collector that already holds errors.
        ValidationAwareSupport action = new ValidationAwareSupport();
        for (AttributeValue value : attributes) {

            // Empty values skip the content checks; whether they are required was settled in the
            // first pass.
            if (value.isValueEmpty()) {
                continue;
            }

            // 入力検証を行う
            value.accept(validator, action);

            // エラーが存在する場合は、エラーメッセージを返却する
            if (action.hasFieldErrors()) {
                // 最初のエラーのみを返す
                AttributeDef attributeDef = attributeMap.get(value.getAttributeId());
                throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalid.attributeId", attributeDef.getId()));
            }
        }
    }

    /**
     * API用のパラメータ（マップ形式）をアトリビュートの検索条件(Solr用)へ変換する。
     * 
     * @param projectId
     *            プロジェクトID
     * @param conditionMap
     *            API用のパラメータ（マップ形式）
     * @return アトリビュートの検索条件
     */
    protected List<AttributeQuery> createAttributeQueries(Integer projectId, Map<String, Object> conditionMap)
    {
        // アトリビュート定義を取得する
        Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(projectId);
        // Turns custom_fields search entries into attribute queries. Definitions come from the
        // whole project, not from one issue type. Entries that are not structs, lack an id or name
        // no definition are skipped, and entries that convert to no condition are left out.
        List<AttributeQuery> queries = new ArrayList<AttributeQuery>();

        // 配列要素を取得する
        Object[] customFieldsObj = XmlRpcUtil.object2Array(conditionMap.get("custom_fields"));
        // 条件フィールドを取得する
        for (Object customFieldObj : customFieldsObj) {
            if (customFieldObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> customFieldMap = (Map<String, Object>) customFieldObj;
                // アトリビュートIDを取得する
                if (!customFieldMap.containsKey("id")) continue;
                Integer id = XmlRpcUtil.string2integer(customFieldMap.get("id").toString());
                if (id == null) continue;
                // アトリビュート定義を取得する
                AttributeDef def = attributeMap.get(id);
                if (def == null) continue;

                // アトリビュートの検索条件(Solr用)へ変換する
                AttributeQuery query = createAttributeQuery(customFieldMap, def);
                if (query != null) {
                    // 検索条件から空条件を除外して追加
                    queries.add(query);
                }
            }
        }
        return queries;
    }

    /**
     * API用のカスタムフィールドの検索条件を属性の検索条件（{@link AttributeQuery}）に変換する。
     * 
     * @param customFieldMap
     *            API用のカスタムフィールドの検索条件
     * @param def
     *            アトリビュートの定義
     * @return アトリビュートの検索条件（{@link AttributeQuery}）。空条件又は変換できないような条件である場合は、<code>null</code>。
     */
    protected AttributeQuery createAttributeQuery(Map<String, Object> customFieldMap, AttributeDef def)
    {
        // Converts one custom_fields entry according to the attribute type. TEXT needs at least
        // one value; NUMERIC and DATE take optional min and max, with DATE bounds converted to the
        // internal format. LIST takes values plus the other_text and unset flags. Any other type
        // throws IllegalArgumentException.
        Integer id = def.getId();
        AttributeType type = AttributeType.get(def.getAttributeTypeId());
        // The definition's update time goes into every query alongside the id.
        Long attributeTime = def.getUpdated().getTime();

        if (type == AttributeType.TEXT) {
            // 値を取得する
            String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
            if (ArrayUtils.isEmpty(values)) {
                // 値が未指定の場合、検索条件から除外する
                return null;
            }
            return type.createQuery(id, attributeTime, values);

        } else if (type == AttributeType.NUMERIC) {
            // キーが存在しない場合、未指定として扱う
            String min = customFieldMap.containsKey("min") ? customFieldMap.get("min").toString() : null;
            // A missing bound stays null, so sending min alone leaves the upper end open.
            String max = customFieldMap.containsKey("max") ? customFieldMap.get("max").toString() : null;
            String[] origin = {min, max};
            return type.createQuery(id, attributeTime, origin);

        } else if (type == AttributeType.DATE) {
            // API用の日付フォーマットを内部用フォーマットへ変更する
            String min = customFieldMap.containsKey("min") ? customFieldMap.get("min").toString() : null;
            String max = customFieldMap.containsKey("max") ? customFieldMap.get("max").toString() : null;
            String[] origin = {XmlRpcUtil.toSystemCustomFieldDateFormat(min), XmlRpcUtil.toSystemCustomFieldDateFormat(max)};
            return type.createQuery(id, attributeTime, origin);
        } else if (type == AttributeType.LIST) {
            // 値を取得する(配列を保持している)
            // CAUTION: 検索条件の値が、空の場合、「未指定」として扱う
            String[] values = XmlRpcUtil.object2stringArray(customFieldMap.get("values"));
            // その他のアイテムを検索対象とするフラグ
            boolean otherText = customFieldMap.containsKey("other_text") ? Boolean.valueOf(customFieldMap.get("other_text").toString()) : false;
            // 未設定のアイテムを検索対象とするフラグ
            boolean unset = customFieldMap.containsKey("unset") ? Boolean.valueOf(customFieldMap.get("unset").toString()) : false;

            // 条件値を構築する
            List<String> valueList = new ArrayList<String>(Arrays.asList(values));
            // Selecting the "other" item adds Integer.MAX_VALUE as a value, and unset adds -1. For
            // example, values [] with other_text true yields ["2147483647"], and a query is built.
            if (otherText) {
                // その他アイテムの場合、所定の値を追加する
                valueList.add(String.valueOf(Integer.MAX_VALUE));
            }
            if (unset) {
                // 未設定の場合も、所定の値を追加する
                valueList.add(String.valueOf(-1));

            }
            String[] newValues = valueList.toArray(new String[valueList.size()]);
            // The condition is dropped only when there are no values and unset is false; unset
            // alone produces a query holding just -1.
            if (ArrayUtils.isEmpty(newValues) && !unset) {
                // 値が未指定の場合、検索条件から除外する
                return null;
            }

            return type.createQuery(id, attributeTime, newValues);

        } else {
            throw new IllegalArgumentException("not supported attribute def:" + def.getAttributeTypeId());
        }

    }

    /**
     * API用のソートキーをアトリビュートのソートキーへ変換する。
     * 
     * @param sort
     *            ソートキー（例：custom_field_1）
     * @return ソートキー（例：attribute_1）
     */
    protected String toSystemAttributeSortName(String sort)
    {
        // The key is lower-cased first, so CUSTOM_FIELD_12 also becomes attribute_12. A key
        // without that prefix comes back lower-cased but otherwise unchanged; for example, STATUS
        // becomes status.
        return sort.toLowerCase().replaceAll("^custom_field_(\\d+)", "attribute_$1");
    }

    /**
     * 親課題のバリデーション。
     * 
     * @param parentIssue
     *            親課題
     */
    private void validateParentIssue(Integer projectId, Issue parentIssue)
    {
        // Allows one level of nesting only: the parent must exist, be in the given project and
        // have no parent of its own. A child of a child therefore cannot be created.
        if (parentIssue == null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.notFoundParentIssue"));
        }
        if (!parentIssue.getProjectId().equals(projectId)) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.parentIssueInNotSameProject"));
        }
        if (parentIssue.getParentIssueId() != null) {
            throw new XmlRpcRuntimeException(getText("err.xmlrpc.invalidParentIssue"));
        }
    }
}
