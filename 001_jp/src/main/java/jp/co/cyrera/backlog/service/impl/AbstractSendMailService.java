/*
 * Builds and sends notification mails for issues, wiki pages, pull requests, projects and stars,
 * and notices to operators, on top of AbstractPaymentService. Each send method fills in missing
 * related data through the fill methods and creates a SendMailSupport for one batch. That batch
 * object prepares user icons, either as local temp files or as remote URLs depending on the
 * s3.icon setting. It then renders each recipient's Velocity template with that recipient's
 * context and adds list headers and message-id parts. sendMailsFast delivers the whole batch over
 * one connection, and afterSendAction then removes the batch's temp directory. Contexts must come
 * from createVelocityContext before setupAttributeContext or SendMailSupport.buildMail use them,
 * because both read the tools it puts there.
 */
package jp.co.cyrera.backlog.service.impl;

import com.opensymphony.xwork.TextProvider;
import com.ozacc.mail.Mail;
import com.ozacc.mail.MailBuildException;
import com.ozacc.mail.MailException;
import com.ozacc.mail.SendMailPro;
import com.ozacc.mail.VelocityMailBuilder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.cache.CacheIconManager;
import jp.co.cyrera.backlog.dao.BillingDao;
import jp.co.cyrera.backlog.dao.CommonDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.IssueTypeDao;
import jp.co.cyrera.backlog.dao.LicenceChangelogDao;
import jp.co.cyrera.backlog.dao.LicenceDao;
import jp.co.cyrera.backlog.dao.LicenceTypeDao;
import jp.co.cyrera.backlog.dao.ProjectUserDtoDao;
import jp.co.cyrera.backlog.dao.RepositoryDao;
import jp.co.cyrera.backlog.dao.SpaceContactChangelogDao;
import jp.co.cyrera.backlog.dao.SpaceContactDao;
import jp.co.cyrera.backlog.dto.UploadIconDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.Repository;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.IssueMailSendCondition;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;
import jp.co.cyrera.backlog.mail.PullRequestMailSendCondition;
import jp.co.cyrera.backlog.multilang.CurrencyContext;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueLinkService;
import jp.co.cyrera.backlog.service.LicenceCalculateService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.ReminderService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.common.MailDomainSwapUtil;
import jp.co.cyrera.backlog.service.common.MailServiceUtil;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.support.AssetSupport;
import jp.co.cyrera.backlog.util.ConvertUtil;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServiceTypeUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.velocity.EscapeTool;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * The instance fields are configuration and collaborators set through the setters. The state of
 * each send lives in a new SendMailSupport built per call, so nothing from one batch carries over
 * to the next.
 */
public abstract class AbstractSendMailService extends AbstractPaymentService {
	/**
	 * Each limit is 1,000,000 characters, applied before XML escaping, so the escaped text can be
	 * longer than the limit. Chopping first keeps an entity such as &amp; from being cut in half.
	 */
	private static final int MAX_ISSUE_DESCRIPTION_LENGTH = 1 * 1000 * 1000;
	/**
	 * The same limit and the same chop-then-escape order also apply to comment, pull request and
	 * pull request comment text.
	 */
	private static final int MAX_COMMENT_CONTENT_LENGTH = 1 * 1000 * 1000;
	private static final int MAX_PULLREQUEST_DESCRIPTION_LENGTH = 1 * 1000 * 1000;
	private static final int MAX_PULLREQUEST_CONTENT_LENGTH = 1 * 1000 * 1000;

	protected IssueTypeDao issueTypeDao;
	protected LicenceDao licenceDao;
	protected LicenceTypeDao licenceTypeDao;
	protected LicenceChangelogDao licenceChangelogDao;
	protected IssueDao issueDao;
	protected SpaceContactDao spaceContactDao;
	protected SpaceContactChangelogDao spaceContactChangelogDao;
	protected CommonDao commonDao;
	protected ProjectUserDtoDao projectUserDtoDao;
	protected BillingDao billingDao;
	protected RepositoryDao repositoryDao;

	protected ReminderService reminderService;
	protected LicenceCalculateService licenceCalculateService;

	protected SpaceService spaceService;
	protected ProjectService projectService;
	protected UserService userService;
	protected IssueLinkService issueLinkService;
	protected AttributeService attributeService;
	protected AssetSupport assetSupport;
	protected IconService iconService;
	protected StatusService statusService;
	protected CacheIconManager cacheIconManager;

	/**
	 * The part after @ in reply-to addresses built by createReplyTo; no other method reads it.
	 */
	private String domainPartOfReplyTo;

	/**
	 * Renders templates into Mail objects for both buildMail overloads here and for those of
	 * SendMailSupport.
	 */
	private VelocityMailBuilder velocityMailBuilder;
	protected String siteHostName;
	protected String returnAddress;
	protected String supportAddress;

	protected String notificationsAddress;
	/**
	 * Pattern for per-user notification addresses in which each %d becomes the user id; when it is
	 * empty, notificationsAddressOfUser falls back to the user's own address.
	 */
	protected String notificationsAddressFormat;
	protected String noreplyAddress;

	private NotifyResourceService notifyResourceService;

	public void setDomainPartOfReplyTo(String domainPartOfReplyTo) {
		this.domainPartOfReplyTo = domainPartOfReplyTo;
	}

	/**
	 * Chops first, then escapes, so with the 1,000,000 limit a description of 1,000,000 '&'
	 * characters ends up as 5,000,000 characters of &amp; entities.
	 */
	protected static String chopIssueDescription(Issue issue) {
		return StringEscapeUtils.escapeXml(StringUtil.chopContent(issue.getDescription(), MAX_ISSUE_DESCRIPTION_LENGTH));
	}

	/**
	 * Comment text is also trimmed after chopping, so leading and trailing whitespace never
	 * reaches the template; issue and pull request descriptions are not trimmed.
	 */
	protected static String chopCommentContent(Comment comment) {
		return StringEscapeUtils.escapeXml(StringUtil.chopContent(comment.getContent(), MAX_COMMENT_CONTENT_LENGTH).trim());
	}

	protected static String chopPullRequestDescription(PullRequest pullRequest) {
		return StringEscapeUtils.escapeXml(StringUtil.chopContent(pullRequest.getDescription(), MAX_PULLREQUEST_DESCRIPTION_LENGTH));
	}

	/**
	 * A null comment yields null rather than an empty string, so callers can pass an absent
	 * comment straight through.
	 */
	protected static String chopPullRequestCommentContent(PullRequestComment comment) {
		return comment == null ? null : StringEscapeUtils.escapeXml(StringUtil.chopContent(comment.getContent(), MAX_PULLREQUEST_CONTENT_LENGTH).trim());
	}

	public void setIssueTypeDao(IssueTypeDao issueTypeDao) {
		this.issueTypeDao = issueTypeDao;
	}

	public void setLicenceDao(LicenceDao licenceDao) {
		this.licenceDao = licenceDao;
	}

	public void setLicenceTypeDao(LicenceTypeDao licenceTypeDao) {
		this.licenceTypeDao = licenceTypeDao;
	}

	public void setLicenceChangelogDao(LicenceChangelogDao licenceChangelogDao) {
		this.licenceChangelogDao = licenceChangelogDao;
	}

	public void setIssueDao(IssueDao issueDao) {
		this.issueDao = issueDao;
	}

	public void setSpaceContactDao(SpaceContactDao spaceContactDao) {
		this.spaceContactDao = spaceContactDao;
	}

	public void setSpaceContactChangelogDao(SpaceContactChangelogDao spaceContactChangelogDao) {
		this.spaceContactChangelogDao = spaceContactChangelogDao;
	}

	public void setCommonDao(CommonDao commonDao) {
		this.commonDao = commonDao;
	}

	public void setProjectUserDtoDao(ProjectUserDtoDao projectUserDtoDao) {
		this.projectUserDtoDao = projectUserDtoDao;
	}

	public void setBillingDao(BillingDao billingDao) {
		this.billingDao = billingDao;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public void setReminderService(ReminderService reminderService) {
		this.reminderService = reminderService;
	}

	public void setLicenceCalculateService(LicenceCalculateService licenceCalculateService) {
		this.licenceCalculateService = licenceCalculateService;
	}

	public void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setIssueLinkService(IssueLinkService issueLinkService) {
		this.issueLinkService = issueLinkService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setVelocityMailBuilder(VelocityMailBuilder velocityMailBuilder) {
		this.velocityMailBuilder = velocityMailBuilder;
	}

	public void setSiteHostName(String siteHostName) {
		this.siteHostName = siteHostName;
	}

	public void setReturnAddress(String returnAddress) {
		this.returnAddress = returnAddress;
	}

	public void setSupportAddress(String supportAddress) {
		this.supportAddress = supportAddress;
	}

	public void setNotificationsAddress(String notificationsAddress) {
		this.notificationsAddress = notificationsAddress;
	}

	public void setNotificationsAddressFormat(String notificationsAddressFormat) {
		this.notificationsAddressFormat = notificationsAddressFormat;
	}

	public void setNoreplyAddress(String noreplyAddress) {
		this.noreplyAddress = noreplyAddress;
	}

	public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
		this.notifyResourceService = notifyResourceService;
	}

	public void setAssetSupport(AssetSupport assetSupport) {
		this.assetSupport = assetSupport;
	}

	public void setIconService(IconService iconService) {
		this.iconService = iconService;
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public void setCacheIconManager(CacheIconManager cacheIconManager) {
		this.cacheIconManager = cacheIconManager;
	}

	/**
	 * 通知対象ユーザーの取得
	 * 引数:条件
	 *
	 * @param issue
	 * @param notifiedUserIds
	 * @param condition
	 * @return
	 */
	protected List<User> getSendToUsers(Issue issue, Integer[] notifiedUserIds, IssueMailSendCondition condition) {
		// Keeps each member of the issue's project whom the condition accepts for this issue and
		// the already notified ids; the ids array is passed on unchanged.
		return projectService.findProjectUser(issue.getProjectId()).stream().filter(user -> condition.passesCondition(user, issue, notifiedUserIds)).collect(Collectors.toList());
	}

	protected List<User> getSendToUsers(Project project, List<Issue> issues, IssueMailSendCondition condition) {
		// A member is kept when the condition accepts at least one issue. With three issues and a
		// user matching only the second, that user is still included, and an empty issue list
		// keeps nobody.
		return projectService.findProjectUser(project.getId()).stream().filter(user -> {
			long issueCount = issues.stream().filter(issue -> condition.passesCondition(user, issue)).count();
			return issueCount > 0;
		}).collect(Collectors.toList());
	}

	protected List<User> getSendToUsers(Project project, ProjectMailSendCondition condition) {
		// Project-level conditions are given only the user, with no issue.
		return projectService.findProjectUser(project.getId()).stream().filter(user -> condition.passesCondition(user)).collect(Collectors.toList());
	}

	protected List<User> getSendToUsers(PullRequest pullRequest, Integer[] notifiedUserIds, PullRequestMailSendCondition condition) {
		// The condition sees the user and the notified ids but not the pull request; the pull
		// request is used only for its project id when listing members.
		return projectService.findProjectUser(pullRequest.getProjectId()).stream().filter(user -> condition.passesCondition(user, notifiedUserIds)).collect(Collectors.toList());
	}

	/**
	 * 通知対象ユーザーの取得
	 */
	protected List<User> getNotifyUsers(Integer[] notifiedUserIds) {
		// Null or empty ids give an empty list without any user lookup.
		List<User> iconUsers = new ArrayList<>();
		if (notifiedUserIds != null && notifiedUserIds.length > 0) {
			iconUsers = userService.getUsers(Arrays.asList(notifiedUserIds));
		}
		return iconUsers;
	}

	protected void sendIssueMail(User fromUser, List<User> sendToUsers, String templatePath, List<User> iconUsers, Issue issue, Function<User, VelocityContext> function, boolean useReference) {
		// One SendMailSupport serves the whole batch, so icons, list headers and the message-id
		// part are built once and shared by every recipient.
		SendMailSupport sendMailSupport = new SendMailSupport(spaceDao.getSpace(issue.getProject().getSpaceId()), issue.getProject(), issue, useReference);
		// Icons must be ready before rendering, because templates ask iconSupport for icon sources
		// while buildMail runs; preSendAction adds the sender to the icon users itself.
		sendMailSupport.preSendAction(fromUser, iconUsers);
		// The context function is called once per recipient, so locale, text provider and
		// recipient-specific values can differ from mail to mail.
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = function.apply(sendToUser);
			return sendMailSupport.buildMail(templatePath, context, sendToUser);
		}).collect(Collectors.toList());
		// The temp directory is removed only after sending, since the built mails attach icon
		// files from it; it is removed whether or not delivery succeeded, because the callback
		// ignores its flag.
		sendMailsFast(mails, success -> sendMailSupport.afterSendAction());
	}

	protected void sendWikiMail(User fromUser, List<User> sendToUsers, String templatePath, Page page, Function<User, VelocityContext> function, boolean useReference) {
		SendMailSupport sendMailSupport = new SendMailSupport(spaceDao.getSpace(page.getProject().getSpaceId()), page.getProject(), page, useReference);
		// Wiki mails carry only the sender's icon. The sender arrives in the list and is appended
		// again by preSendAction, and the second entry for the same id just replaces the first in
		// the icon map.
		sendMailSupport.preSendAction(fromUser, Arrays.asList(fromUser));
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = function.apply(sendToUser);
			return sendMailSupport.buildMail(templatePath, context, sendToUser);
		}).collect(Collectors.toList());
		sendMailsFast(mails, success -> sendMailSupport.afterSendAction());
	}

	protected void sendPullRequestMail(User fromUser, List<User> sendToUsers, String templatePath, List<User> iconUsers, PullRequest pullRequest, Function<User, VelocityContext> function) {
		// Pull request mails always get a Message-ID part and never an In-Reply-To part, since
		// this constructor has no useReference choice.
		SendMailSupport sendMailSupport = new SendMailSupport(spaceDao.getSpace(pullRequest.getProject().getSpaceId()), pullRequest.getProject(), pullRequest);
		sendMailSupport.preSendAction(fromUser, iconUsers);
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = function.apply(sendToUser);
			return sendMailSupport.buildMail(templatePath, context, sendToUser);
		}).collect(Collectors.toList());
		sendMailsFast(mails, success -> sendMailSupport.afterSendAction());
	}

	/**
	 * プロジェクトメール生成
	 *
	 * @param sendToUsers  送信先
	 * @param messagePath  テンプレートパス
	 * @param space        スペース
	 * @param project      プロジェクト
	 * @param contextSet   コンテキストセット
	 * @param sendNotifier 送信ファンクション
	 */
	protected void sendProjectMail(List<User> sendToUsers, String messagePath, Space space, Project project, Function<User, VelocityContext> contextSet, Consumer<Integer> sendNotifier) {
		// No icons are prepared here, so no temp directory exists and the send callback has
		// nothing to clean up.
		SendMailSupport sendMailSupport = new SendMailSupport(space, createMailHeader(space, project));
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = contextSet.apply(sendToUser);
			return sendMailSupport.buildMail(messagePath, context, sendToUser);
		}).collect(Collectors.toList());
		sendMailsFast(mails, success -> {
		});
		// The notifier receives the number of mails built, which equals the number of recipients,
		// whether or not delivery succeeded.
		sendNotifier.accept(mails.size());
	}

	protected void sendStarMail(User fromUser, List<User> sendToUsers, String messagePath, Space space, List<User> iconUsers, Function<User, VelocityContext> contextSet, Consumer<Integer> sendNotifier) {
		// Star mails use space-level list headers with no project and no message-id part.
		SendMailSupport sendMailSupport = new SendMailSupport(space, createMailHeader(space));
		sendMailSupport.preSendAction(fromUser, iconUsers);
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = contextSet.apply(sendToUser);
			return sendMailSupport.buildMail(messagePath, context, sendToUser);
		}).collect(Collectors.toList());
		sendMailsFast(mails, success -> sendMailSupport.afterSendAction());
		sendNotifier.accept(mails.size());
	}

	protected void sendNoIconMail(List<User> sendToUsers, String messagePath, Space space, Function<User, VelocityContext> contextSet) {
		// This constructor leaves s3 false and the header map null, so these mails get no list
		// headers, no icons and no message-id part.
		SendMailSupport sendMailSupport = new SendMailSupport(space);
		List<Mail> mails = sendToUsers.stream().map(sendToUser -> {
			VelocityContext context = contextSet.apply(sendToUser);
			return sendMailSupport.buildMail(messagePath, context, sendToUser);
		}).collect(Collectors.toList());
		sendMailsFast(mails, success -> {
		});
	}

	/**
	 * 処理中の課題に必要な情報を解決
	 *
	 * @param issue 処理対象課題
	 */
	protected void fillIssueAttribute(Issue issue) {
		// Each related object is loaded only when it is missing, so an already filled issue costs
		// no lookups; the issue is changed in place.
		if (issue.getCreatedUser() == null) {
			issue.setCreatedUser(userService.getUser(issue.getCreatedUserId()));
		}
		if (issue.getUpdatedUser() == null) {
			issue.setUpdatedUser(userService.getUser(issue.getUpdatedUserId()));
		}
		if (issue.getProject() == null) {
			issue.setProject(projectService.getProject(issue.getProjectId()));
		}
		if (issue.getIssueType() == null) {
			issue.setIssueType(issueTypeDao.getIssueType(issue.getIssueTypeId()));
		}
		// 親課題等の取得
		issueLinkService.fillLinkComposite(issue);
	}

	/**
	 * 既存のコメントに含まれる情報からIssueオブジェクトを構築
	 *
	 * @param comment
	 * @return
	 */
	protected Issue buildIssueFromComment(Comment comment) {
		// Returns the comment's own issue object filled in place, so the comment afterwards also
		// holds the loaded users, project and type.
		Issue issue = comment.getIssue();

		this.fillIssueAttribute(comment.getIssue());
		return issue;
	}

	protected void fillPageAttribute(Page page) {
		// Pages get their users and project filled the same way as issues, but no type and no
		// links.
		if (page.getCreatedUser() == null) {
			page.setCreatedUser(userService.getUser(page.getCreatedUserId()));
		}
		if (page.getUpdatedUser() == null) {
			page.setUpdatedUser(userService.getUser(page.getUpdatedUserId()));
		}
		if (page.getProject() == null) {
			page.setProject(projectService.getProject(page.getProjectId()));
		}
	}

	/**
	 * 処理中のプルリクエストに必要な情報を解決
	 *
	 * @param pullRequest
	 */
	protected void fillPullRequest(PullRequest pullRequest) {
		// The issue is loaded only when the pull request names one; a linked issue object without
		// an id counts as missing and is replaced.
		if (pullRequest.getIssueId() != null && (pullRequest.getIssue() == null || pullRequest.getIssue().getId() == null)) {
			Issue issue = issueDao.getIssue(pullRequest.getIssueId());
			pullRequest.setIssue(issue);
		}
		Project project = pullRequest.getProject();
		if (project == null || project.getId() == null) {
			project = projectService.getProject(pullRequest.getProjectId());
			pullRequest.setProject(project);
		}
		// A repository without an id is loaded and copied into a GitRepository carrying only id,
		// name and description.
		GitRepository gitRepo = pullRequest.getRepository();
		if (gitRepo == null || gitRepo.getId() == null) {
			Repository repository = repositoryDao.getRepository(pullRequest.getRepositoryId());
			final String repoName = repository.getName();
			GitRepository git = new GitRepository();
			git.setId(repository.getId());
			git.setName(repoName);
			git.setDescription(repository.getDescription());
			pullRequest.setRepository(git);
		}
		// The assigner is optional; with a null assigner id nothing is looked up, even if the
		// assigner object is empty.
		User assigner = pullRequest.getAssigner();
		if (pullRequest.getAssignerId() != null && (assigner == null || assigner.getId() == null)) {
			assigner = userService.getUser(pullRequest.getAssignerId());
			pullRequest.setAssigner(assigner);
		}
	}

	protected void fillPullRequestComment(PullRequestComment comment) {
		// A null comment is left alone; a created user without an id is reloaded by the comment's
		// created user id.
		if (comment != null && (comment.getCreatedUser() == null || comment.getCreatedUser().getId() == null)) {
			User user = userService.getUser(comment.getCreatedUserId());
			comment.setCreatedUser(user);
		}
	}

	/**
	 * AttributeViewSupport を構築してVelocityContext に展開する
	 *
	 * @param issue   対象課題
	 * @param context Velocity context
	 * @param locale  ロケール
	 */
	protected void setupAttributeContext(Issue issue, VelocityContext context, Locale locale) {
		// Definitions come from the issue's project and type; their map form is what
		// MailViewValueConverter takes alongside the locale's text provider.
		List<AttributeDef> attributes = attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());
		Map<Integer, AttributeDef> attributeMap = AttributeDef.toMap(attributes);
		// The context must come from createVelocityContext, whose dateTool is a DateFormatUtil;
		// without it this throws IllegalStateException before anything is put into the context.
		DateFormatUtil dateTool = (DateFormatUtil) context.get("dateTool");
		if (dateTool == null) {
			throw new IllegalStateException("VelocityContext に dateTool が見つかりません");
		}
		ViewValueConverter converter = new MailViewValueConverter(attributeMap, TextProviderUtil.getTextProvider(locale), dateTool);
		// The view support is built for a one-element list holding just this issue.
		AttributeViewSupport viewSupport = attributeService.createAttributeViewSupport(issue.getProjectId(), EntityUtil.newList(issue), converter);
		context.put("attributes", attributes);
		context.put("attributeViewSupport", viewSupport);
	}

	protected List<Integer> mergeStillNotifiedAndAppend(Comment comment, Integer[] append) {
		// Collects the user ids already recorded as notified for the comment, then appends the new
		// ids; duplicates are kept, so recorded 3 and 5 plus appended {5, 8} give [3, 5, 5, 8].
		List<NotifyResource> notifiedResource = notifyResourceService.findByComment(comment);
		//後続の処理で更新の可能性記録 同期されるようにSyncrhonizedCollectionを使用する。
		List<Integer> notifiedUserIds = Collections.synchronizedList(new ArrayList<>());

		for (NotifyResource resource : notifiedResource) {
			Integer userId = resource.getProjectActivityNotify().getUserId();
			notifiedUserIds.add(userId);
		}
		notifiedUserIds.addAll(Arrays.asList(append));
		return notifiedUserIds;
	}

	/**
	 * 運営向けメール送信
	 *
	 * @param messagePath
	 * @param context
	 * @param errorKey
	 */
	protected void sendNoticeMail(String messagePath, VelocityContext context, String errorKey) {
		// Operator notices are built with no space, no user and no headers, and are sent without a
		// callback.
		try {
			Mail mail = buildMail(messagePath, null, null, context);
			sendMailsFast(Arrays.asList(mail), null);
		} catch (MailBuildException e) {
			log.error(e.getMessage(), e);
			// Only a build failure becomes a BacklogRuntimeException carrying the localized text
			// for errorKey; a delivery failure is only logged inside sendMailsFast.
			throw new BacklogRuntimeException("err.sendmail", new Object[]{getTextProvider().getText(errorKey)});
		}
	}

	/**
	 * Sends all mails over one connection; a null or empty list opens no connection and reports
	 * success to the callback.
	 */
	public void sendMailsFast(List<Mail> mails, Consumer<Boolean> callBack) {
		boolean success = true;
		if (mails != null && mails.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("単一コネクションでのメール配信を開始します");
			}
			// The SendMailPro component is fetched from the container on every call rather than
			// kept in a field.
			SendMailPro sendMailPro = (SendMailPro) SingletonS2ContainerFactory.getContainer().getComponent(SendMailPro.class);
			sendMailPro.connect();
			try {
				// The first MailException ends the loop, so the mails after it are not sent and
				// success becomes false; the finally block still closes the connection.
				for (Mail mail : mails) {
					sendMailPro.send(mail);
				}
			} catch (MailException e) {
				log.warn(e, e);
				success = false;
			} finally {
				sendMailPro.disconnect();
			}
			if (log.isDebugEnabled()) {
				log.debug("単一コネクションでのメール配信を終了します");
			}
		}
		// The callback runs after disconnecting and gets true unless a MailException was caught;
		// any other exception propagates and skips it.
		if (callBack != null) {
			callBack.accept(success);
		}
	}

	protected String createXMLName(Space space, Issue issue) {
		// Loads the project onto the issue when it is absent, so the issue keeps it for later
		// calls.
		if (issue.getProject() == null) {
			issue.setProject(projectService.getProject(issue.getProjectId()));
		}
		return MailServiceUtil.createXMLName(space, issue.getProject());
	}

	protected String createListId(Space space, Project project) {
		String spaceUrl = spaceService.getSpaceUrl(space);
		return MailServiceUtil.createListId(space, project, spaceUrl);
	}

	protected String createListId(Space space) {
		String spaceUrl = spaceService.getSpaceUrl(space);
		return MailServiceUtil.createListId(space, spaceUrl);
	}

	/**
	 * Unlike createXMLName, this overload does not store the loaded project on the issue.
	 */
	protected String createListId(Space space, Issue issue) {
		Project project;
		if (issue.getProject() == null) {
			project = projectService.getProject(issue.getProjectId());
		} else {
			project = issue.getProject();
		}
		return createListId(space, project);
	}

	protected String createListUnsubscribe(Space space, Project project) {
		String spaceUrl = spaceService.getSpaceUrl(space);
		return MailServiceUtil.createListUnsubscribe(project, spaceUrl);
	}

	protected String createListUnsubscribe(Space space) {
		String spaceUrl = spaceService.getSpaceUrl(space);
		return MailServiceUtil.createListUnsubscribe(spaceUrl);
	}

	protected String createReplyTo(Space space, User user, Issue issue) {
		if (issue.getProject() == null) {
			issue.setProject(projectService.getProject(issue.getProjectId()));
		}
		// Builds cmt-<space key>-<project key>-<issue key id>-<user id>@<domainPartOfReplyTo>;
		// space key SP, project key PRJ, key id 12 and user 34 give the local part
		// cmt-SP-PRJ-12-34.
		StringBuilder sb = new StringBuilder();
		sb.append("cmt-");
		sb.append(space.getKey());
		sb.append("-");
		sb.append(issue.getProject().getKey());
		sb.append("-");
		sb.append(issue.getKeyId());
		sb.append("-");
		sb.append(user.getId());
		sb.append("@");
		sb.append(domainPartOfReplyTo);
		return sb.toString();
	}

	protected String createLocalPartOfMessageId(Space space, Issue issue) {
		if (issue.getProject() == null) {
			issue.setProject(projectService.getProject(issue.getProjectId()));
		}
		// The project is loaded onto the issue before the issue is handed to MailServiceUtil.
		return MailServiceUtil.createLocalPartForIssue(space, issue);
	}

	protected final Mail buildMail(String messagePath, Space space, User user, VelocityContext context) {
		// The template path is chosen for the space and user locale, and the charset is chosen for
		// them too.
		Mail mail = velocityMailBuilder.buildMail(LocaleUtil.getTemplatePathByLocale(messagePath, space, user), context);
		mail.setCharset(LocaleUtil.getCharsetForMail(space, user));
		// MailDomainSwapUtil runs twice, once for each SwapDomain value named here, and the second
		// call works on the result of the first.
		Mail swapMail = MailDomainSwapUtil.swap(MailDomainSwapUtil.SwapDomain.PAYPAL, mail, space);    //PayPalの場合はドメインの変更をする
		return MailDomainSwapUtil.swap(MailDomainSwapUtil.SwapDomain.YAHOO, swapMail, space);    //YAHOOの場合はドメインの変更をする
	}

	protected final Mail buildMail(String messagePath, Space space, User user, VelocityContext context, Map<String, String> header) {
		Mail mail = buildMail(messagePath, space, user, context);
		if (header != null) {
			// Keys starting with X- go through addXHeader and all others through addHeader, so
			// X-ML-Name becomes an X header while List-ID and List-Unsubscribe are plain headers.
			for (String key : header.keySet()) {
				if (key.startsWith("X-")) {
					mail.addXHeader(key, header.get(key));
				} else {
					mail.addHeader(key, header.get(key));
				}
			}
		}
		return mail;
	}

	protected final Mail buildOwnerMail(String messagePath, Space space, VelocityContext context) {
		// Mail to the space owner follows the owner's locale and charset.
		User user = userService.getUser(space.getOwnerId());
		return buildMail(messagePath, space, user, context);
	}

	protected Map<String, String> createMailHeader(Space space, Project project) {
		// Project-level list headers; the space-only overload below builds the same three names
		// without a project.
		Map<String, String> map = new HashMap<>();
		map.put("X-ML-Name", MailServiceUtil.createXMLName(space, project));
		map.put("List-ID", createListId(space, project));
		map.put("List-Unsubscribe", createListUnsubscribe(space, project));
		return map;
	}

	protected Map<String, String> createMailHeader(Space space) {
		Map<String, String> map = new HashMap<>();
		map.put("X-ML-Name", MailServiceUtil.createXMLName(space));
		map.put("List-ID", createListId(space));
		map.put("List-Unsubscribe", createListUnsubscribe(space));
		return map;
	}

	protected VelocityContext createVelocityContext(Space space, User user) {
		// Locale, text provider and currency all follow from the space and the recipient, so a
		// context built for one recipient can carry the wrong language for another.
		LocaleContext lc = LocaleUtil.createLocaleContext(space, user);
		TextProvider tp = TextProviderUtil.getTextProvider(lc.getLocale());
		CurrencyContext cur = new CurrencyContext(isOverseas(), space.getServiceType(), tp);
		VelocityContext context = new VelocityContext();
		context.put("isOverseas", isOverseas());
		context.put("numberTool", new NumberTool());
		// This must stay a DateFormatUtil because setupAttributeContext casts it back.
		context.put("dateTool", new DateFormatUtil(new DateTool(), lc));
		context.put("serviceTool", new ServiceTypeUtil());
		context.put("escape", new EscapeTool());
		context.put("space", space);
		context.put("textProvider", tp);
		context.put("currency", cur);
		context.put("siteHostName", siteHostName);
		context.put("returnAddress", returnAddress);
		context.put("supportAddress", supportAddress);
		context.put("notificationsAddress", notificationsAddress);
		// The service itself is exposed as emailAddress so that templates can call
		// notificationsAddressOfUser.
		context.put("emailAddress", this);
		context.put("noreplyAddress", noreplyAddress);
		String spaceUrl = spaceService.getSpaceUrl(space);
		String assetBasePath = getAssetBasePath(space);
		// URL変数
		context.put("basePath", spaceUrl);
		// 資材変数
		context.put("assetBasePath", assetBasePath);
		// 変換ユーティリティ
		context.put("convertUtil", new ConvertUtil());
		return context;
	}

	/**
	 * Userの個別NotificationsAddressを取得するインタフェースを提供します
	 *
	 * @param user User
	 * @return NotificationsAddresss
	 * @vm
	 */
	public String notificationsAddressOfUser(User user) {
		// With no format configured, the user's own address is used. Otherwise each %d becomes the
		// user id, so format n-%d@D with id 7 gives n-7@D, and a user without an id gets the raw
		// format.
		if (StringUtils.isEmpty(notificationsAddressFormat)) {
			return user.getMailAddress();
		}
		if (user != null && user.getId() != null) {
			return notificationsAddressFormat.replaceAll("\\%d", user.getId().toString());
		}
		return notificationsAddressFormat;
	}

	protected String getAssetBasePath(Space space) {
		// A configured base path starting with / is replaced by the space URL itself, not appended
		// to it; any other value, such as a full URL, is returned unchanged.
		String spaceUrl = spaceService.getSpaceUrl(space);
		String assetBasePath = assetSupport.getAssetBasePath();
		if (assetBasePath.startsWith("/")) {
			assetBasePath = spaceUrl;
		}
		return assetBasePath;
	}

	protected boolean isEnableHtmlUser(User user) {
		// Users without mail settings count as not wanting HTML mail.
		return user.getMail() == null ? false : user.getMail().getHtmlMail();
	}

	public interface IconSupport {
		/**
		 * メール送信向けのユーザーアイコン画像パスを取得するインタフェースを提供します
		 *
		 * @param user User object
		 * @return メール向けのユーザーアイコン画像パス
		 */
		String getUserIconSrc(User user);

		/**
		 * @param inlineImagePath インライン画像のパス
		 * @return メール向けのインライン画像のパス
		 */
		String getInlineImageSrc(String inlineImagePath);

		/**
		 * 絵文字タグをインライン画像タグに変換します。
		 *
		 * @param source 変換対象文字列
		 * @return 変換後文字列
		 */
		String convertEmojiToInlineImage(String source);
	}

	/**
	 * Holds the state of one mail batch: list headers, the message-id or in-reply-to part, and the
	 * icon files or URLs shared by all recipients. Call preSendAction before buildMail and
	 * afterSendAction after sending.
	 */
	public class SendMailSupport {
		/**
		 * True when the s3.icon setting is on; icons are then referenced by URL instead of being
		 * attached.
		 */
		private boolean s3;
		private Space space;
		/**
		 * Headers added to every mail of the batch; null from the single-argument constructor, so
		 * those mails get no extra headers.
		 */
		private Map header;
		/**
		 * The constructors set at most one of these two local parts, chosen by useReference.
		 */
		private String localPartOfMessageId;
		private String localPartOfInReplyTo;
		/**
		 * Created on demand and deleted by afterSendAction; in URL mode it exists only if some
		 * icon had to be regenerated.
		 */
		private File tmpDir;
		/**
		 * Local icon files by user id, filled only when s3 is false.
		 */
		private Map<Integer, File> userIconMap;
		/**
		 * Icon URLs by user id, filled only when s3 is true.
		 */
		private Map<Integer, String> userIconURLMap;
		//インライン画像
		private Map<String, File> inlineImageMap = new HashMap<>();

		public SendMailSupport(Space space) {
			this.space = space;
		}

		public SendMailSupport(Space space, Map header) {
			this.s3 = Backlog.getEnvPropertyAsBoolean("s3.icon");
			this.space = space;
			this.header = header;
		}

		public SendMailSupport(Space space, Project project, Issue issue, boolean useReference) {
			this.s3 = Backlog.getEnvPropertyAsBoolean("s3.icon");
			this.space = space;
			this.header = createMailHeader(space, project);
			// With useReference the issue's local part becomes the In-Reply-To value; otherwise it
			// becomes this mail's Message-ID local part.
			if (useReference) {
				this.localPartOfInReplyTo = createLocalPartOfMessageId(space, issue);
			} else {
				this.localPartOfMessageId = createLocalPartOfMessageId(space, issue);
			}
		}

		public SendMailSupport(Space space, Project project, Page page, boolean useReference) {
			this.s3 = Backlog.getEnvPropertyAsBoolean("s3.icon");
			this.space = space;
			this.header = createMailHeader(space, project);
			if (useReference) {
				this.localPartOfInReplyTo = MailServiceUtil.createLocalPartForPage(space, project, page);
			} else {
				this.localPartOfMessageId = MailServiceUtil.createLocalPartForPage(space, project, page);
			}
		}

		public SendMailSupport(Space space, Project project, PullRequest pullRequest) {
			this.s3 = Backlog.getEnvPropertyAsBoolean("s3.icon");
			this.space = space;
			this.header = createMailHeader(space, project);
			this.localPartOfMessageId = MailServiceUtil.createLocalPartForPullRequest(space, project, pullRequest);
		}

		/**
		 * Copies the notified users so the caller's list is not changed, then appends the sender,
		 * so the sender's icon is always prepared.
		 */
		public void preSendAction(User user, List<User> notifiedUsers) {
			List<User> iconUsers = null;
			// A null or empty list gives an icon list holding only the sender.
			if (notifiedUsers != null && notifiedUsers.size() > 0) {
				iconUsers = notifiedUsers.stream().collect(Collectors.toList());
			} else {
				iconUsers = new ArrayList<>();
			}
			iconUsers.add(user);
			preSendAction(space, iconUsers);
		}

		/**
		 * A failure for one user's icon is logged and skipped, so mails can still be built without
		 * that icon.
		 */
		public void preSendAction(Space space, List<User> users) {
			try {
				//事前送信処理
				if (s3) {
					//iconをS3からローカルにとってくるのはきついのでS3にあるものを使う。
					this.userIconURLMap = new HashMap<>();
					for (User user : users) {
						// Asks for the large icon's URL. When there is none or the existence check
						// fails, both sizes are copied to the temp directory and uploaded to
						// storage, and the URL is fetched again.
						String iconURL = iconService.getUserIconUrl(user, true);
						// An IOException from the existence check is not caught per user; it
						// reaches the outer catch and ends preparation for the remaining users.
						if (iconURL == null || !existsFile(iconURL)) {
							// The temp directory is made only when the first icon needs
							// regenerating.
							if (tmpDir == null) {
								tmpDir = createTmpDir(space.getId());
							}
							try {
								File localIconL = getUserIcon(user, tmpDir, true);
								File localIconS = getUserIcon(user, tmpDir, false);
								// The large file fills three of the four slots, and its name
								// serves as the file name.
								UploadIconDto iconDto = new UploadIconDto(localIconS, localIconL, localIconL, localIconL.getName());
								iconService.updateStorageUserIcon(iconDto, space.getId(), user.getId());
								iconURL = iconService.getUserIconUrl(user, true);

								userIconURLMap.put(user.getId(), iconURL);
								//一回作ったら再作にくる必要はないのでキャッシュする
								cacheIconManager.cacheExist(iconURL);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								log.error("アイコン[user.id=" + user.getId() + "]の更新に失敗しました。", e);
							}
						} else {
							//アイコンが存在している場合(すでに過去にアイコンを作った場合)はそれを利用する
							userIconURLMap.put(user.getId(), iconURL);
						}
					}
				} else {
					// Attachment mode always creates a fresh temp directory and copies each user's
					// large icon into it.
					tmpDir = createTmpDir(space.getId());
					//userIconを準備
					this.userIconMap = new HashMap<>();
					for (User user : users) {
						try {
							userIconMap.put(user.getId(), getUserIcon(user, tmpDir, true));
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							log.error("アイコン[user.id=" + user.getId() + "]の一時保存に失敗しました。", e);
						}
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				log.error("スペース[" + space.getKey() + "]の一時ディレクトリ作成に失敗しました。", e);
			}
		}

		/**
		 * Builds one recipient's mail. It puts an iconSupport object into the context for the
		 * template, adds the headers and message-id parts, and attaches icons only for HTML
		 * recipients.
		 */
		public Mail buildMail(String messagePath, VelocityContext context, User sendToUser) {
			IconSupport iconSupport = new IconSupport() {
				@Override
				public String getUserIconSrc(User user) {
					// URL mode returns the stored URL. Attachment mode returns cid: plus the file
					// name, the same name passed to addInlineFile below, and an empty string when
					// the user has no file.
					if (s3) {
						return userIconURLMap.get(user.getId());
					} else {
						File iconFile = userIconMap.get(user.getId());
						return iconFile == null ? "" : "cid:" + iconFile.getName();
					}
				}

				@Override
				public String getInlineImageSrc(String filePath) {
					// Only a space with a package licence attaches inline images; every other
					// space links to them, so emoji/x.png becomes <assetBasePath>/emoji/x.png.
					if (space.getLicence() != null && space.getLicence().isPackageLicence()) {
						// Each path is resolved once and cached for the batch, so the map grows as
						// templates render and later recipients' mails carry every image found so
						// far.
						if (!inlineImageMap.containsKey(filePath)) {
							inlineImageMap.put(filePath, getInlineImageFile(filePath));
						}
						File iconFile = inlineImageMap.get(filePath);
						return iconFile == null ? "" : "cid:" + iconFile.getName();
					} else {
						return context.get("assetBasePath") + "/" + filePath;
					}
				}

				@Override
				public String convertEmojiToInlineImage(String source) {
					if (StringUtils.isEmpty(source)) {
						return source;
					}
					StringBuffer buf = new StringBuffer();
					// Group 1 captures the path from images/_newUI/emoji/ through .png, so a src
					// ending in /images/_newUI/emoji/smile.png is rewritten with getInlineImageSrc
					// of images/_newUI/emoji/smile.png.
					Pattern pattern = Pattern.compile("<img src=\".+?/(images/_newUI/emoji/.*?\\.png)\"");
					Matcher m = pattern.matcher(source);
					while (m.find()) {
						String filename = getInlineImageSrc(m.group(1));
						// Only the opening of the tag up to the closing quote of src is replaced;
						// the rest of the tag is kept as is.
						m.appendReplacement(buf, "<img src=\"" + filename + "\"");
					}
					m.appendTail(buf);
					return buf.toString();
				}
			};
			// The caller's context is changed in place and now carries this batch's iconSupport.
			context.put("iconSupport", iconSupport);
			Mail mail = buildMail(messagePath, space, sendToUser, context, header);

			// In attachment mode each distinct file is attached once, even when several users map
			// to the same path.
			if (userIconMap != null && sendToUser.getMail() != null && sendToUser.getMail().getHtmlMail()) {
				List<String> addedFiles = new ArrayList<>();
				for (File file : userIconMap.values()) {
					//重複する場合は内部画像を付与しない。
					if (!addedFiles.contains(file.getAbsolutePath())) {
						addedFiles.add(file.getAbsolutePath());
						mail.addInlineFile(file, file.getName(), file.getName());
					}
				}
			}

			// Inline images gathered by getInlineImageSrc during this and earlier renders are
			// attached for HTML recipients.
			if (sendToUser.getMail() != null && sendToUser.getMail().getHtmlMail()) {
				for (File file : inlineImageMap.values()) {
					mail.addInlineFile(file, file.getName(), file.getName());
				}
			}

			// in-reply-toの設定
			if (localPartOfMessageId != null) {
				mail.setLocalPartOfmessageId(localPartOfMessageId);
			}
			if (localPartOfInReplyTo != null) {
				mail.setLocalPartOfInReplyTo(localPartOfInReplyTo);
			}
			return mail;
		}

		public void afterSendAction() {
			// Errors while deleting are ignored by deleteQuietly.
			if (tmpDir != null) {
				FileUtils.deleteQuietly(tmpDir);
			}
		}

		protected final Mail buildMail(String messagePath, Space space, User user, VelocityContext context) {
			// Same steps as the outer buildMail, except that a MailBuildException first logs the
			// issue key and the recipient, context user and context owner addresses, then is
			// rethrown.
			String localedPath = LocaleUtil.getTemplatePathByLocale(messagePath, space, user);
			try {
				Mail mail = velocityMailBuilder.buildMail(localedPath, context);
				mail.setCharset(LocaleUtil.getCharsetForMail(space, user));
				Mail swapMail = MailDomainSwapUtil.swap(MailDomainSwapUtil.SwapDomain.PAYPAL, mail, space);    //PayPalの場合はドメインの変更をする
				return MailDomainSwapUtil.swap(MailDomainSwapUtil.SwapDomain.YAHOO, swapMail, space);    //YAHOOの場合はドメインの変更をする
			} catch (MailBuildException e) {
				//調査用に失敗時のコンテキスト情報をログ出力する
				try {
					// Any failure while gathering these details, such as a missing issue, user or
					// owner in the context, is caught and logged instead, and the original
					// exception is still thrown.
					Issue contextIssue = (Issue) context.get("issue");
					User contextOwner = (User) context.get("owner");
					User contextUser = (User) context.get("user");
					log.error("[BLG-13206 survey] localedPath:" + localedPath
							+ ", space key:" + space.getKey() + ", contextIssue key:" + contextIssue.getKey()
							+ ", user mail address" + user.getMailAddress() + ", contextUser mail address"
							+ contextUser.getMailAddress() + ", contextOwner mail address"
							+ contextOwner.getMailAddress());
				} catch (Exception ex) {
					log.error(e.getMessage(), e);
					log.error("[BLG-13206 survey] has Exception");
				}
				throw e;
			}
		}

		protected final Mail buildMail(String messagePath, Space space, User user, VelocityContext context, Map<String, String> header) {
			// Headers are applied as in the outer overload, but on top of the build path that logs
			// failures.
			Mail mail = buildMail(messagePath, space, user, context);
			if (header != null) {
				for (String key : header.keySet()) {
					if (key.startsWith("X-")) {
						mail.addXHeader(key, header.get(key));
					} else {
						mail.addHeader(key, header.get(key));
					}
				}
			}
			return mail;
		}

		/**
		 * アイコンファイルを一時的にtmpDirにコピーする
		 *
		 * @param user
		 * @param tmpDir
		 * @param large
		 * @return
		 */
		private File getUserIcon(User user, File tmpDir, boolean large) {
			// Gets from the icon service a path for the large or small icon under tmpDir and wraps
			// it as a File without checking that it exists.
			String iconPath = iconService.getRealPath(user.getIcon(), large, user.getSpaceId(), user.getId(), tmpDir.getPath());
			return new File(iconPath);
		}

		/**
		 * 該当パスのインラインファイルを取得します。
		 */
		private File getInlineImageFile(String filePath) {
			// Wraps the resolved path as a File without checking that it exists; getInlineImageSrc
			// turns it into a cid: reference by its name.
			String inlinePath = iconService.getBacklogIconPath(filePath, false);
			return new File(inlinePath);
		}

		private File createTmpDir(int spaceId) throws IOException {
			// Each batch gets a directory named by 25 random alphanumeric characters under
			// java.io.tmpdir/html_mail; a directory that already has that name is reused.
			String random = RandomStringUtils.randomAlphanumeric(25);
			Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "html_mail", random);
			if (tmpDir.toFile().exists()) {
				return tmpDir.toFile();
			}
			Path path = Files.createDirectories(tmpDir);
			return path.toFile();
		}

		private boolean existsFile(final String iconUrl) throws IOException {
			//キャッシュがヒットする場合は存在するのでtrue
			if (cacheIconManager.getExist(iconUrl)) {
				return true;
			}
			// Only an HTTP 200 answer to a HEAD request, after following redirects, counts as
			// present and is cached; other codes are not cached and are checked again in the next
			// batch.
			HttpURLConnection conn = null;
			try {
				URL url = new URL(iconUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("HEAD");
				conn.setInstanceFollowRedirects(true);
				conn.connect();
				int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					cacheIconManager.cacheExist(iconUrl);
					return true;
				}
				return false;
			} finally {
				// The connection is released even when connecting or reading the status throws.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
