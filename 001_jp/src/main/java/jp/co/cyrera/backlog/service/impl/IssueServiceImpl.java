/*
 * Runs the whole life of an issue: creating it, reading it, searching, updating one or many at a
 * time, deleting it, and building its timeline and parent/child views. Every write follows the
 * same order. The old state is reloaded, the issue summary row is replaced, the issue row and its
 * component and version links are written, the old and new issue are compared into a Changelog
 * carried by a Comment, and then activity, activity notifications, mail and push follow. Searches
 * fill in the FindIssueCondition first, with display strings and with issue ids from the full-text
 * and attribute index, and then query the DAO limited to the user's projects. Bulk updates only
 * write a log per issue, and completeTransaction later sends mail per project. The container
 * injects all collaborators through setters, and the methods change the Issue and Comment objects
 * passed to them.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;
import com.opensymphony.xwork.ValidationAwareSupport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.AttachmentDao;
import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.IssueRevisionDao;
import jp.co.cyrera.backlog.dao.IssueSharedFileLinkDao;
import jp.co.cyrera.backlog.dao.OverdueIssueDtoDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.ProjectUserDao;
import jp.co.cyrera.backlog.dao.RepositoryDao;
import jp.co.cyrera.backlog.dao.RevisionDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.AttributeQueryVisitorSupport;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.DateAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.dto.attribute.NumericAttributeQuery;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeQuery;
import jp.co.cyrera.backlog.dto.summarymail.OverdueIssueDto;
import jp.co.cyrera.backlog.dto.timeline.ActivityType;
import jp.co.cyrera.backlog.dto.timeline.IssueTimeLine;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Changelog;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.CommitInfo;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Entity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateLog;
import jp.co.cyrera.backlog.entity.IssueMultiUpdateTransaction;
import jp.co.cyrera.backlog.entity.IssueRevision;
import jp.co.cyrera.backlog.entity.JobQueue;
import jp.co.cyrera.backlog.entity.Namable;
import jp.co.cyrera.backlog.entity.NotificationInfo;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.Revision;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.job.DeleteSolrIssueIndexJob;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.IssueLinkService;
import jp.co.cyrera.backlog.service.IssueMultiUpdateService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueSummaryService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.StarService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.service.job.JobParameterService;
import jp.co.cyrera.backlog.service.job.JobQueueService;
import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.util.ChangelogConverter;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.XmlUtil;
import jp.co.cyrera.backlog.util.json.JsonToIssueConverter;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;
import jp.co.cyrera.backlog.webwork.validator.AttributeSearchValidationVisitor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.util.ResourceUtil;

/**
 * Holds no per-request state apart from the injected collaborators and the two chunk sizes, which
 * are shared by every call.
 */
public class IssueServiceImpl extends BaseService implements IssueService {

	/**
	 * Default chunk size for batchUpdateFirstComponent: lists with at least this many ids are
	 * split into chunks of this size.
	 */
	public static final int DEFAULT_BATCH_UPDATE_FIRST_COMPONENT_UNIT = 1000;

	/**
	 * Default chunk size for batchUpdateFirstVersion, used the same way as the component unit.
	 */
	public static final int DEFAULT_BATCH_UPDATE_FIRST_VERSION_UNIT = 1000;

	private IssueDao issueDao;

	private CommentDao commentDao;

	private ProjectDao projectDao;

	private AttachmentDao attachmentDao;

	private IssueSharedFileLinkDao issueSharedFileLinkDao;

	private UserDao userDao;

	private OverdueIssueDtoDao overdueIssueDtoDao;

	private IssueTypeService issueTypeService;

	private UserService userService;

	private IndexService indexService;

	private StatusService statusService;

	private ComponentService componentService;

	private VersionService versionService;

	private WorkFlowService workFlowService;

	private WikiService wikiService;

	private CommentService commentService;

	private RecordCountService recordCountService;

	private SendMailService sendMailService;

	private AttachmentService attachmentService;

	private IssueLinkService issueLinkService;

	private AttributeService attributeService;

	private ProjectActivityService projectActivityService;

	private ProjectActivityNotifyService projectActivityNotifyService;

	private PushNotificationService pushNotificationService;

	private ProjectUserDao projectUserDao;

	private RepositoryDao repositoryDao;

	private RevisionDao revisionDao;

	private IssueRevisionDao issueRevisionDao;

	private StarService starService;

	private IssueSummaryService issueSummaryService;

	/**
	 * Used only by getRequest to fetch the current HttpServletRequest, which deleteIssue needs to
	 * build the star URL.
	 */
	private S2Container s2container;

	/**
	 * Each setter here is called by the container to inject a collaborator, and every field stays
	 * null until its setter runs.
	 */
	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	public void setCommentDao(CommentDao commentDao) {
		this.commentDao = commentDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setAttachmentDao(AttachmentDao attachmentDao) {
		this.attachmentDao = attachmentDao;
	}

	public void setIssueSharedFileLinkDao(IssueSharedFileLinkDao issueSharedFileLinkDao) {
		this.issueSharedFileLinkDao = issueSharedFileLinkDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setOverdueIssueDtoDao(OverdueIssueDtoDao overdueIssueDtoDao) {
		this.overdueIssueDtoDao = overdueIssueDtoDao;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setIndexService(IndexService indexService) {
		this.indexService = indexService;
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setWorkFlowService(WorkFlowService workFlowService) {
		this.workFlowService = workFlowService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}

	public void setRecordCountService(RecordCountService recordCountService) {
		this.recordCountService = recordCountService;
	}

	public void setSendMailService(SendMailService sendMailService) {
		this.sendMailService = sendMailService;
	}

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setIssueLinkService(IssueLinkService issueLinkService) {
		this.issueLinkService = issueLinkService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setProjectActivityService(ProjectActivityService projectActivityService) {
		this.projectActivityService = projectActivityService;
	}

	public void setProjectActivityNotifyService(
			ProjectActivityNotifyService projectActivityNotifyService) {
		this.projectActivityNotifyService = projectActivityNotifyService;
	}

	public void setPushNotificationService(
			PushNotificationService pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
	}

	public void setProjectUserDao(ProjectUserDao projectUserDao) {
		this.projectUserDao = projectUserDao;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public void setRevisionDao(RevisionDao revisionDao) {
		this.revisionDao = revisionDao;
	}

	public void setIssueRevisionDao(IssueRevisionDao issueRevisionDao) {
		this.issueRevisionDao = issueRevisionDao;
	}

	public void setStarService(StarService starService) {
		this.starService = starService;
	}

	public void setIssueSummaryService(IssueSummaryService issueSummaryService) {
		this.issueSummaryService = issueSummaryService;
	}

	public void setS2Container(S2Container s2container) {
		this.s2container = s2container;
	}

	/**
	 * Must be greater than zero, because batchUpdateFirstComponent divides the list size by it
	 * once the list is not smaller than it.
	 */
	private int batchUpdateFirstComponentUnit = DEFAULT_BATCH_UPDATE_FIRST_COMPONENT_UNIT;

	public void setBatchUpdateFirstComponentUnit(
			int batchUpdateFirstComponentUnit) {
		this.batchUpdateFirstComponentUnit = batchUpdateFirstComponentUnit;
	}

	/**
	 * Must be greater than zero, for the same reason as batchUpdateFirstComponentUnit, in
	 * batchUpdateFirstVersion.
	 */
	private int batchUpdateFirstVersionUnit = DEFAULT_BATCH_UPDATE_FIRST_VERSION_UNIT;

	private IssueMultiUpdateService issueMultiUpdateService;

	private JobQueueService jobQueueService;

	private JobParameterService jobParameterService;

	public void setBatchUpdateFirstVersionUnit(
			int batchUpdateFirstVersionUnit) {
		this.batchUpdateFirstVersionUnit = batchUpdateFirstVersionUnit;
	}

	public void setIssueMultiUpdateService(
			IssueMultiUpdateService issueMultiUpdateService) {
		this.issueMultiUpdateService = issueMultiUpdateService;
	}

	public void setJobQueueService(JobQueueService jobQueueService) {
		this.jobQueueService = jobQueueService;
	}

	public void setJobParameterService(JobParameterService jobParameterService) {
		this.jobParameterService = jobParameterService;
	}

	@Override
	public void insert(Space space, Issue issue, Integer[] notifiedUserIds) {
		doInsert(space, issue, notifiedUserIds, true);
	}

	@Override
	public void insertWithAttributes(Space space, Issue issue, List<AttributeValue> attributes, Integer[] notifiedUserIds) {
		doInsertWithAttributes(space, issue, attributes, notifiedUserIds, true);
	}

	@Override
	public void insertForImport(Space space, Issue issue, Integer[] notifiedUserIds) {
		doInsert(space, issue, notifiedUserIds, false);
	}

	@Override
	public void insertWithAttributesForImport(Space space, Issue issue, List<AttributeValue> attributes, Integer[] notifiedUserIds) {
		doInsertWithAttributes(space, issue, attributes, notifiedUserIds, false);
	}

	@Override
	public void insertTutorialIssue(Space space, Project project, User user){
		Issue issue = new Issue();
		issue.setProjectId(project.getId());
		issue.setSummary(getTextProvider().getText("lbl.tutorialIssue.summary"));
		issue.setDescription(getFirstIssueDescription(space, project, user));
		issue.setIssueTypeId(issueTypeService.getIssueTypes(project.getId()).get(0).getId());
		issue.setAssignerId(user.getId());
		issue.setPriority(Priority.PRIORITY_3.getId());
		if ("ja".equals(getLanguageLabel(space, user))){
			issue.getAttachments().add(getFirstIssueAttachment(space, user));
		}

		// 開始日、期限日をセット
		Date now = ClockWrapper.now();
		// Both dates are cut to midnight. For example, at 14:30 on the 10th the start becomes the
		// 10th at 00:00 and the limit becomes the 11th at 00:00.
		issue.setStartDate(DateUtils.truncate(DateUtil.addDate(now, 0), Calendar.DATE));
		issue.setLimitDate(DateUtils.truncate(DateUtil.addDate(now, 1), Calendar.DATE));

		try {
			// A null notified list means only the assignee is considered for notification, and the
			// assignee is this same user, who is also the creator here.
			insert(space, issue, null);
		} catch (StorageLimitException e) {
			throw new RuntimeException(e);
		}
	}

	private String getFirstIssueDescription(Space space, Project project, User user) {
		// Picks the classpath text file by the project's text formatting rule and the language
		// label, then joins its lines with the platform line separator, so the final newline is
		// dropped. The resource is opened through the file system path of its URL, and any
		// IOException is rethrown as RuntimeException.
		String engineLabel = getTextRenderingEngine(project);
		String language = getLanguageLabel(space, user);
		String path = getClass().getClassLoader().getResource("jp/co/cyrera/backlog/service/issue/first_issue_" + engineLabel + "_" + language + ".txt").getPath();
		try (Stream<String> lines = Files.lines(Paths.get(path), Charset.forName("UTF-8"))) {
			return lines.collect(Collectors.joining(System.getProperty("line.separator")));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Attachment getFirstIssueAttachment(Space space, User user) {
		// Loads the language-specific PNG from the classpath as an attachment. The name and byte
		// content come from the file, and the size is the file length cast to int.
		String language = getLanguageLabel(space, user);

		URL url = getClass().getClassLoader().getResource("jp/co/cyrera/backlog/service/issue/issue_list_" + language + ".png");
		File file = ResourceUtil.getFile(url);

		Attachment attachment = new Attachment();
		try {
			attachment.setName(file.getName());
			attachment.setSize((int)file.length());
			attachment.setContent(FileUtils.readFileToByteArray(file));
			return attachment;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	private String getLanguageLabel(Space space, User user) {
		// Returns the user's language key only when it equals the language.1 property, and falls
		// back to language.2 for every other key. For example, if language.1 is "ja", then a user
		// with "ja" gets "ja" and any other user gets the language.2 value.
		LocaleContext localeContext = LocaleUtil.createLocaleContext(space,user,true);
		Properties languages = ResourceUtil.getProperties("languages.properties");
		return localeContext.getLangKey().equals(languages.getProperty("language.1")) ? localeContext.getLangKey() : languages.getProperty("language.2");
	}

	private String getTextRenderingEngine(Project project) {
		return wikiService.getTextRenderingEngine(project).getTextFormattingRule();
	}

	private void doInsert(Space space, Issue issue, Integer[] notifiedUserIds, boolean doSendMail) {
		// Writes the issue row first, because the summary, the links, the index and the
		// attachments below all need the generated issue id.
		doInsert(space, issue);

		issueSummaryService.insert(issue);
		// Includes the assignee when they are not the creator. The result decides both whether a
		// creation notification is built and who receives mail and push.
		Integer[] mergeNotifiedUserIds = mergeAssignerAndNotifiedUsers(issue, notifiedUserIds);

		boolean needNotification = !ArrayUtils.isEmpty(mergeNotifiedUserIds);

		// needNotification is passed on so the attachment service knows whether the creation
		// notification step below will reuse the comment it creates.
		doAddAttachmentAndUpdateIndex(space, issue, needNotification);

		ProjectActivity activity = projectActivityService.addIssueCreatedActivity(issue);
		if (needNotification) {
			// Gets the caller's list rather than the merged one, because the assignee is notified
			// separately there, with the assigned reason.
			addCommentAndCreatedActivityNotify(space, issue, notifiedUserIds, activity);
		}
		if (doSendMail) {
			sendMailService.prepareIssueToSend(issue);
			sendMailService.sendAddIssueMail(issue, mergeNotifiedUserIds);
		}

		pushNotificationService.push(mergeNotifiedUserIds);
	}

	private void doInsertWithAttributes(Space space, Issue issue, List<AttributeValue> attributes, Integer[] notifiedUserIds,boolean doSendMail) {
		// Same flow as the plain doInsert overload. The only difference is that attribute values
		// are stored right after the summary row, before indexing, activity and notifications run.
		doInsert(space, issue);

		issueSummaryService.insert(issue);
		attributeService.insert(issue, attributes);
		Integer[] mergeNotifiedUserIds = mergeAssignerAndNotifiedUsers(issue, notifiedUserIds);

		boolean needNotification = !ArrayUtils.isEmpty(mergeNotifiedUserIds);

		doAddAttachmentAndUpdateIndex(space, issue, needNotification);

		ProjectActivity activity = projectActivityService.addIssueCreatedActivity(issue);
		if (needNotification) {
			addCommentAndCreatedActivityNotify(space, issue, notifiedUserIds, activity);
		}
		if (doSendMail) {
			sendMailService.prepareIssueToSend(issue);
			sendMailService.sendAddIssueMail(issue, mergeNotifiedUserIds);
		}

		pushNotificationService.push(mergeNotifiedUserIds);
	}

	private void doInsert(Space space, Issue issue) {
		// The record-count check runs before any row is written, so a project at its issue limit
		// gets nothing inserted.
		recordCountService.getIssueCount(issue.getProjectId()).checkAddRecord();

		// When several components are chosen, the one that sorts first by name becomes the primary
		// componentId on the issue row. For example, ids [7,3] named "UI" and "API" store the id
		// of "API". All the ids are still linked after the insert.
		if (!ArrayUtils.isEmpty(issue.getComponentIds())) {
			List<Component> components = componentService.findByConditionOrderByName(issue.getComponentIds());
			issue.setComponentId(components.get(0).getId());
		}

		if (!ArrayUtils.isEmpty(issue.getAffectedVersionIds())) {
			List<Version> version = versionService.findByConditionOrderByName(issue.getAffectedVersionIds());
			issue.setAffectedVersionId(version.get(0).getId());
		}

		if (!ArrayUtils.isEmpty(issue.getFixedVersionIds())) {
			List<Version> version = versionService.findByConditionOrderByName(issue.getFixedVersionIds());
			issue.setFixedVersionId(version.get(0).getId());
		}

		// The insert fills issue.getId(), which every following call uses.
		issueDao.insert(issue);

		Integer issueId = issue.getId();

		issueLinkService.addIssueComponent(issueId, issue.getComponentIds());
		issueLinkService.addIssueAffectedVersion(issueId, issue.getAffectedVersionIds());
		issueLinkService.addIssueFixedVersion(issueId, issue.getFixedVersionIds());

		issueLinkService.fillLinkComposite(issue);

		//WorkItem作成
		workFlowService.createWorkItem(issueId);
		//ステータスWorkItemを追加
		Integer statusId = workFlowService.switchStatus(issueId, new Integer(1));

		issue.setStatusId(statusId);
		issue.setAssigner(userService.getUser(issue.getAssignerId()));

		issueDao.update(issue);

	}

	private void doAddAttachmentAndUpdateIndex(Space space, Issue issue, boolean needNotification) {
		// Indexes the issue, then stamps every attachment with the new issue id before saving.
		// issue.getAttachments() is iterated directly, so it must not be null.
		indexService.indexingIssue(space, issue);

		Integer issueId = issue.getId();

		List<Attachment> attachments = issue.getAttachments();
		for (Attachment attachment : attachments) {
			attachment.setIssueId(issueId);
		}
		attachmentService.insertWithoutAddActivity(space, issueId, attachments, needNotification);
	}

	private void addCommentAndCreatedActivityNotify(Space space, Issue issue, Integer[] notifiedUserIds, ProjectActivity activity) {
		// Needs exactly one comment to hang the creation notification on. Without attachments a
		// fresh comment is built with an "issue.create" changelog. With attachments, the single
		// comment already written while the attachments were saved is reused, and any other count
		// raises IllegalStateException.
		Comment comment;
		if (issue.getAttachments().size() == 0) {
			NotificationInfo notificationInfo = new NotificationInfo();
			notificationInfo.setType("issue.create");
			Changelog changelog = new ChangelogBuilder().add(notificationInfo).get();
			// setChangelog turns the null comment into a new Comment when the changelog has
			// properties.
			comment = setChangelog(null, changelog);
			comment.setProjectId(issue.getProjectId());
			comment.setIssueId(issue.getId());
			commentService.insertWithoutAddActivity(space, comment);
		} else {
			List<Comment> comments = commentDao.getCommentByIssueId(issue.getId());
			if (comments.size() != 1) {
				throw new IllegalStateException("コメントは、課題追加時の添付ファイル登録時の1件のみ登録されているはず");
			}
			comment = comments.get(0);
		}
		Integer [] notified = notifiedUserIds; 
		// Example: notified [5,8], assignee 5, creator 3. User 5 is notified as assigned and [8]
		// as issue created. ArrayUtils.removeElement returns a new array and leaves the caller's
		// array unchanged.
		if (isNewAssignerExceptOwn(issue)) {
			projectActivityNotifyService.addCommentActivityNotify(activity, new Integer[] {issue.getAssignerId()}, comment, ProjectActivityNotify.REASON_ASSIGNED);
			notified = (Integer[]) ArrayUtils.removeElement(notifiedUserIds, issue.getAssignerId());
		}
		projectActivityNotifyService.addCommentActivityNotify(activity,  notified, comment, ProjectActivityNotify.REASON_ISSUE_CREATED);
	}

	@Override
	public List<Issue> findByConditionWithAttachmentAndSharedFile(User user, FindIssueCondition condition) {
		List<Issue> issues = issueLinkService.fillLinkComposite(findByConditionWithoutComposite(user, condition));
		for (Issue issue: issues) {
			fillAttachmentAndSharedFile(issue);
		}
		return issues;
	}

	@Override
	public List<Issue> findByCondition(User user, FindIssueCondition condition) {
		return issueLinkService.fillLinkComposite(findByConditionWithoutComposite(user, condition));
	}

	@Override
	public List<Issue> findByConditionWithoutComposite(User user, FindIssueCondition condition) {
		Space space = spaceDao.getSpace(user.getSpaceId());
		condition.setSpaceId(space.getId());

		condition.setConditionStringMap(makeConditionStringMap(condition));
		condition.setConditionString(makeConditionString(condition));
		condition.setConditionValueString(makeConditionValueString(condition));

		boolean needFind = updateFindCondition(condition, space);

		if (!needFind) {
			return Collections.emptyList();
		}

		Integer [] projectIds = userService.getProjectIds(user.getId());

		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		return issueDao.findByCondition(condition, projectIds);
	}

	@Override
	public List<Issue> findNotClosedByCreatedOrAssigned(Integer userId){
		if(userId == null) return Collections.emptyList();
		Integer[] projectIds = userService.getProjectIds(userId);
		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		return issueDao.findNotClosedByCreatedOrAssigned(userId, projectIds);
	}
	@Override
	public int findNotClosedByCreatedCount(Integer userId) {
		Integer[] projectIds = getProjectIds(userId);

		if (projectIds.length == 0) {
			return 0;
		}

		return issueDao.findNotClosedByCreatedCount(userId, projectIds);
	}

	@Override
	public List<Issue> findNotClosedByCreated(Integer userId) {
		Integer[] projectIds = getProjectIds(userId);

		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		return issueDao.findNotClosedByCreated(userId, projectIds);
	}

	@Override
	public int findNotClosedByAssignedCount(Integer userId) {
		Integer[] projectIds = getProjectIds(userId);

		if (projectIds.length == 0) {
			return 0;
		}

		return issueDao.findNotClosedByAssignedCount(userId, projectIds);
	}

	@Override
	public List<Issue> findNotClosedByAssigned(Integer userId) {
		Integer[] projectIds = getProjectIds(userId);

		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		return issueDao.findNotClosedByAssigned(userId, projectIds);
	}

	private Integer[] getProjectIds(Integer userId) {
		// Returns an empty array for a null id, so callers can treat "no user" the same as "no
		// projects".
		if (userId == null) {
			return new Integer[0];
		}
		return userService.getProjectIds(userId);
	}

	boolean updateFindCondition(FindIssueCondition condition, Space space) {

		// Cleared first so that ids left from an earlier run on the same condition object never
		// narrow this search.
		condition.setQueryResultId(null);

		// Example: a full-text query with no hits returns false at once, and the attribute queries
		// are not run.
		if (!condition.isQueryEmpty()) {
			Integer [] resultId = indexService.findQueryAsIssueId(space, condition.getQuery());
			if (resultId.length == 0) {
				return false;
			}
			condition.setQueryResultId(resultId);
		}

		boolean attrSort = condition.isAttributeSort();

		// A sort on a field the index does not have yet is dropped rather than failing, and the
		// fallback sort value "1" is set.
		if (attrSort) {
			String field = condition.getSort();
			if (!indexService.hasFieldIndexed(space, field)) {
				log.warn(field + "はまだインデックスが生成されていないため、ソート対象から外します");
				attrSort = false;
				condition.setAttributeSortField("1");
			}
		}

		if (condition.hasAttributeQueries()) {
			List<AttributeQuery> queries = condition.getAttributeQueries();
			// Attribute queries are checked against the definitions only when exactly one project
			// is selected. The first field error aborts the search with the
			// err.attribute.definition.update key.
			if (ArrayUtils.getLength(condition.getProjectId()) == 1) {
				Map<Integer, AttributeDef> m = attributeService.getAttributeMap(condition.getProjectId()[0]);
				AttributeSearchValidationVisitor validator = new AttributeSearchValidationVisitor(m);
				ValidationAwareSupport action = new ValidationAwareSupport();

				for (AttributeQuery q : queries) {
					q.accept(validator, action);
					if (action.hasFieldErrors()) {
						throw new BacklogRuntimeException("err.attribute.definition.update");
					}
				}
			}
			Integer [] resultId = null;
			// Holds the full-text hits, or null when there was no text query. The attribute search
			// is narrowed to these hits.
			Integer [] issueId = condition.getQueryResultId();

			if (attrSort) {
				resultId = indexService.findAttributeQueryAsIssueId(space, queries, issueId, condition.getSort());
			} else {
				resultId = indexService.findAttributeQueryAsIssueId(space, queries, issueId);
			}
			if (resultId.length == 0) {
				return false;
			}
			condition.setQueryResultId(resultId);
			// The attribute search returns the ids in their final order, so the sort field is
			// derived from that order.
			condition.setAttributeSortField(FindIssueConditionUtil.toAttributeSortField(resultId));
		} else if (attrSort) {
			// 属性ソートのみが指定されている場合
			Integer [] resultId = indexService.findAttributeQuerySortAsIssueId(space, condition.getQueryResultId(), condition.getSort());
			if (resultId.length == 0) {
				condition.setAttributeSortField("1");
			} else {
				condition.setAttributeSortField(FindIssueConditionUtil.toAttributeSortField(resultId));
			}
		}
		return true;
	}

	@Override
	public int [] findByConditionAsIdAll(User user, FindIssueCondition condition) {
		FindIssueCondition cloneCondition = FindIssueConditionUtil.copy(condition);
		cloneCondition.setLimit(-1);
		cloneCondition.setOffset(0);
		return findByCondtionAsId(user, cloneCondition);
	}

	@Override
	public List<Integer> findByIdsAsId(Integer [] ids, Integer [] projectIds) {
		List<Issue> issues = issueDao.findByIdsAsId(ids, projectIds);
		return issues.stream().map((Issue i) -> i.getId()).collect(Collectors.toList());
	}

	@Override
	public void deleteIssue(Space space, Issue issue) {
		issueSummaryService.delete(issue);
		attachmentService.deleteByIssue(space, issue);

		projectActivityNotifyService.deleteCommentActivityNotify(issue.getProjectId(), issue.getId());

		String starUrl = ServletUtil.getBaseUrl(getRequest()) + "/view/" + issue.getKey();
		starService.removeIssueStar(starUrl, issue.getProjectId());

		indexService.deleteIndex(space, Arrays.asList(issue));

		projectActivityService.addIssueDeletedActivity(issue);

		issueDao.delete(issue);

		queueDeleteSolrIssueIndexJob(issue);
	}

	private void queueDeleteSolrIssueIndexJob(Issue issue) {
		// The job row is inserted first, because its generated id is the key under which the
		// issueId parameter is stored.
		JobQueue jobQueue = new JobQueue();
		jobQueue.setJobName(DeleteSolrIssueIndexJob.class.getName());
		jobQueueService.insert(jobQueue);

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("issueId", issue.getId().toString());
		jobParameterService.insertFromMap(jobQueue.getId(), parameters);
	}


	@Override
	public Issue getIssueByKeyId(Space space, String key) {
		Issue issue = getIssueWithoutCommentByKeyId(space, key);

		if (issue != null) {
			fillCommentAndAttachmentAndSharedFile(issue);
		}


		return issue;
	}

	@Override
	public Issue getIssueWithoutCommentByKeyId(Space space, String key) {
		String[] ids = StringUtils.split(key, "-");

		if (ids.length != 2) {
			throw new RuntimeException("Invalid key : " + key);
		}
		String projectKey = ids[0];
		Project project = projectDao.findByKey(space.getId(), projectKey);

		if (project == null) {
			return null;
		}

		Integer keyId = new Integer(ids[1]);

		Issue issue = issueDao.findIdByKey(project.getId(), keyId);

		return issueLinkService.fillLinkComposite(issue);
	}

	@Override
	public Issue getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(Space space, String key) {
		Issue issue = getIssueWithoutCommentByKeyId(space, key);

		if (issue != null) {
			fillAttachmentAndSharedFile(issue);
		}

		return issue;
	}

	@Override
	public List<OverdueIssueDto> getIssueByLimitDateToday(Integer projectId, Space space, int limit) {
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);
		List<OverdueIssueDto> list = overdueIssueDtoDao.findByLimitDate(projectId,locale.today(), locale.tommorow(), limit);

		if(CollectionUtils.isEmpty(list)) return list;
		// リミット日と課題IDの順で並び替える
		return list.stream().sorted((n1,n2)-> {
			int s = n1.getDueDate().compareTo(n2.getDueDate());
			// Ties on the due date are broken by issue id. For example, two issues due on the same
			// day with ids 40 and 12 come out as 12, 40.
			return s != 0 ? s : n1.getId().compareTo(n2.getId());
		}).collect(Collectors.toList());
	}

	@Override
	public int countIssueByLimitDateToday(Integer projectId, Space space) {
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);
		return overdueIssueDtoDao.countByLimitDate(projectId,locale.today(), locale.tommorow());
	}

	@Override
	public List<OverdueIssueDto> getIssueByLimitDateOver(Integer projectId, Space space, int limit) {
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);
		List<OverdueIssueDto> list = overdueIssueDtoDao.findOverdue(projectId, locale.today(), limit);
		if(CollectionUtils.isEmpty(list)) return list;


		// リミット日と課題IDの順で並び替える
		return list.stream().sorted((n1,n2)-> {
			int s = n1.getDueDate().compareTo(n2.getDueDate());
			return s != 0 ? s : n1.getId().compareTo(n2.getId());
		}).collect(Collectors.toList());
	}

	@Override
	public int countIssueByLimitDateOver(Integer projectId, Space space) {
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);
		return overdueIssueDtoDao.countOverdue(projectId, locale.today());
	}

	@Override
	public List<Issue> findLastCreatedByProjectId(Integer projectId, int limit){
		return issueLinkService.fillLinkComposite(findLastCreatedByProjectIdWithoutComposite(projectId, limit));
	}

	@Override
	public List<Issue> findLastCreatedByProjectIdWithoutComposite(Integer projectId, int limit){
		Project project = projectDao.getProject(projectId);
		if(project == null) return Collections.emptyList();
		return issueDao.findLastCreatedByProjectId(projectId, limit);
	}

	@Override
	public List<Issue> findLastUpdatedByProjectId(Integer projectId, int limit){
		Project project = projectDao.getProject(projectId);
		if(project == null) return Collections.emptyList();
		return issueLinkService.fillLinkComposite(issueDao.findLastUpdatedByProjectId(projectId, limit));
	}

	@Override
	public Issue getIssue(Integer issueId) {
		Issue issue = getIssueWithoutComment(issueId);
		if (issue != null) {
			fillCommentAndAttachmentAndSharedFile(issue);
		}
		return issue;
	}

	@Override
	public Issue getIssueWithCompositeAndAttachmentAndSharedFile(Integer issueId) {
		Issue issue = getIssueWithoutComment(issueId);
		if (issue != null) {
			fillAttachmentAndSharedFile(issue);
		}
		return issue;
	}

	@Override
	public Issue getIssueWithoutComment(Integer issueId) {
		return issueLinkService.fillLinkComposite(getIssueWithoutCommentAndComposite(issueId));
	}

	@Override
	public Issue getIssueWithoutCommentAndComposite(Integer id) {
		if (id == null) {
			throw new IllegalArgumentException( "id must not be null");
		}

		return issueDao.getIssue(id);
	}

	@Override
	public void updateIssue(Space space, Issue issue){
		updateIssueAndComment(space, issue,  null, null);
	}

	@Override
	public void updateIssueAndComment(Space space, Issue issue, Comment comment, Integer [] notifiedUserIds, Integer switchStatusId) {
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		updateIssueAndComment(space, issue, comment, notifiedUserIds);
	}

	@Override
	public void updateIssueAndCommentForImport(Space space, Issue issue, Comment comment, Integer [] notifiedUserIds, Integer switchStatusId) {
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		doUpdateIssueAndComment(space, issue, comment, notifiedUserIds, false);
	}

	@Override
	public void updateIssueAndComment(Space space, Issue issue, Comment comment, Integer [] notifiedUserIds) {
		doUpdateIssueAndComment(space, issue, comment, notifiedUserIds, true);
	}


	public void doUpdateIssueAndComment(Space space, Issue issue, Comment comment, Integer [] notifiedUserIds, boolean doSendMail) {
		// Single-issue update. The old issue is reloaded with its links and parent, its summary
		// row is swapped for the new one, new attachments are saved, and the two states are
		// compared into a changelog. If nothing changed and there is no comment text, the method
		// returns after the row, summary and attachment writes, with no activity, notification,
		// mail or push.
		Issue oldIssue = reloadIssue(issue.getId());

		issueSummaryService.delete(oldIssue);

		Issue newIssue = doUpdateIssue(issue);

		issueSummaryService.insert(newIssue);

		List<Attachment> attachments = issue.getAttachments();

		if (attachments.size() > 0) {
			doInsertAttachments(space, issue, attachments);
			// The saved attachments are added to the reloaded issue before the comparison, so they
			// are part of newIssue when the changelog is built.
			newIssue.getAttachments().addAll(attachments);
		}

		ChangelogBuilder builder = new ChangelogBuilder();
		Changelog changelog = builder.add(oldIssue, newIssue).get();
		comment = setChangelog(comment, changelog);

		// Example: an unchanged issue with a blank comment returns here, while the same issue with
		// comment text continues.
		if (isEmptyCommentAndChangelog(comment, changelog)) {
			return;
		} else {
			doAddCommentOrUpdateIndex(space, comment, newIssue);

			ProjectActivity activity = projectActivityService.addIssueUpdatedActivity(newIssue, oldIssue, comment);

		Integer[] notified = notifiedUserIds;
		// The new assignee gets their own notification with the assigned reason, and is then
		// removed from the caller's list so they are not notified twice.
		if (isChangedAssignerExceptOwn(oldIssue, newIssue)) {
				projectActivityNotifyService.addCommentActivityNotify(activity, new Integer[] { newIssue.getAssignerId() }, comment, ProjectActivityNotify.REASON_ASSIGNED);
				notified = (Integer[]) ArrayUtils.removeElement(notifiedUserIds, newIssue.getAssignerId());
			}

			// The remaining users get the updated reason when there is no comment text, and the
			// commented reason when there is.
			if (isEmptyComment(comment)) {
				projectActivityNotifyService.addCommentActivityNotify(activity, notified, comment, ProjectActivityNotify.REASON_ISSUE_UPDATED);
			} else {
				projectActivityNotifyService.addCommentActivityNotify(activity, notified, comment, ProjectActivityNotify.REASON_COMMENTED);
		}
		Integer [] mergeNotifiedUserIds = mergeAssignerAndNotifiedUsers(oldIssue, newIssue, notifiedUserIds);

		// Chooses one mail. A change into the closed status gives the end mail, with or without
		// the comment. Otherwise comment text gives the comment mail, and otherwise a new assignee
		// other than the updater gives the assigner mail. Any other change sends no mail, but push
		// still runs.
		if (doSendMail) {
				Status closedStatus = statusService.getClosedStatus(issue.getProjectId());
			if (oldIssue != null && !closedStatus.getId().equals(oldIssue.getStatusId())
						&& closedStatus.getId().equals(newIssue.getStatusId())) {
					if (comment != null && StringUtils.isNotEmpty(comment.getContent())) {
						sendMailService.sendEndIssueMailWithComment(newIssue, comment, mergeNotifiedUserIds);
					}  else {
						sendMailService.sendEndIssueMail(newIssue, mergeNotifiedUserIds);
				}
				} else if (comment != null && StringUtils.isNotEmpty(comment.getContent())) {
					sendMailService.sendCommentMail(newIssue, comment, mergeNotifiedUserIds);
				} else if (newIssue.getAssignerId() != null && (oldIssue.getAssignerId() == null || !oldIssue.getAssignerId().equals(newIssue.getAssignerId()))
						&& !newIssue.getAssignerId().equals(newIssue.getUpdatedUserId())) {
					sendMailService.sendSetAssignerMail(newIssue, mergeNotifiedUserIds);
			}
		}
		pushNotificationService.push(mergeNotifiedUserIds);
	}
	}

	@Override
	public void updateIssueWithoutIndex(Issue issue) {
		Issue oldIssue = reloadIssue(issue.getId());

		issueSummaryService.delete(oldIssue);

		Issue newIssue = doUpdateIssue(issue);

		issueSummaryService.insert(newIssue);

		ChangelogBuilder builder = new ChangelogBuilder();
		Changelog changelog = builder.add(oldIssue, newIssue).get();
		Comment comment = setChangelog(null, changelog);

		if (comment == null) {
			return;
		}

		comment.setIssueId(newIssue.getId());
		comment.setProjectId(newIssue.getProjectId());
		commentService.insertWithoutAddActivityAndIndex(comment);

		projectActivityService.addIssueUpdatedActivity(newIssue, oldIssue, comment);
	}

	boolean isEmptyCommentAndChangelog(Comment comment, Changelog changelog) {
		// True only when the changelog has no properties and the comment is null or has empty
		// content.
		boolean emptyChangelog = changelog.getProperties().size() == 0;

		return emptyChangelog && isEmptyComment(comment);
	}

	boolean isEmptyComment(Comment comment) {
		return (comment == null || StringUtils.isEmpty(comment.getContent()));
	}

	private boolean isChangedAssignerExceptOwn(Issue oldIssue, Issue newIssue) {
		// True when a new assignee is set, differs from the old one (or the old one was unset),
		// and is not the updating user. For example, old 5, new 8, updater 3 gives true, while
		// updater 8 gives false.
		return  newIssue.getAssignerId() != null && (oldIssue.getAssignerId() == null || !oldIssue.getAssignerId().equals(newIssue.getAssignerId()))
				&& !newIssue.getAssignerId().equals(newIssue.getUpdatedUserId());
	}
	
	private boolean isNewAssignerExceptOwn(Issue issue) {
		// True when an assignee is set and differs from the creator. getCreatedUserId must be
		// non-null here.
		return  issue.getAssignerId() != null  && !issue.getCreatedUserId().equals(issue.getAssignerId());
	}

	Integer[] mergeAssignerAndNotifiedUsers(Issue issue, Integer[] notifiedUserIds) {
		// Combines the assignee (only if isNewAssignerExceptOwn holds) with the caller's ids in a
		// HashSet, so duplicates are dropped and the order is not kept. For example, assignee 5,
		// creator 3 and notified [5,8] give {5,8}, and a null list gives just {5}.
		Set<Integer> set = new HashSet<>();

		if (isNewAssignerExceptOwn(issue)) {
			set.add(issue.getAssignerId());
		}
		if (!ArrayUtils.isEmpty(notifiedUserIds)) {
			set.addAll(Arrays.asList(notifiedUserIds));
		}

		return  set.toArray(new Integer[set.size()]);
	}

	Integer[] mergeAssignerAndNotifiedUsers(Issue oldIssue, Issue newIssue, Integer[] notifiedUserIds) {
		// Same as the overload above, but the assignee is added only when
		// isChangedAssignerExceptOwn holds.
		Set<Integer> set = new HashSet<>();

		if (isChangedAssignerExceptOwn(oldIssue, newIssue)) {
			set.add(newIssue.getAssignerId());
		}
		if (!ArrayUtils.isEmpty(notifiedUserIds)) {
			set.addAll(Arrays.asList(notifiedUserIds));
		}

		return  set.toArray(new Integer[set.size()]);
	}

	@Override
	public IssueMultiUpdateTransaction createIssueMultiUpdateTransaction(
			Integer spaceId, String requestJson) {
		return issueMultiUpdateService.createTransaction(spaceId, requestJson);
	}

	@Override
	public IssueMultiUpdateTransaction getIssueMultiUpdateTransaction(Long id) {
		return issueMultiUpdateService.getTransaction(id);
	}

	@Override
	public void updateMultipleIssue(Space space, Issue issue, Integer switchStatusId, Comment comment, Integer [] notifiedUserIds, Long transactionId) {
		updateMultipleIssueWithAttributes(space, issue, switchStatusId, comment, notifiedUserIds, transactionId,null);
	}
	@Override
	public void updateMultipleIssueWithAttributes(Space space, Issue issue, Integer switchStatusId, Comment comment, Integer [] notifiedUserIds, Long transactionId, List<AttributeValue> attributeValues) {
		try {
			Issue oldIssue = reloadIssue(issue.getId());
			issueSummaryService.delete(oldIssue);

			List<AttributeValue> oldValues = null;
			// The old attribute values are read only when new ones are supplied, because a null
			// list means the attributes are not part of this update.
			if (attributeValues != null) {
				oldValues = attributeService.getAttributeValues(issue.getId());
			}

			if (switchStatusId != null) {
				Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
				issue.setStatusId(statusId);
			}

			// A comment with real text is swapped for a fresh Comment holding just the issue id
			// and content, before the issue row is written.
			comment = toSwitchComment(issue, comment);
			Issue newIssue = doUpdateIssue(issue);

			issueSummaryService.insert(newIssue);

			if (attributeValues != null) {
				attributeService.update(issue, attributeValues);
			}
			ChangelogBuilder builder = new ChangelogBuilder();
			builder.add(oldIssue, newIssue);

			if (attributeValues != null) {
				List<AttributeValue> newValues = attributeService.getAttributeValues(issue.getId());
				Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(issue.getProjectId());
				builder.add(oldValues, newValues, attributeMap);
			}
			Changelog changelog = builder.get();
			comment = setChangelog(comment, changelog);

			// Unlike the single-issue update, there is no early return: a null comment (no change
			// and no text) just makes the issue be reindexed.
			doAddCommentOrUpdateIndex(space, comment, newIssue);

			addUpdateLog(issue.getId(), transactionId, comment, true);
		} catch(RuntimeException e) {
			addUpdateLog(issue.getId(), transactionId, null, false);
			throw e;
		}
	}

	@Override
	public void addUpdateLog(Integer issueId, Long transactionId, Comment comment, boolean result) {
		issueMultiUpdateService.addUpdateLog(transactionId, issueId, comment, result);
	}

	@Override
	public void completeTransaction(IssueMultiUpdateTransaction transaction) {
		List<IssueMultiUpdateLog> logList = issueMultiUpdateService.getUpdateLogList(transaction.getId());

		if (logList.isEmpty() || isAllFailure(logList)) {
			// トランザクション情報の一時データ削除
			issueMultiUpdateService.deleteTransaction(transaction);
			return;
		}
		try {
			JsonToIssueConverter jsonToIssueConverter = new JsonToIssueConverter(attributeService);
			// The request JSON must have a "properties" object. If it is missing, a JSONException
			// is raised, caught by the outer catch and logged, and the transaction is still marked
			// as sent.
			JSONObject properties = new JSONObject(transaction.getRequestJson()).getJSONObject("properties");
			Changelog changelog = jsonToIssueConverter.convertChangelog(properties, issueTypeService, componentService, versionService, userService);
			Integer assignerId = null;
			try {
				if (properties.has("assigner")) {
					Integer id = properties.getInt("assigner");
					// The assignee is kept only when it is zero or more and is not the user who
					// ran the bulk update. For example, 7 from creator 3 is kept, while 3 from
					// creator 3 is not.
					if (id >= 0 && !id.equals(transaction.getCreatedUserId())) {
						assignerId = id;
					}
				}
			} catch (JSONException e) {
				// assignerIdはnull
			}

			User createdUser = userService.getUser(transaction.getCreatedUserId());

			boolean hasComment = properties.has("comment") && !properties.getString("comment").isEmpty();
			// Groups each issue named in the log by its project, so each project gets its own mail
			// and activity.
			Map<Integer, List<Issue>> map = sortIssueByProject(logList);
			Map<Integer, Comment> commentMap = getCommentsByIssueMultiUpdateLog(logList);
			for (Map.Entry<Integer, List<Issue>> entry : map.entrySet()) {

				List<Issue> issueList = entry.getValue();
				Integer projectId = entry.getKey();
				String closedStatus = statusService.getClosedStatus(projectId).getId().toString();
				// The changelog holds status values as strings, so the closed status id is
				// compared in string form. For example, closed id 4 is matched against "4".
				if (changelog.hasProperty("status") && changelog.getProperty("status").getNewValue().equals(closedStatus)) {
					sendMailService.sendEndMultiIssueMail(transaction.getSpaceId(), projectId, issueList, changelog, createdUser);
				} else if (hasComment) {
					sendMailService.sendCommentMultiIssueMail(transaction.getSpaceId(), projectId,issueList, changelog, createdUser);
				} else if (assignerId != null) {
					sendMailService.sendSetAssignerMultiIssueMail(transaction.getSpaceId(), projectId, issueList, changelog, assignerId, createdUser);
				} else {
					sendMailService.sendUpdateMultiIssueMail(transaction.getSpaceId(), projectId, issueList, changelog, createdUser);
				}

				ProjectActivity projectActivity = projectActivityService.addIssueMultiUpdateActivity(projectId, changelog, transaction, assignerId, issueList, commentMap);
				// Each issue gets an assignee notification. It is attached to the issue's logged
				// comment when there is one, and to the issue itself otherwise.
				if (assignerId != null) {
					for (Issue issue : issueList) {
						Comment comment = commentMap.get(issue.getId());
						if(comment == null) {
							projectActivityNotifyService.addIssueActivityNotify(projectActivity,
									new Integer[]{assignerId},
									issue, ProjectActivityNotify.REASON_ASSIGNED);
						}
						else {
							projectActivityNotifyService.addCommentActivityNotify(projectActivity,
									new Integer[]{assignerId},
									comment, ProjectActivityNotify.REASON_ASSIGNED);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so one broken transaction does not stop the caller.
			log.error("課題一括操作の最終処理に失敗しました [" + transaction.toString() + "]", e);
		} finally {
			//mailSentをtrueに
			transaction.setMailSent(Boolean.TRUE);
			// Runs on every path past the early return, failures included, so the same transaction
			// is not processed twice.
			issueMultiUpdateService.updateTransaction(transaction);
		}
	}

	private boolean isAllFailure(List<IssueMultiUpdateLog> logList) {
		// Returns true for an empty list, but completeTransaction checks for emptiness before
		// calling this.
		for (IssueMultiUpdateLog updateLog : logList) {
			if (updateLog.getResult()) {
				return false;
			}
		}
		return true;
	}

	private Map<Integer, List<Issue>> sortIssueByProject(List<IssueMultiUpdateLog> logList) {
		// Loads each logged issue with its own DAO call. The HashMap gives no project order, while
		// the issues in each project keep the log order.
		Map<Integer, List<Issue>> map = new HashMap<>();
		for (IssueMultiUpdateLog log : logList) {
			Issue issue = getIssueWithoutCommentAndComposite(log.getIssueId());
			Integer projectId = issue.getProjectId();
			List<Issue> issueList = map.get(projectId);
			if (issueList == null) {
				issueList = new ArrayList<>();
				map.put(projectId, issueList);
			}
			issueList.add(issue);
		}
		return map;
	}

	private Map<Integer, Comment> getCommentsByIssueMultiUpdateLog(List<IssueMultiUpdateLog> logList) {
		// Only logs that have a comment id are included. If an issue appears in several logs, the
		// last comment wins.
		Map<Integer, Comment> map = new HashMap<>();
		for (IssueMultiUpdateLog log : logList) {
			Integer commentId = log.getCommentId();
			if(commentId != null) {
				Comment comment = commentService.getComment(commentId);
				map.put(log.getIssueId(), comment);
			}
		}
		return map;
	}

	@Override
	public List<IssueMultiUpdateTransaction> findIssueMultiUpdateTransactionByMailSent(
			Boolean mailSent) {
		return issueMultiUpdateService.findTransactionByMailSent(mailSent);
	}

	/**
	 * Writes the row and links for an update, and returns a freshly reloaded issue. Unlike insert,
	 * an empty id array or an empty lookup clears the primary component or version to null. The
	 * link tables are then replaced to match the id arrays.
	 */
	private Issue doUpdateIssue(Issue issue) {
		//Component
		Component firstComponent = null;
		if (!ArrayUtils.isEmpty(issue.getComponentIds())) {
			List<Component> components = componentService.findByConditionOrderByName(issue.getComponentIds());
			if (components.size() > 0) {
				firstComponent = components.get(0);
			}
		}
		issue.setComponentId(firstComponent != null ? firstComponent.getId() : null);
		//Affected Version
		Version firstAffectedVersion =  null;
		if (!ArrayUtils.isEmpty(issue.getAffectedVersionIds())) {
			List<Version> versions = versionService.findByConditionOrderByName(issue.getAffectedVersionIds());
			if (versions.size() > 0) {
				firstAffectedVersion = versions.get(0);
			}
		}
		issue.setAffectedVersionId(firstAffectedVersion != null ? firstAffectedVersion.getId() : null);

		//Fixed Version
		Version firstFixedVersion = null;
		if (!ArrayUtils.isEmpty(issue.getFixedVersionIds())) {
			List<Version> versions = versionService.findByConditionOrderByName(issue.getFixedVersionIds());
			if (versions.size() > 0) {
				firstFixedVersion = versions.get(0);
			}
		}
		issue.setFixedVersionId(firstFixedVersion != null ? firstFixedVersion.getId() : null);

		issueDao.update(issue);

		Integer issueId = issue.getId();

		issueLinkService.updateIssueComponent(issueId, issue.getComponentIds());

		issueLinkService.updateIssueAffectedVersion(issueId, issue.getAffectedVersionIds());

		issueLinkService.updateIssueFixedVersion(issueId, issue.getFixedVersionIds());

		// Reloads the issue so the caller gets the stored state, including fields filled in by the
		// DAO and the links, for the comparison with the old state.
		return reloadIssue(issueId);
	}

	private Issue reloadIssue(Integer issueId) {
		// Loads the issue with its link composite, and also the parent issue without composite
		// when a parent id is set. The DAO must return a row for this id.
		Issue ret = issueDao.getIssue(issueId);
		issueLinkService.fillLinkComposite(ret);
		if (ret.getParentIssueId() != null) {
			ret.setParentIssue(getIssueWithoutCommentAndComposite(ret.getParentIssueId()));
		}
		return ret;
	}

	private void doAddCommentOrUpdateIndex(Space space, Comment comment, Issue newIssue) {
		// A comment is saved against the issue and its project. When there is no comment, the
		// issue is reindexed directly instead.
		if (comment != null) {
			comment.setIssueId(newIssue.getId());
			comment.setProjectId(newIssue.getProjectId());
			commentService.insertWithoutAddActivity(space, comment);
		} else {
			indexService.indexingIssue(space, newIssue);
		}
	}

	Comment setChangelog(Comment comment, Changelog changelog) {
		// Returns the comment unchanged, possibly null, when the changelog is empty. Otherwise it
		// attaches the changelog and creates a Comment if needed. For example, (null, empty) gives
		// null, and (null, one property) gives a new Comment.
		if (CollectionUtils.isNotEmpty(changelog.getProperties())) {
			if (comment == null) {
				comment = new Comment();
			}
			comment.setChangelog(changelog);
			return comment;
		} else {
			return comment;
		}
	}

	@Override
	public void updateIssueWithAttributes(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues, Integer [] notifiedUserIds, Integer switchStatusId) {
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		updateIssueWithAttributes(space, issue, comment, attributeValues, notifiedUserIds);
	}
	@Override
	public void updateIssueWithAttributesForImport(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues, Integer [] notifiedUserIds, Integer switchStatusId) {
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		doUpdateIssueWithAttributes(space, issue, comment, attributeValues, notifiedUserIds, false);
	}
	@Override
	public void updateIssueWithAttributes(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues, Integer [] notifiedUserIds) {
		doUpdateIssueWithAttributes(space, issue, comment, attributeValues, notifiedUserIds, true);
	}

	private void doUpdateIssueWithAttributes(Space space, Issue issue, Comment comment, List<AttributeValue> attributeValues, Integer [] notifiedUserIds, boolean doSendMail) {
		// Same flow as doUpdateIssueAndComment, plus attribute values. The old values are read
		// before and the new values after attributeService.update, and the changelog also includes
		// their differences under the labels from the project's attribute definitions.
		Issue oldIssue = reloadIssue(issue.getId());

		issueSummaryService.delete(oldIssue);
		List<AttributeValue> oldValues = attributeService.getAttributeValues(issue.getId());

		Issue newIssue = doUpdateIssue(issue);
		attributeService.update(issue, attributeValues);
		List<AttributeValue> newValues = attributeService.getAttributeValues(issue.getId());

		issueSummaryService.insert(newIssue);

		List<Attachment> attachments = issue.getAttachments();

		if (attachments.size() > 0) {
			doInsertAttachments(space, issue, attachments);
			newIssue.getAttachments().addAll(attachments);
		}

		ChangelogBuilder builder = new ChangelogBuilder();

		Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(issue.getProjectId());
		Changelog changelog = builder.add(oldIssue, newIssue).add(oldValues, newValues, attributeMap).get();
		comment = setChangelog(comment, changelog);

		if (isEmptyCommentAndChangelog(comment, changelog)) {
			return;
		} else {
			doAddCommentOrUpdateIndex(space, comment, newIssue);

			ProjectActivity activity = projectActivityService.addIssueUpdatedActivity(newIssue, oldIssue, comment);

			Integer[] notified = notifiedUserIds;
		 	if (isChangedAssignerExceptOwn(oldIssue, newIssue)) {
				projectActivityNotifyService.addCommentActivityNotify(activity, new Integer[] { newIssue.getAssignerId() }, comment, ProjectActivityNotify.REASON_ASSIGNED);
				notified = (Integer[]) ArrayUtils.removeElement(notifiedUserIds, newIssue.getAssignerId());
		 	}

			if (isEmptyComment(comment)) {
				projectActivityNotifyService.addCommentActivityNotify(activity, notified, comment, ProjectActivityNotify.REASON_ISSUE_UPDATED);
			} else {
				projectActivityNotifyService.addCommentActivityNotify(activity, notified, comment, ProjectActivityNotify.REASON_COMMENTED);
			}

			Integer [] mergeNotifiedUserIds = mergeAssignerAndNotifiedUsers(oldIssue, newIssue, notifiedUserIds);

			if (doSendMail) {
				Status closedStatus = statusService.getClosedStatus(issue.getProjectId());

				if (oldIssue != null && !closedStatus.getId().equals(oldIssue.getStatusId())
						&& closedStatus.getId().equals(newIssue.getStatusId())) {
					if (comment != null && StringUtils.isNotEmpty(comment.getContent())) {
						sendMailService.sendEndIssueMailWithComment(newIssue, comment, mergeNotifiedUserIds);
					}  else {
						sendMailService.sendEndIssueMail(newIssue, mergeNotifiedUserIds);
					}
				} else if (comment != null && StringUtils.isNotEmpty(comment.getContent())) {
					sendMailService.sendCommentMail(newIssue, comment, mergeNotifiedUserIds);
				} else if (newIssue.getAssignerId() != null && (oldIssue.getAssignerId() == null || !oldIssue.getAssignerId().equals(newIssue.getAssignerId()))
						&& !newIssue.getAssignerId().equals(newIssue.getUpdatedUserId())) {
					sendMailService.sendSetAssignerMail(newIssue, mergeNotifiedUserIds);
				}
			}
			pushNotificationService.push(mergeNotifiedUserIds);
	 	}
	}

	@Override
	public void batchUpdateIssue(Space space, List<Issue> issues) {
		for (Issue issue : issues) {
			updateIssue(space, issue);
		}
	}

	@Override
	public void switchStatus(Space space, Issue issue, Integer switchStatusId, Comment comment, Integer [] notifiedUserIds) {
		//ステータス変更
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		// Returns a new Comment when there is text, or the caller's object (possibly null or
		// blank) otherwise.
		Comment c = toSwitchComment(issue, comment);

		updateIssueAndComment(space, issue, c, notifiedUserIds);

		// The inserted comment is a fresh object from toSwitchComment, so its id and changelog are
		// copied back for the caller. When that returned the original comment, c is that same object.
		if (comment != null) {
			comment.setId(c.getId());
			comment.setChangelog(c.getChangelog());
		}
	}

	@Override
	public void switchStatusWithAttributes(Space space, Issue issue, Integer switchStatusId, Comment comment, List<AttributeValue> attributeValues) {
		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		Comment c = toSwitchComment(issue, comment);

		updateIssueWithAttributes(space, issue, c, attributeValues,  null);
	}

	@Override
	public void switchStatusWithCommitInfo(Space space, User user, Issue issue, Integer switchStatusId, Comment comment, CommitInfo commitInfo) {

		if (comment == null || commitInfo == null) {
			throw new IllegalArgumentException("comment or commitInfo is null");
		}

		if (switchStatusId != null) {
			Integer statusId = workFlowService.switchStatus(issue.getId(), switchStatusId);
			issue.setStatusId(statusId);
		}

		Issue oldIssue = reloadIssue(issue.getId());
		issueSummaryService.delete(oldIssue);

		Issue newIssue = doUpdateIssue(issue);
		issueSummaryService.insert(newIssue);

		ChangelogBuilder builder = new ChangelogBuilder();
		Changelog changelog = builder.add(oldIssue, newIssue).add(commitInfo).get();

		comment = setChangelog(comment, changelog);

		doAddCommentOrUpdateIndex(space, comment, newIssue);

		projectActivityService.addIssueUpdatedActivity(newIssue, oldIssue, comment);

		if (commitInfo.isGit()) {
			// Looks for the named repository first in the issue's project, then in the user's
			// other projects, and takes the first match. The revision link is stored only when
			// both the repository and the revision are found.
			Repository repository = repositoryDao.getByName(newIssue.getProjectId(), 1, commitInfo.getRepoName());
			if (repository == null) {
				List<ProjectUser> projectUsers = projectUserDao.findByUserId(user.getId());
				for (ProjectUser projectUser : projectUsers) {
					if (!projectUser.getProjectId().equals(newIssue.getProjectId())) {
						repository = repositoryDao.getByName(projectUser.getProjectId(), 1, commitInfo.getRepoName());
						if (repository != null) {
							break;
						}
					}
				}
			}
			if (repository != null) {
				Revision revision = revisionDao.getRevision(repository.getId(), commitInfo.getRevision());
				if (revision != null) {
					IssueRevision issueRevision = new IssueRevision();
					issueRevision.setIssueId(newIssue.getId());
					issueRevision.setLinkId(revision.getId());
					issueRevisionDao.insert(issueRevision);
				}
			}
		}

		Status closedStatus = statusService.getClosedStatus(issue.getProjectId());
		if (oldIssue != null && !closedStatus.getId().equals(oldIssue.getStatusId())
				&& closedStatus.getId().equals(newIssue.getStatusId())) {
			sendMailService.sendEndIssueMailWithComment(newIssue, comment, null);
		}  else {
			sendMailService.sendCommentMail(newIssue, comment, null);
		}
	}

	protected Comment toSwitchComment(Issue issue, Comment comment) {
		// Returns a new Comment holding only the issue id and the content when the content is
		// non-blank after trimming. The content itself is copied untrimmed, so "  ok " stays "  ok
		// ". A null, empty or all-blank comment is returned as is.
		Comment c = null;

		if (comment != null && comment.getContent() != null && StringUtils.isNotEmpty(comment.getContent().trim())) {
			c = new Comment();
			c.setIssueId(issue.getId());
			c.setContent(comment.getContent());
		}

		return (c != null) ? c : comment;
	}

	@Override
	public int countLimitDateOverByAssignerUserId(User user, Space space) {
		if (user == null) {
			return 0;
		}
		Integer[] projectIds = userService.getProjectIds(user.getId());
		if (projectIds.length == 0) {
			return 0;
		}
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);

		return issueDao.countLimitDateOverByAssignerUserId(user.getId(), projectIds, locale.today());
	}

	@Override
	public int countLimitDateOverByCreatedUserId(User user, Space space) {
		if (user == null) {
			return 0;
		}
		Integer[] projectIds = userService.getProjectIds(user.getId());
		if (projectIds.length == 0) {
			return 0;
		}
		LocaleContext locale = LocaleUtil.createLocaleContext(space, null);

		return issueDao.countLimitDateOverByCreatedUserId(user.getId(), projectIds, locale.today());
	}

	@Override
	public List<User> getAssignerUsers(Integer ... projectId) {
		return userDao.getIssueAssignerUsers(projectId);
	}

	@Override
	public List<User> getCreatedUsers(Integer ... projectId) {
		return userDao.getIssueCreatedUsers(projectId);
	}

	@Override
	public List<User> getAllAssignerUsers(User user) {
		if (user == null || user.getId() == null) {
			return Collections.emptyList();
		}
		Integer[] projectIds = userService.getProjectIds(user.getId());
		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		Integer [] userIds = userDao.getAllIssueAssignerUserIds(user.getSpaceId(), projectIds).stream().map(u -> u.getId()).toArray(Integer[]::new);

		return userDao.findByIds(userIds);
	}

	@Override
	public List<User> getAllCreatedUsers(User user) {
		if (user == null || user.getId() == null) {
			return Collections.emptyList();
		}
		Integer[] projectIds = userService.getProjectIds(user.getId());
		if (projectIds.length == 0) {
			return Collections.emptyList();
		}
		Integer [] userIds = userDao.getAllIssueCreatedUserIds(user.getSpaceId(), projectIds).stream().map(u -> u.getId()).toArray(Integer[]::new);

		return userDao.findByIds(userIds);
	}

	@Override
	public List<User> getProjectUsersAndDefaultUsers(Integer projectId, Integer ... userId) {
		return userDao.getProjectUsersAndDefaultUsers(projectId, userId);
	}

	@Override
	public List<Comment> getCommentByIssueId(Integer issueId) {
		return commentDao.getCommentByIssueId(issueId);
	}

	@Override
	public List<Comment> getCommentHasContentByIssueId(Integer issueId){
		Issue issue = getIssueWithoutCommentAndComposite(issueId);
		if(issue == null) return Collections.emptyList();
		List<Comment> list = commentDao.getCommentHasContentByIssueId(issueId);

		for (Comment comment : list) {
			comment.setIssue(issue);
		}

		return list;
	}

	@Override
	public Issue getLatestIssueByCreatedUser(Project project, User user) {
		return issueDao.getLatestIssueByCreatedUserId(project.getId(), user.getId());
	}

	@Override
	public List<Issue> findBySharedFileId(Project project, Integer sharedFileId) {
		return issueDao.findBySharedFileId(project.getId(), sharedFileId);
	}

	@Override
	public List<IssueTimeLine> getIssueTimelineByRelatedUserId(Integer userId, int limit) {
		if (userId == null) {
			return Collections.emptyList();
		}
		User user = userDao.getUserByUserId(userId);
		if (user == null || !user.isAvailable()) {
			return Collections.emptyList();
		}

		Integer[] projectIds = userService.getProjectIds(user.getId());

		if (projectIds.length == 0) {
			return Collections.emptyList();
		}
		List<Issue> lastCreatedIssues = issueDao.findLastCreatedByRelatedUserId(projectIds, limit);
		// Caches the issues already loaded, so the comments below fetch their issue from the DAO
		// only when it is not in this list.
		Map<Integer, Issue> issueCache = new HashMap<Integer, Issue>();
		for (Issue i : lastCreatedIssues) {
			if (!issueCache.containsKey(i.getId())) {
				issueCache.put(i.getId(), i);
			}
		}

		List<Entity> items = new ArrayList<Entity>();
		items.addAll(lastCreatedIssues);

		// The first query returns only comment ids, and the full comments are then loaded by those
		// ids.
		List<Comment> commentIds = commentDao.findLastUpdatedByRelatedUserIdAsId(projectIds, limit);
		if (commentIds.size() > 0) {
			List<Integer> ids = new ArrayList<Integer>(commentIds.size());
			for (Comment comment : commentIds) {
				ids.add(comment.getId());
			}
			items.addAll(commentDao.findByIds(ids.toArray(new Integer[0])));
		}

		List<IssueTimeLine> timeline = new ArrayList<IssueTimeLine>(limit);
		for (Entity e : this.sortAndSubList(items, limit)) {
			IssueTimeLine itl = new IssueTimeLine();
			if (e instanceof Issue) {
				Issue issue = (Issue)e;
				itl.setType(ActivityType.CREATE_ISSUE);
				itl.setUpdatedOn(issue.getCreated());
				itl.setIssue(issue);
				itl.setUser(issue.getCreatedUser());
				// Illegal XML characters are escaped before the description is cut to 300 by
				// chopByLength.
				itl.setContent(ConvertUtil.chopByLength(XmlUtil.escapeIllegalCharacter(issue.getDescription()), 300));
			} else if (e instanceof Comment) {
				Comment comment = (Comment)e;
				itl.setUpdatedOn(comment.getCreated());
				itl.setUser(comment.getCreatedUser());
				if (issueCache.containsKey(comment.getIssueId())) {
					comment.setIssue(issueCache.get(comment.getIssueId()));
				} else {
					Issue i = issueDao.getIssue(comment.getIssueId());
					issueCache.put(i.getId(), i);
					comment.setIssue(i);
				}
				itl.setIssue(comment.getIssue());
				// A comment that carries changelog properties counts as an issue update. Its text
				// is the converted change list, followed by a blank line and the comment content
				// cut to 300. A comment without properties counts as a plain new comment.
				if (comment.getChangelog().getProperties().size() > 0) {
					itl.setType(ActivityType.UPDATE_ISSUE);

					TextProvider textProvider = getTextProvider();

					ChangelogConverter converter = new ChangelogConverter(textProvider);
					// The converter gets lookups for the two properties it cannot render alone:
					// status names are resolved through statusService, and commit projects through
					// projectDao.
					converter.addConverter("status", new ChangelogConverter.StatusConverter(textProvider) {
						@Override
						public Status getStatus(String value) {
							return statusService.getStatusByName(value);
						}
					});
					converter.addConverter("commit", new ChangelogConverter.CommitConverter(null) {
						@Override
						public Project getProject(Integer projectId) {
							return projectDao.getProject(projectId);
						}
					});
					StringBuilder sb = new StringBuilder();
					String changes = converter.convert(comment.getChangelog());
					if (StringUtils.isNotBlank(changes)) {
						sb.append(changes);
					}
					if (StringUtils.isNotBlank(comment.getContent())) {
						sb.append("\n\n").append(ConvertUtil.chopByLength(XmlUtil.escapeIllegalCharacter(comment.getContent()), 300));
					}
					itl.setContent(sb.toString());
				} else {
					itl.setType(ActivityType.CREATE_COMMENT);
					itl.setContent(ConvertUtil.chopByLength(XmlUtil.escapeIllegalCharacter(comment.getContent()), 300));
				}
			} else {
				continue;
			}
			timeline.add(itl);
		}

		return timeline;
	}

	protected List<Entity> sortAndSubList(List<Entity> items, int limit) {
		// Sorts newest first, using the created date for issues and the updated date for comments.
		// On equal dates a comment comes before an issue. For example, an issue created at 10:00
		// and a comment updated at 10:00 put the comment first.
		Collections.sort(items, new Comparator<Entity>() {
			@Override
			public int compare(Entity e1, Entity e2) {
				int cmp;
				Date d1 = (e1 instanceof Issue) ? e1.getCreated() : e1.getUpdated();
				Date d2 = (e2 instanceof Issue) ? e2.getCreated() : e2.getUpdated();
				cmp = d2.compareTo(d1);
				if (cmp == 0) {
					if (e1 instanceof Issue && e2 instanceof Comment) {
						cmp = 1;
					} else if (e1 instanceof Comment && e2 instanceof Issue) {
						cmp = -1;
					}
				}
				return cmp;
			}
		});

		// subList returns a view of the sorted list, not a copy.
		if (items.size() > limit) {
			return items.subList(0, limit);
		} else {
			return items;
		}
	}

	@Override
	public void batchUpdateFirstComponent(List<Integer> issueIds) {
		if (issueIds == null || issueIds.size() == 0) {
			return;
		}
		if (issueIds.size() < batchUpdateFirstComponentUnit) {
			if (log.isDebugEnabled()) {
				log.debug("課題数が少ないため分割せず更新 [size=" + issueIds.size() + "]");
			}
			doBatchUpdateFirstComponent(issueIds.toArray(new Integer[0]));
			return;
		}

		// 分割してバッチ処理
		int n = issueIds.size() / batchUpdateFirstComponentUnit;
		int r = issueIds.size() - batchUpdateFirstComponentUnit * n;
		if (log.isDebugEnabled()) {
			log.debug("課題数が多いため分割して更新 [size=" + issueIds.size() + ",n=" + n + ",r=" + r + "]");
		}
		for (int i = 0; i < n; i++) {
			int from = i * batchUpdateFirstComponentUnit;
			doBatchUpdateFirstComponent(
					issueIds.subList(from, from + batchUpdateFirstComponentUnit).toArray(
							new Integer[0]));
		}
		if (r > 0) {
			int from = n * batchUpdateFirstComponentUnit;
			doBatchUpdateFirstComponent(
					issueIds.subList(from, issueIds.size()).toArray(new Integer[0]));
		}
	}

	public void doBatchUpdateFirstComponent(Integer[] issueIds) {
		issueDao.updateFirstComponent(issueIds);
	}

	@Override
	public void batchUpdateFirstVersion(List<Integer> issueIds) {
		if (issueIds == null || issueIds.size() == 0) {
			return;
		}
		if (issueIds.size() < batchUpdateFirstVersionUnit) {
			if (log.isDebugEnabled()) {
				log.debug("課題数が少ないため分割せず更新 [size=" + issueIds.size() + "]");
			}
			doBatchUpdateFirstVersion(issueIds.toArray(new Integer[0]));
			return;
		}

		// 分割してバッチ処理
		int n = issueIds.size() / batchUpdateFirstVersionUnit;
		int r = issueIds.size() - batchUpdateFirstVersionUnit * n;
		if (log.isDebugEnabled()) {
			log.debug("課題数が多いため分割して更新 [size=" + issueIds.size() + ",n=" + n + ",r=" + r + "]");
		}
		for (int i = 0; i < n; i++) {
			int from = i * batchUpdateFirstVersionUnit;
			doBatchUpdateFirstVersion(
					issueIds.subList(from, from + batchUpdateFirstVersionUnit).toArray(
							new Integer[0]));
		}
		if (r > 0) {
			int from = n * batchUpdateFirstVersionUnit;
			doBatchUpdateFirstVersion(
					issueIds.subList(from, issueIds.size()).toArray(new Integer[0]));
		}
	}

	public void doBatchUpdateFirstVersion(Integer[] issueIds) {
		issueDao.updateFirstVersion(issueIds);
	}

	@Override
	public List<Issue> getChildIssueList(Integer parentIssueId) {
		return getChildIssueList(parentIssueId, null, null, null);
	}

	@Override
	public List<Issue> getChildIssueList(Integer parentIssueId, Integer[] statusId, Integer limit, Integer offset) {
		List<Issue> childIssueList = issueDao.getChildIssueList(parentIssueId, statusId, limit, offset);
		if (childIssueList.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Integer> ids = new ArrayList<Integer>(childIssueList.size());
		for (Issue issue : childIssueList) {
			ids.add(issue.getId());
		}
		List<Attachment> attachmentList = attachmentDao.getAttachmentByIssueIds(ids);
		Map<Integer, List<Attachment>> map = collectAttachment(attachmentList);
		for (Issue issue : childIssueList) {
			List<Attachment> attachments = map.get(issue.getId());
			if (attachments != null) {
				issue.setAttachments(attachments);
				issue.setFileAttachmentCount(attachments.size());
			} else {
				issue.setFileAttachmentCount(0);
			}
		}
		return issueLinkService.fillLinkComposite(childIssueList);
	}

	private Map<Integer, List<Attachment>> collectAttachment(List<Attachment> attachmentList) {
		// Groups the attachments by issue id and keeps the query order within each group. An empty
		// input gives an empty map that cannot be modified.
		if (attachmentList.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Integer, List<Attachment>> attachmentMap = new HashMap<Integer, List<Attachment>>();
		for (Attachment attachment : attachmentList) {
			List<Attachment> l = attachmentMap.get(attachment.getIssueId());
			if (l == null) {
				l = new ArrayList<Attachment>();
				attachmentMap.put(attachment.getIssueId(), l);
			}
			l.add(attachment);
		}
		return attachmentMap;
	}

	@Override
	public int countChildIssues(Integer parentIssueId) {
		return countChildIssues(parentIssueId, null);
	}

	@Override
	public int countChildIssues(Integer parentIssueId, Integer statusId) {
		return issueDao.countChildIssues(parentIssueId, statusId);
	}

	@Override
	public List<Issue> findByParentIssueId(List<Integer> parentIssueIdList, String sort, Boolean order, boolean attributeSort, String attributeSortField) {
		if (parentIssueIdList == null || parentIssueIdList.isEmpty()) {
			return Collections.emptyList();
		}
		if (sort == null) {
			sort = "ID";
		}
		if (order == null) {
			order = Boolean.FALSE;
		}
		List<Issue> childIssueList = issueDao.findByParentIssueId(parentIssueIdList, sort, order, attributeSort, attributeSortField);
		issueLinkService.fillLinkComposite(childIssueList);
		for (Issue issue : childIssueList) {
			fillAttachmentAndSharedFile(issue);
		}
		return childIssueList;
	}

	@Override
	public Map<Integer, List<Issue>> findByParentIssueIdAsMap(List<Integer> parentIssueIdList) {
		// Uses the "ID" sort with order TRUE, unlike the FALSE default applied by
		// findByParentIssueId when the order is null.
		return findByParentIssueIdAsMap(parentIssueIdList, "ID", Boolean.TRUE, false, null);
	}

	@Override
	public Map<Integer, List<Issue>> findByParentIssueIdAsMap(List<Integer> parentIssueIdList, String sort, Boolean order, boolean attributeSort, String attributeSortField) {
		List<Issue> allChildIssueList = findByParentIssueId(parentIssueIdList, sort, order, attributeSort, attributeSortField);
		Map<Integer, List<Issue>> map = new HashMap<Integer, List<Issue>>();
		for(Issue issue : allChildIssueList) {
			Integer parentIssueId = issue.getParentIssueId();
			List<Issue> childIssueList = map.get(parentIssueId);
			if (childIssueList == null) {
				childIssueList = new ArrayList<Issue>(8);
				map.put(parentIssueId, childIssueList);
			}
			childIssueList.add(issue);
		}
		return map;
	}

	@Override
	public List<Issue> findByParentChildIssue(Integer projectId, Integer parentChildIssue, Integer maxId, Integer count, String query, Space space) {
		Integer [] resultId = null;
		if (StringUtils.isNotBlank(query)) {
			resultId = indexService.findQueryAsIssueId(space, query);
			if (resultId.length == 0) {
				return Collections.emptyList();
			}
		}

		if (FindIssueCondition.LONELY_ISSUE.equals(parentChildIssue)) {
			return issueDao.findLonelyIssue(projectId, maxId, count, resultId);
		} else {
			return issueDao.findByParentChild(projectId, parentChildIssue, maxId, count, resultId);
		}
	}

	@Override
	public void clearParentIssueId(Integer projectId) {
		// Collects the ids the DAO returns for this project with parentChild value 2 and updates
		// their parent issue id in one call. Nothing is written when the list is empty.
		List<Issue> childIssues = issueDao.findByParentChild(projectId, 2, null, null, null);
		if (!childIssues.isEmpty()) {
			Integer [] ids = new Integer[childIssues.size()];
			for (int i=0; i<childIssues.size(); i++) {
				Issue childIssue = childIssues.get(i);
				ids[i] = childIssue.getId();
			}

			issueDao.updateParentIssueId(ids);
		}
	}

	@Override
	public void injectParentIssueToResult(List<Issue> target) {
		if (!target.isEmpty()) {
			HashMap<Integer, Issue> issueIdIndex = new HashMap<Integer, Issue>();
			HashMap<Integer, List<Issue>> parentIssueIdIndex = new HashMap<Integer, List<Issue>>();
			for (Issue issue : target) {
				issueIdIndex.put(issue.getId(), issue);
				Integer parentIssueId = issue.getParentIssueId();
				if (parentIssueId != null) {
					List<Issue> childIssues = parentIssueIdIndex.get(parentIssueId);
					if (childIssues == null) {
						childIssues = new ArrayList<Issue>();
						parentIssueIdIndex.put(parentIssueId, childIssues);
					}
					childIssues.add(issue);
				}
			}

			Set<Integer> ids = new HashSet<Integer>();
			for (Issue issue : target) {
				Integer parentIssueId = issue.getParentIssueId();
				if (parentIssueId != null) {
					Issue parent = issueIdIndex.get(parentIssueId);
					if (parent != null) {
						issue.setParentIssue(parent);
					} else {
						ids.add(parentIssueId);
					}
				}
			}

			if (ids.isEmpty()) {
				return;
			}

			List<Issue> parentIssues = findByIds(ids.toArray((new Integer[ids.size()])));
			for (Issue parentIssue : parentIssues) {
				List<Issue> childIssues = parentIssueIdIndex.get(parentIssue.getId());
				if (childIssues != null) {
					for (Issue childIssue : childIssues) {
						childIssue.setParentIssue(parentIssue);
					}
				}
			}

		}
	}

	@Override
	public List<Issue> findByIds(Integer [] ids) {
		return issueLinkService.fillLinkComposite(issueDao.findByIds(ids));
	}

	private final int [] findByCondtionAsId(User user, FindIssueCondition condition) {

		Space space = spaceDao.getSpace(user.getSpaceId());
		condition.setSpaceId(space.getId());

		boolean needFind = updateFindCondition(condition, space);

		if (!needFind) {
			return new int[]{};
		}

		Integer [] projectIds = userService.getProjectIds(user.getId());

		if (projectIds.length == 0) {
			return new int[]{};
		}
		List<Issue> result = issueDao.findByConditionAsId(condition, projectIds);
		return toIssueIdArray(result);
	}

	private final int [] toIssueIdArray(List<Issue> result){
		int [] issueIds = new int [result.size()];
		int i = 0;
		for(Issue issue : result){
			issueIds[i] = issue.getId();
			i++;
		}
		return issueIds;
	}

	private final String makeConditionString(FindIssueCondition cond) {
		// Joins the entries as "label=values", separated by ", ", with each entry's non-empty
		// values joined by the localized separator or by a space if that is empty. For example,
		// {Project:[A,B], Status:[Open]} with separator "/" gives "Project=A/B, Status=Open". The
		// entry order is the map's order.
		StringBuffer buf = new StringBuffer();

		TextProvider text = getTextProvider();
		String separator = text.getText("lbl.issue.findissue.separator");
		if (StringUtils.isEmpty(separator)) {
			separator = " ";
		}
		Map<String, String []> stringMap = cond.getConditionStringMap();
		for (Map.Entry<String, String []> entry : stringMap.entrySet()) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(entry.getKey());
			buf.append("=");
			buf.append(StringUtils.join(ArrayUtil.removeNullOrEmpty(entry.getValue()), separator));
		}
		return buf.toString();
	}

	/**
	 * 条件名を含まない検索条件の文字列を作る(状態は除く)
	 */
	private final String makeConditionValueString(FindIssueCondition cond) {
		StringBuffer buf = new StringBuffer();

		TextProvider text = TextProviderUtil.getTextProvider();
		String separator = text.getText("lbl.issue.findissue.separator");
		if (StringUtils.isEmpty(separator)) {
			separator = " ";
		}
		Map<String, String []> stringMap = cond.getConditionStringMap();
		for (Map.Entry<String, String []> entry : stringMap.entrySet()) {
			if (buf.length() != 0) {
				buf.append(" ");
			}
			// Entries are keyed by localized label text, so the status entry is recognised by
			// comparing against the translated "lbl.status". A space is added before this check
			// whenever the buffer is not empty.
			if (entry.getKey().equals(text.getText("lbl.status"))) {
				continue;
			}
			buf.append(StringUtils.join(ArrayUtil.removeNullOrEmpty(entry.getValue()), separator));
		}
		return buf.toString();
	}

	final Map<String, String []> makeConditionStringMap(final FindIssueCondition cond) {

		final TextProvider text = getTextProvider();
		QueryStringMapBuilder builder = new QueryStringMapBuilder(text);
		builder.add("lbl.project", cond.getProjectId(), new QueryStringMapBuilder.NamableConverter() {
			@Override
			Namable toNamable(Integer id) {
				return projectDao.getProject(id);
			}
		});

		//TODO:状態の共通化
		builder.add("lbl.status", cond.getStatusId(), new QueryStringMapBuilder.StringConverter() {
			@Override
			String convert(Integer id) {
				return text.getText("lbl.status." + String.valueOf(id));
			}
		});

		// Cross-project mode applies when allOver is set and the number of projects is not 1. For
		// example, [1,2] or no projects gives true, and [1] gives false. In this mode components,
		// versions and issue types are grouped with the project name as label.
		boolean multiProject  = cond.isAllOver() && ArrayUtils.getLength(cond.getProjectId()) != 1;

		String unsetText = null;
		if (multiProject) {
			QueryStringMapBuilder.LabelProvider labelProvider = new QueryStringMapBuilder.LabelProvider() {
				@Override
				String getLabel(Integer id) {
					Project project = projectDao.getProject(id);
					return (project != null) ? project.getName() : "";
				}
			};

			unsetText = text.getText("lbl.notSet.category");
			builder.add("lbl.component", cond.getComponentId(), new QueryStringMapBuilder.UnsetAggregateConverter(
					FindIssueCondition.UNSET_COMPONENT.getId(), unsetText) {
				@Override
				QueryStringMapBuilder.KeyValue<String> doLoad(Integer id) {
					return to(componentService.getComponent(id));
				}
			}, labelProvider);

			unsetText = text.getText("lbl.notSet.version");
			builder.add("lbl.affectedVersion", cond.getVersionId(), new QueryStringMapBuilder.UnsetAggregateConverter(
					FindIssueCondition.UNSET_VERSION.getId(),
					unsetText) {
				@Override
				QueryStringMapBuilder.KeyValue<String> doLoad(Integer id) {
					return to(versionService.getVersion(id));
				}
			}, labelProvider);

			unsetText = text.getText("lbl.notSet.milestone");
			builder.add("lbl.fixedVersion", cond.getFixedVersionId(), new QueryStringMapBuilder.UnsetAggregateConverter(
					FindIssueCondition.UNSET_VERSION.getId(), unsetText) {
				@Override
				QueryStringMapBuilder.KeyValue<String> doLoad(Integer id) {
					return to(versionService.getVersion(id));
				}
			}, labelProvider);

			builder.add("lbl.issueType", cond.getIssueTypeId(), new QueryStringMapBuilder.ProjectAggregateConverter() {
				@Override
				QueryStringMapBuilder.KeyValue<String> doLoad(Integer id) {
					return to(issueTypeService.getIssueType(id));
				}
			},labelProvider);
		} else {
			unsetText = text.getText("lbl.notSet.category");
			builder.add("lbl.component", cond.getComponentId(), new QueryStringMapBuilder.UnsetConverter(
					FindIssueCondition.UNSET_COMPONENT.getId(), unsetText) {
				@Override
				Namable toNamable(Integer id) {
					return componentService.getComponent(id);
				}
			});

			unsetText = text.getText("lbl.notSet.version");
			builder.add("lbl.affectedVersion", cond.getVersionId(), new QueryStringMapBuilder.UnsetConverter(
					FindIssueCondition.UNSET_VERSION.getId(),
					unsetText) {
				@Override
				Namable toNamable(Integer id) {
					return versionService.getVersion(id);
				}
			});

			unsetText = text.getText("lbl.notSet.milestone");
			builder.add("lbl.fixedVersion", cond.getFixedVersionId(), new QueryStringMapBuilder.UnsetConverter(
					FindIssueCondition.UNSET_VERSION.getId(), unsetText) {
				@Override
				Namable toNamable(Integer id) {
					return versionService.getVersion(id);
				}
			});

			builder.add("lbl.issueType", cond.getIssueTypeId(), new QueryStringMapBuilder.NamableConverter() {
				@Override
				Namable toNamable(Integer id) {
					return issueTypeService.getIssueType(id);
				}
			});
		}
		builder.add("lbl.priority", cond.getPriority(), new QueryStringMapBuilder.StringConverter() {
			@Override
			String convert(Integer id) {
				// An unknown priority id gives a null label.
				Priority p = Priority.valueOf(id);
				return (p != null) ? p.getLocalizedLabel() : null;
			}
		});

		unsetText = text.getText("lbl.notSet.assignee");
		builder.add("lbl.assigner", cond.getAssignerId(), new QueryStringMapBuilder.UnsetConverter(
				FindIssueCondition.UNSET_ASSIGNER.getId(), unsetText) {
			@Override
			Namable toNamable(Integer id) {
				User user = userService.getUser(id);
				// A user from another space is converted to null.
				return user != null && user.getSpaceId().equals(cond.getSpaceId()) ? user : null;
			}
		});

		builder.add("lbl.createdUser", cond.getCreatedUserId(), new QueryStringMapBuilder.NamableConverter() {
			@Override
			Namable toNamable(Integer id) {
				User user = userService.getUser(id);
				return user != null && user.getSpaceId().equals(cond.getSpaceId()) ? user : null;
			}
		});

		unsetText = text.getText("lbl.notSet.resolution");

		//TODO:Resolutionの共通化(対応状況、コメントのResolutionもResolutionの共通化されたら取り込む)
		builder.add("lbl.resolution", cond.getResolutionId(), new QueryStringMapBuilder.UnsetConverter(
		    FindIssueCondition.UNSET_RESOLUTION_ID, unsetText) {
			@Override
			Namable toNamable(Integer id) {
				return Resolution.valueOf(id);
			}
		});

		builder.add("lbl.created", cond.getCreatedRange());
		builder.add("lbl.updated", cond.getUpdatedRange());
		builder.add("lbl.startDate", cond.getStartDateRange());
		builder.add("lbl.limitDate", cond.getLimitDateRange());

		builder.add("lbl.query", cond.getQuery());

		builder.add("lbl.file", cond.getFile(), new QueryStringMapBuilder.StringConverter() {
			@Override
			String convert(Integer id) {
				return TextProviderUtil.getTextProvider().getText("lbl.file." + id);
			} });

		//親子課題
		builder.add("lbl.parentChildIssue", cond.getParentChildIssue(), new QueryStringMapBuilder.StringConverter() {
			@Override
			String convert(Integer id) {
				return TextProviderUtil.getTextProvider().getText("lbl.parentChildIssue." + id);
			} });

		if (cond.hasAttributeQueries()
				&& ArrayUtils.getLength(cond.getProjectId()) == 1) {
			// Text use is switched off with setUseText(false) before the attribute entries are
			// added. The labels then come from the attribute definitions.
			builder.setUseText(false);
			Map<Integer, AttributeDef> attributeMap = attributeService.getAttributeMap(cond.getProjectId()[0]);
			AttributeQueryStringConverter converter = new AttributeQueryStringConverter(attributeMap, text);
			for (AttributeQuery query : cond.getAttributeQueries()) {
				if (!query.isQueryEmpty()) {
					query.accept(converter, builder);
				}
			}
		}
		return builder.get();
	}

	private void fillCommentAndAttachmentAndSharedFile(Issue issue) {
		// Replaces the issue's comments with all comments stored for it, then fills its
		// attachments and shared file links.
		issue.setComments(getCommentByIssueId(issue.getId()));
		fillAttachmentAndSharedFile(issue);
	}

	private void fillAttachmentAndSharedFile(Issue issue) {
		// Each call makes two DAO queries, one for attachments and one for shared file links.
		issue.setAttachments(attachmentDao.getAttachmentByIssueId(issue.getId()));
		issue.setIssueSharedFileLinks(issueSharedFileLinkDao.findByIssueId(issue.getId()));
	}

	private void doInsertAttachments(Space space, Issue issue, List<Attachment> attachments) {
		// Stamps every attachment with the issue id before saving. The callers then build the
		// changelog themselves from the old and new issue.
		for (Attachment attachment : attachments) {
			attachment.setIssueId(issue.getId());
		}
		attachmentService.insertWithoutChangeLog(space, issue, attachments);
	}

	/**
	 * Visitor that adds one display entry per attribute query to the map builder, under the
	 * attribute's label. Text, numeric and date queries show their value or range. List queries
	 * show item names.
	 */
	static class AttributeQueryStringConverter extends AttributeQueryVisitorSupport<QueryStringMapBuilder> {

		private Map<Integer, AttributeDef> attributeMap;

		private TextProvider textProvider;

		public AttributeQueryStringConverter(Map<Integer, AttributeDef> attributeMap, TextProvider textProvider) {
			this.attributeMap = attributeMap;
			this.textProvider = textProvider;
		}

		@Override
		public void visit(TextAttributeQuery query, QueryStringMapBuilder data) {
			data.add(getLabel(query), query.getTextValue());
		}

		@Override
		public void visit(NumericAttributeQuery query, QueryStringMapBuilder data) {
			data.add(getLabel(query), query.getRange());
		}

		@Override
		public void visit(DateAttributeQuery query, QueryStringMapBuilder data) {
			data.add(getLabel(query), query.getRange());
		}

		@Override
		public void visit(ListAttributeQuery query, QueryStringMapBuilder data) {
			// The definition is cast to ListAttributeDef, so a list query must point at a
			// list-type attribute. The other-text identity is shown as the localized "lbl.other".
			ListAttributeDef def = (ListAttributeDef) attributeMap.get(query.getAttributeId());
			final Map<Integer, ListItem> itemMap = def.getItemMap();
			List<Integer> identities = query.getIdentities();
			Integer[] ids = identities.toArray(new Integer[identities.size()]);
			String text = textProvider.getText("lbl.other");
			data.add(getLabel(query), ids, new QueryStringMapBuilder.UnsetConverter(ListAttributeValue.OTHER_TEXT_IDENTITY, text) {
				@Override
				Namable toNamable(Integer id) {
					return (Namable) itemMap.get(id);
				}
			});
		}

		private String getLabel(AttributeQuery query) {
			// The attribute id must exist in the map passed to the constructor.
			return attributeMap.get(query.getAttributeId()).getLabel();
		}

	}

	@Override
	public int deleteByProjectIdWithLimit(Integer projectId, int limit) {
		return issueDao.deleteByProjectIdWithLimit(projectId, limit);
	}

	@Override
	public boolean existChildIssue(Integer issueId) {
		List<Issue> childIssueList = issueDao.getChildIssueList(issueId, null, null, null);
		return !childIssueList.isEmpty();
	}

	@Override
	public List<String> getExistIssueKeys(List<Integer> issueIdList) {
		Integer [] issueIds = issueIdList.toArray(new Integer[issueIdList.size()]);
		List<Issue> issues = issueDao.getIssuesWithProject(issueIds);
		if (issues == null) {
			return null;
		}
		List<String> results = new ArrayList<String>();
		for (Issue issue : issues) {
			results.add(issue.getKey());
		}
		return results;
	}

	private final HttpServletRequest getRequest() {
		// Looks up the current request from the container, so this only works while a request is
		// in progress.
		return (HttpServletRequest) s2container.getComponent(HttpServletRequest.class);
	}
}
