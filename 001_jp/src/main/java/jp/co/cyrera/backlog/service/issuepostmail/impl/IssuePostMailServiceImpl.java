/*
 * Turns an incoming mail into a project issue and records the outcome. analyzeMail parses the raw
 * stream into a Mail plus its attachments and picks the posting rule from the recipient addresses.
 * addIssue then, under this instance's lock, checks the space licence, the sender and the rule's
 * filters, builds an Issue from the rule's auto-settings, validates it and inserts it. Successful
 * posts and validation failures are each written as an IssuePostMailLog row with a linked mail
 * source row. The IssuePostMailContext carries the mail, rule, project, space, sender and that log
 * between these calls, and sendErrorMail later reads the logged errors to mail a notice back to a
 * project member.
 */
package jp.co.cyrera.backlog.service.issuepostmail.impl;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;
import com.opensymphony.xwork.util.OgnlValueStack;
import com.ozacc.mail.Mail;
import com.ozacc.mail.SendMailPro;
import com.ozacc.mail.VelocityMailBuilder;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.IssuePostMailLogDao;
import jp.co.cyrera.backlog.dao.IssuePostMailSourceDao;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingAttributeDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingDto;
import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeValue;
import jp.co.cyrera.backlog.dto.issuepostmail.IssuePostMailLogError;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.VersionService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.service.impl.StorageLimitException;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailContext;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailRuleService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailService;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverter;
import jp.co.cyrera.backlog.service.xmlrpc.CustomFieldValueConverterFactory;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.NumberUtil;
import jp.co.cyrera.backlog.util.ServiceTypeUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.TextProviderUtil;
import jp.co.cyrera.backlog.util.UserSessionUtil;
import jp.co.cyrera.backlog.util.json.IssuePostMailLogConverter;
import jp.co.cyrera.backlog.velocity.EscapeTool;
import jp.co.cyrera.backlog.webwork.AttributeAware;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * Logging goes through the log field inherited from BaseService, since this class declares none of
 * its own.
 */
public class IssuePostMailServiceImpl extends BaseService implements
        IssuePostMailService {

	// コンポジション
	private IssuePostMailRuleService issuePostMailRuleService;
	// コンポジション
	private ProjectService projectService;
	// コンポジション
	private AuthorizationService authorizationService;
	// コンポジション
	private UserService userService;
	// コンポジション
	private ComponentService componentService;
	// コンポジション
	private VersionService versionService;
	// コンポジション
	private MilestoneService milestoneService;
	// コンポジション
	private IssueTypeService issueTypeService;
	// コンポジション
	private IssueService issueService;
	// コンポジション
	private AttributeService attributeService;
	// コンポジション
	private SpaceService spaceService;
	// コンポジション
	private DiskUsageService diskUsageService;
	// コンポジション
	private LicenceTypeService licenceTypeService;
	// コンポジション
	private IssuePostMailLogDao issuePostMailLogDao;
	// コンポジション
	private IssuePostMailSourceDao issuePostMailSourceDao;
	// コンポジション
	private SendMailPro sendMailPro;
	// コンポジション
	private VelocityMailBuilder velocityMailBuilder;
	// コンポジション
	private String postIssueErrorMailTemplatePath;
	// コンポジション
	private String returnAddress;
	// コンポジション
	private String supportAddress;
	// コンポジション
	private String notificationsAddress;
	// コンポジション
	private String notificationsAddressFormat;
	// コンポジション
	private String noreplyAddress;

	/**
	 * Every collaborator and every address or template setting is supplied through these setters,
	 * which store the value exactly as given; a method that uses one that was never set fails with
	 * a NullPointerException.
	 */
	public void setIssuePostMailRuleService(
	        IssuePostMailRuleService issuePostMailRuleService) {
		this.issuePostMailRuleService = issuePostMailRuleService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setAuthorizationService(
	        AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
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

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	public void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	public void setDiskUsageService(DiskUsageService diskUsageService) {
		this.diskUsageService = diskUsageService;
	}

	public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
		this.licenceTypeService = licenceTypeService;
	}

	public void setIssuePostMailLogDao(IssuePostMailLogDao issuePostMailLogDao) {
		this.issuePostMailLogDao = issuePostMailLogDao;
	}

	public void setIssuePostMailSourceDao(
	        IssuePostMailSourceDao issuePostMailSourceDao) {
		this.issuePostMailSourceDao = issuePostMailSourceDao;
	}

	public void setSendMailPro(SendMailPro sendMailPro) {
		this.sendMailPro = sendMailPro;
	}

	public void setVelocityMailBuilder(
	        VelocityMailBuilder velocityMailBuilder) {
		this.velocityMailBuilder = velocityMailBuilder;
	}

	/**
	 * Base path of the Velocity template for error mails; createErrorMail resolves the
	 * locale-specific file from it for each space and recipient.
	 */
	public void setPostIssueErrorMailTemplatePath(
	        String postIssueErrorMailTemplatePath) {
		this.postIssueErrorMailTemplatePath = postIssueErrorMailTemplatePath;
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

	/**
	 * Pattern for per-user notification addresses: notificationsAddressOfUser replaces each
	 * literal %d in it with the user id, and an empty value makes that method fall back to the
	 * user's own address.
	 */
	public void setNotificationsAddressFormat(
	        String notificationsAddressFormat) {
		this.notificationsAddressFormat = notificationsAddressFormat;
	}

	public void setNoreplyAddress(String noreplyAddress) {
		this.noreplyAddress = noreplyAddress;
	}

	/** LocalizedTextProviderのキー */
	private static final String LOCALIZED_TEXT_PROVIDER = "localizedTextProvider";
	/** カスタム件名で利用可能な置換文字列 */
	private static final String SUMMARY_REPLACE_CHARACTER_SUBJECT = "$subject";
	/**
	 * Tokens replaced in a custom summary, applied in the order $subject, $from, $replyTo; a
	 * header the mail lacks is replaced by an empty string.
	 */
	private static final String SUMMARY_REPLACE_CHARACTER_FROM = "$from";
	private static final String SUMMARY_REPLACE_CHARACTER_REPLYTO = "$replyTo";
	/** カスタム属性のプレフィックス */
	private static final String PREFIX_ATTRIBUTE_KEY = "attribute_";

	/**
	 * Parses the mail and resolves its rule, but never inserts an issue. On a validation failure
	 * or any other runtime error it writes an error log and still returns the context, so callers
	 * detect the failure through context.getLog() rather than through an exception.
	 */
	@Override
	public IssuePostMailContext analyzeMail(InputStream source,
	        Long jobQueueId, String envelopeRecipientAddress) {
		IssuePostMailContext context = new IssuePostMailContext(jobQueueId);

		// Declared outside the try so the catch blocks can tell whether parsing produced a Mail;
		// when it is still null, the error log is stored with a null charset.
		Mail mail = null;
		try {
			List<Attachment> attachments = new ArrayList<Attachment>();

			// Parsing fills the attachments list as a side effect, and both the Mail and that list
			// are stored on the context for the later addIssue call.
			MailBuilder mailBuilder = new MailBuilder();
			mail = mailBuilder.build(source, attachments);
			context.setMail(mail);
			context.setAttachments(attachments);

			// Rules are looked up by envelope recipient first, then To, Cc and Bcc; when none
			// matches, err.issuepostmail.notfound.rule is thrown and handled by the catch below.
			IssuePostMailRule rule = getRuleByRecipientsAddress(mail,
			        envelopeRecipientAddress);
			context.setRule(rule);

		} catch (IssuePostMailValidationException e) {
			if (log.isInfoEnabled()) {
				log.info("メールによる課題の登録に失敗しました。");
			}
			// The error is written into the context's own log object, so the id given by the
			// insert can be read from context.getLog() in the message right after.
			insertErrorLog(context.getLog(), e.getMessageKey(), e.getArgs(),
			        jobQueueId, (mail == null) ? null : mail.getCharset());
			if (log.isInfoEnabled()) {
				String message = String
				        .format(
				                "メールによる課題の登録に失敗しました。issue_post_mail_log.id=%dを参照してください。",
				                context.getLog().getId());
				log.info(message);
			}
		} catch (RuntimeException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			// Any other runtime failure is recorded under the generic err.issuepostmail.unexpect
			// key with no arguments.
			insertErrorLog(context.getLog(),
			        "err.issuepostmail.unexpect", null, jobQueueId,
			        (mail == null) ? null : mail.getCharset());
			if (log.isInfoEnabled()) {
				String message = String
				        .format(
				                "予期しないエラーが発生したためメールによる課題の登録に失敗しました。。issue_post_mail_log.id=%dを参照してください。",
				                context.getLog().getId());
				log.info(message);
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error(ex, ex);
			}
			throw ex;
		}

		return context;
	}

	/**
	 * Delegates to the synchronized doAddIssue. The context must carry a rule, because doAddIssue
	 * reads the project id from it first; runtime errors are not caught here and can be recorded
	 * with addUnexpectedErrorLog.
	 */
	@Override
	public void addIssue(IssuePostMailContext context) {
		doAddIssue(context);
	}

	/**
	 * Records a runtime error raised outside the validation path, such as one that escapes
	 * addIssue, as err.issuepostmail.unexpect on the context's log. It returns that same log
	 * object after the insert has given it an id.
	 */
	@Override
	public IssuePostMailLog addUnexpectedErrorLog(IssuePostMailContext context,
	        RuntimeException e) {
		if (log.isWarnEnabled()) {
			log.warn(e, e);
		}
		Mail mail = context.getMail();
		IssuePostMailLog issuePostMailLog = insertErrorLog(context.getLog(),
		        "err.issuepostmail.unexpect",
		        null, context.getJobQueueId(),
		        (mail == null) ? null : mail.getCharset());
		if (log.isInfoEnabled()) {
			String message = String
			        .format(
			                "予期しないエラーが発生したためメールによる課題の登録に失敗しました。issue_post_mail_log.id=%dを参照してください。",
			                context.getLog().getId());
			log.info(message);
		}

		return issuePostMailLog;
	}

	/**
	 * Synchronized on this service instance, so one instance turns only one mail into an issue at
	 * a time. The three licence checks return early with a flag on the context and write no log;
	 * validation exceptions from later steps are logged at the bottom, while other runtime
	 * exceptions propagate.
	 */
	synchronized void doAddIssue(IssuePostMailContext context) {
		IssuePostMailRule rule = context.getRule();
		Mail mail = context.getMail();
		try {
			Project project = getProject(rule.getProjectId());
			context.setProject(project);

			Space space = spaceService.getSpace(project.getSpaceId());
			if (!space.getLicence().isPostIssueByMail()) {
				// ライセンスが無い場合ログを出力しない。
				context.setNoLicence(true);
				return;
			}
			if (!space.getLicence().isActive()) {
				// 非アクティブの場合は処理しない
				context.setActiveLicence(false);
				return;
			}
			if (space.getLicence().isTrialExpired()) {
				// トライアルが期限切れの場合もログなし
				context.setTrialExpired(true);
				return;
			}

			// The space is stored only after all licence checks pass, so a context stopped by a
			// licence flag has a project but no space.
			context.setSpace(space);

			// The sender is looked up in the project's space by From address. A missing From
			// header throws, but an address that matches no user gives null here.
			User fromUser = getFromUser(mail.getFrom(), project);
			context.setFromUser(fromUser);

			// Type "2" makes the sender the issue creator (see buildIssue), so the sender must
			// then exist in the space, belong to the project and be allowed to create issues. This
			// check is also what guarantees fromUser is non-null when buildIssue reads its id.
			if (rule.getAutoSetting().getCreatedUserType().equals("2")) {
				validateFromHeader(fromUser, context.getFromMailAddress(),
				        project);
			}

			// With the reply filter on, a subject starting with re: in any letter case is rejected
			// before any issue data is built.
			if (rule.getFiltering().getExceptReply()) {
				validateSubject(mail);
			}

			// Except-word checks run on every mail whose rule lists words, after the reply filter
			// and before the issue is built.
			validateExceptWords(mail, rule.getFiltering().getExceptWords());

			Integer issueId = null;
			// A database error during the insert becomes a validation error only when the logged
			// subject or body holds a surrogate character. Those fields are blanked first, so the
			// error log written by the catch below leaves them empty; any other database error is
			// rethrown unchanged.
			try {
				issueId = validateAndInsertIssue(mail, rule,
				        context.getSpace(), project, context.getAttachments(),
				        fromUser);
			} catch (SQLRuntimeException e) {
				IssuePostMailLog issuePostMailLog = context.getLog();
				String surrogateBody = StringUtil.containSurrogate(
				        issuePostMailLog.getBody());
				String surrogateSubject = StringUtil.containSurrogate(
				        issuePostMailLog.getSubject());
				if ((StringUtils.isNotEmpty(surrogateBody))
				        || (StringUtils.isNotEmpty(surrogateSubject))) {
					if (StringUtils.isNotEmpty(surrogateBody)) {
						issuePostMailLog.setBody("");
					}
					if (StringUtils.isNotEmpty(surrogateSubject)) {
						issuePostMailLog.setSubject("");
					}
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.incorrectString");
				} else {
					throw e;
				}
			}
			// Only a successful insert reaches this point, so the log row written next always
			// carries the new issue id.
			context.getLog().setIssueId(issueId);

			insertLog(context.getLog(), context.getJobQueueId(),
			        mail.getCharset());
			if (log.isInfoEnabled()) {
				IssuePostMailLog issuePostMaillog = context.getLog();
				log.info("insert issue_post_mail_log id="
				        + issuePostMaillog.getId()
				        + ", issue_id="
				        + issuePostMaillog.getIssueId()
				        + ", issue_post_mail_rule_id="
				        + issuePostMaillog.getIssuePostMailRuleId());
			}

		} catch (IssuePostMailValidationException e) {
			// Validation failures from every step above end here, including insert errors
			// converted by addIssue, addIssueWithAttributes or the surrogate check. Each is stored
			// as an error log on the context.
			if (log.isInfoEnabled()) {
				log.info("メールによる課題の登録に失敗しました。");
			}
			insertErrorLog(context.getLog(), e.getMessageKey(), e.getArgs(),
			        context.getJobQueueId(), (mail == null) ? null : mail.getCharset());
			if (log.isInfoEnabled()) {
				String message = String
				        .format(
				                "メールによる課題の登録に失敗しました。issue_post_mail_log.id=%dを参照してください。",
				                context.getLog().getId());
				log.info(message);
			}
		}
	}

	/**
	 * 除外ワードのバリデーション
	 * 
	 * @param mail 分析されたメールオブジェクト
	 * @param exceptWords 除外ワード
	 * @throws IssuePostMailValidationException バリデーションエラーが発生した場合
	 */
	private void validateExceptWords(Mail mail, String[] exceptWords)
	        throws IssuePostMailValidationException {
		// Fields are checked in a fixed order: subject, body, From, each To address, then
		// Reply-To. The first field containing any word stops the search and throws with that word
		// as the single argument. Matching is a plain case-sensitive substring test, so the word
		// "ad" rejects the subject "Bad news".
		if (!ArrayUtils.isEmpty(exceptWords)) {
			String word = null;
			word = getExceptWord(mail.getSubject(), exceptWords);
			if (StringUtils.isNotEmpty(word)) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.exceptwords.subject",
				        new Object[] { word });
			}
			word = getExceptWord(mail.getText(), exceptWords);
			if (StringUtils.isNotEmpty(word)) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.exceptwords.body",
				        new Object[] { word });
			}
			word = getExceptWord(mail.getFrom().toUnicodeString(), exceptWords);
			if (StringUtils.isNotEmpty(word)) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.exceptwords.subject",
				        new Object[] { word });
			}
			// To addresses are compared in their Unicode string form, which includes any display
			// name as well as the address itself.
			for (InternetAddress to : mail.getTo()) {
				word = getExceptWord(to.toUnicodeString(), exceptWords);
				if (StringUtils.isNotEmpty(word)) {
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.exceptwords.to",
					        new Object[] { word });
				}
			}
			if (mail.getReplyTo() != null) {
				word = getExceptWord(mail.getReplyTo().toUnicodeString(),
				        exceptWords);
				if (StringUtils.isNotEmpty(word)) {
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.exceptwords.replyTo",
					        new Object[] { word });
				}
			}
		}
	}

	/**
	 * 除外ワードを含んでいるかどうか調べる
	 * 
	 * @param text 検査対象テキスト
	 * @param exceptWords 除外ワード
	 * @return 含まれていれば除外ワード、含まれていなければnull
	 */
	private String getExceptWord(String text, String[] exceptWords) {
		// Returns the first word in array order that occurs anywhere in the text, not the match
		// found earliest in the text. With words {"x","ab"} and text "abx" the result is "x".
		for (String word : exceptWords) {
			if (-1 < text.indexOf(word)) {
				return word;
			}
		}
		return null;
	}

	/**
	 * Mails an error notice to the person who posted the mail and returns the sent Mail, or null
	 * when nothing is sent. Nothing is sent when there is no project, when no recipient is a
	 * project member, or when skipSendErrorMail reports a filtered error.
	 */
	@Override
	public Mail sendErrorMail(IssuePostMailContext context) throws JSONException,
	        ParseException {
		if (context.getProject() == null) {
			if (log.isInfoEnabled()) {
				log.info("[jobQueueId=" +context.getJobQueueId() + "]: プロジェクトを絞り込めなかったためエラーメールを送信しません。");
			}
			return null;
		}
		// 送信先のユーザを取得する。
		User toUser = getProjectUserByMailAddress(
		        context.getProject(),
		        context.getReplyToMailAddress());
		if (toUser == null) {
			toUser = getProjectUserByMailAddress(
			        context.getProject(),
			        context.getFromMailAddress());
		}
		if (toUser == null) {
			if (log.isInfoEnabled()) {
				log.info("[jobQueueId=" +context.getJobQueueId() + "]: プロジェクト参加ユーザ以外にはエラーメールを送信しません。");
			}
			return null;
		}

		if (skipSendErrorMail(context)) {
			if (log.isInfoEnabled()) {
				log.info("[jobQueueId=" +context.getJobQueueId() + "]: セキュリティ設定で登録できなかった場合はエラーメールを送信しません。");
			}
			return null;
		}

		// エラーメールを作成・送信する。
		Mail mail = null;
		try {
			// Connecting happens before the mail is built, so a template or send failure still
			// runs disconnect through the finally block.
			sendMailPro.connect();
			mail = createErrorMail(
			        context.getSpace(),
			        context.getFromMailAddress(),
			        context.getFromUser(),
			        toUser,
			        context.getLog());
			sendMailPro.send(mail);
		} finally {
			sendMailPro.disconnect();
		}

		return mail;
	}

	/**
	 * エラーメールを抑制するかチェックする。
	 * エラーが無い場合、または除外ワード・返信メールによるエラーの場合は抑制する。<br>
	 * 
	 * @param context
	 *            課題登録コンテキスト
	 * @return true：抑制する false：抑制しない
	 */
	private boolean skipSendErrorMail(IssuePostMailContext context)
	        throws JSONException,
	        ParseException {
		// A context without errors needs no notice. Otherwise the logged error JSON is parsed back
		// into keys, and any single except-word or reply-skip key among them suppresses the mail.
		if (!context.hasError()) {
			return true;
		}
		List<IssuePostMailLogError> errors = IssuePostMailLogConverter
		        .createErrors(context.getLog().getErrors());
		for (IssuePostMailLogError error : errors) {
			String key = error.getKey();
			if (key.equals("err.issuepostmail.exceptwords.subject")
			        || key.equals("err.issuepostmail.exceptwords.body")
			        || key.equals("err.issuepostmail.exceptwords.to")
			        || key.equals("err.issuepostmail.exceptwords.replyTo")
			        || key.equals("err.issuepostmail.skip.reply.mail")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * メールアドレスから参加ユーザを取得する。
	 * 
	 * @param project
	 *            プロジェクト
	 * @param mailAddress
	 *            メールアドレス
	 * @return ユーザ
	 */
	private User getProjectUserByMailAddress(Project project, String mailAddress) {
		// Looks the address up within the project's space and keeps the user only if that user
		// belongs to the project. An empty address, an unknown address and a non-member all give
		// null.
		User toUser = null;
		if (StringUtils.isNotEmpty(mailAddress)) {
			toUser = userService.findByMailAddress(
			        project.getSpaceId(), mailAddress);
			if (toUser == null
			        || !projectService.belongToProject(project.getId(), toUser
			                .getId())) {
				toUser = null;
			}
		}
		return toUser;
	}

	/**
	 * Renders the error mail from the Velocity template chosen for the space and the recipient's
	 * locale. The template receives the space and its owner, the sender address and user (the user
	 * may be null), the parsed error list, the recipient address, a text provider for that locale,
	 * the configured addresses, and this service under emailAddress so it can call
	 * notificationsAddressOfUser.
	 */
	private Mail createErrorMail(Space space, String sendedMailAddress,
	        User sendedUser, User toUser,
	        IssuePostMailLog issuePostMaillog) throws JSONException,
	        ParseException {
		// エラーキー、引数を取得。
		List<IssuePostMailLogError> errors = IssuePostMailLogConverter
		        .createErrors(issuePostMaillog.getErrors());

		// 書き込むエリアを設定。
		VelocityContext context = new VelocityContext();
		context.put("escape", new EscapeTool());
		context.put("space", space);
		context.put("owner", space.getOwner());
		context.put("sendedMailAddress", sendedMailAddress);
		context.put("sendedUser", sendedUser);
		context.put("errors", errors);
		context.put("toMailAddress", toUser.getMailAddress());
		LocaleContext locale = LocaleUtil.createLocaleContext(space, toUser);
		context.put("textProvider", TextProviderUtil
		        .getTextProvider(locale.getLocale()));
		context.put("serviceTool", new ServiceTypeUtil());
		context.put("returnAddress", returnAddress);
		context.put("supportAddress", supportAddress);
		context.put("notificationsAddress", notificationsAddress);
		context.put("emailAddress", this);
		context.put("noreplyAddress", noreplyAddress);

		String templatePath = LocaleUtil.getTemplatePathByLocale(
		        postIssueErrorMailTemplatePath, space, toUser);
		Mail mail = velocityMailBuilder.buildMail(templatePath,
		        context);
		// The charset is taken from the space and the recipient, replacing any the builder set on
		// the mail.
		mail.setCharset(LocaleUtil.getCharsetForMail(space, toUser));
		return mail;
	}

	/**
	 * Builds the per-user notification address. With no format configured it returns the user's
	 * own mail address; otherwise every literal %d becomes the user id, so format "n-%d" with id
	 * 42 gives "n-42", and a null user or id returns the format unchanged.
	 */
	public String notificationsAddressOfUser(User user) {
		if (StringUtils.isEmpty(notificationsAddressFormat)) {
			return user.getMailAddress();
		} else {
			if (user == null || user.getId() == null) {
				return notificationsAddressFormat;
			} else {
				return notificationsAddressFormat.replaceAll("\\%d", user
				        .getId().toString());
			}
		}
	}

	/**
	 * 課題のバリデーションを行い問題なければ登録する。
	 * 
	 * @param mail
	 *            メールオブジェクト
	 * @param rule
	 *            課題登録ルール
	 * @param space
	 *            スペース
	 * @param project
	 *            プロジェクト
	 * @param attachments
	 *            ファイル添付
	 * @param fromUser
	 *            差出人ユーザ
	 * @return 登録された課題ID
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラー
	 */
	private Integer validateAndInsertIssue(Mail mail, IssuePostMailRule rule,
	        Space space, Project project, List<Attachment> attachments,
	        User fromUser) throws IssuePostMailValidationException {
		// 課題を作成
		Issue issue = buildIssue(mail, rule, fromUser, project);

		// 作成ユーザー
		User createdUser = validateCreatedUser(issue.getCreatedUserId(),
		        issue.getProjectId());

		// 課題のバリデーション
		validateIssue(issue, issue.getProjectId());

		// 通知するユーザ
		IssuePostMailRuleAutoSettingDto autoSetting = rule.getAutoSetting();
		// Notified users come from the rule and are narrowed to those the creator may see and who
		// can read the project; a null array stays null.
		Integer[] notifiedUserIds = autoSetting.getNotifiedUserIds();
		notifiedUserIds = validateNotifiedUsers(notifiedUserIds,
		        issue.getProjectId(), createdUser);

		// 添付ファイルのバリデーション
		validateAttachment(attachments, space, issue.getProjectId());

		// Attachments join the issue only after every file has passed validation, so a rejected
		// mail never brings part of its files into an insert.
		issue.getAttachments().addAll(attachments);

		// The creator's session and a text provider for the creator's locale are placed on the
		// current thread's ActionContext before the insert, and nothing here removes them
		// afterwards.
		setContext(createdUser, space);

		// Custom attributes are validated and stored only when the licence enables them; otherwise
		// the rule's attribute settings are ignored.
		boolean attributeEnable = space.getLicence().isAttribute();
		if (attributeEnable) {
			List<AttributeValue> attributes = validateAttributes(
			        issue, autoSetting.getAttributeValues());

			addIssueWithAttributes(issue, space, createdUser, notifiedUserIds,
			        attributes);
		} else {
			addIssue(issue, space, createdUser, notifiedUserIds);
		}

		// The id read here is the one the insert left on the issue, and doAddIssue stores it as
		// the log's issue id.
		return issue.getId();
	}

	private void setContext(User createdUser, Space space) {
		UserSessionUtil.setUserSession(createdUser);// ユーザー情報をセッションに設定する。
		// 国際化リソースを返すオブジェクトをリクエストにセットする。
		ActionContext context = ActionContext.getContext();
		// The third argument is true exactly when the creator has no language set.
		LocaleContext locale = LocaleUtil.createLocaleContext(space,
		        createdUser, createdUser.getLang() == null);
		context.put(LOCALIZED_TEXT_PROVIDER, TextProviderUtil
		        .getTextProvider(locale.getLocale()));
	}

	/**
	 * 添付ファイルのバリデーション
	 * 
	 * @param attachments
	 *            添付ファイル
	 * @param space
	 *            スペース
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private boolean validateAttachment(List<Attachment> attachments,
	        Space space, Integer projectId)
	        throws IssuePostMailValidationException {
		// Each file is checked in this order: zero size, over the per-file licence limit, missing
		// name, name longer than 100 characters. The first failing file aborts the mail. For an
		// oversized file, the arguments are the limit converted by NumberUtil.toMega and the file
		// name; sizes of passing files are summed for the storage check.
		long totalSize = 0L;

		Licence licence = space.getLicence();
		for (Attachment attachment : attachments) {
			long fileSize = attachment.getSize();
			String filename = attachment.getName();

			// ２．添付ファイルサイズが０バイトファイル
			if (fileSize == 0) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.zerofile",
				        new Object[] { filename });
			}
			// ３．添付ファイルサイズが上限超え
			if (fileSize > licence.getAttachmentLimitPerFile()) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.contentLength",       new Object[] {
				                new Integer(
				                        NumberUtil.toMega(licence
				                                .getAttachmentLimitPerFile())),
				                filename });
			}
			// 添付ファイル名が無い場合。
			if (StringUtils.isEmpty(filename)) {
				throw new IssuePostMailValidationException(
						"err.issuepostmail.failed.get.attachment.name");
			}
			if (filename.length() > 100) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.stringlength.fileName",
				        new Object[] { Integer.valueOf(100) });
			}
			totalSize += fileSize;
		}
		// The number of files is checked against the licence's attachment count limit through
		// RecordCountDto, and a failure reports that limit.
		RecordCountDto count = getRecordCountDto(space, attachments.size());
		if (!count.isValid()) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.numlimit", new Object[] {
			                Integer.valueOf(licence.getAttachmentNumLimit()) });
		}

		// ４．プロジェクト毎容量上限チェック
		if (totalSize > 0 && !isTotalSizeValid(totalSize, space, projectId)) {
			// The storage check is skipped when the total is zero, so a project at its storage
			// limit can still receive mails without attachments.
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.noEnoughStorage");
		}

		return true;
	}

	/**
	 * Packs the attachment count and the licence's count limit under the name attachmentNum for
	 * the count check in validateAttachment.
	 */
	private RecordCountDto getRecordCountDto(Space space, int fileNum) {
		RecordCountDto ret = new RecordCountDto();
		Licence licence = space.getLicence();
		ret.setLimit(licence.getAttachmentNumLimit());
		ret.setRecordCount(fileNum);
		ret.setName("attachmentNum");
		return ret;
	}

	/**
	 * 容量の合計値の有効チェック。 プロジェクト毎容量上限チェック
	 * 
	 * @param totalSize
	 *            容量合計
	 * @param space
	 *            スペース
	 * @return boolean 有効の場合、true
	 */
	private boolean isTotalSizeValid(long totalSize, Space space,
	        Integer projectId) {
		// Licence types that need no attachment check always pass. Otherwise the disk usage
		// service is asked whether totalSize more fits in the project; a StorageLimitException
		// becomes false after a warning, and any other exception propagates.
		if (!licenceTypeService.isAttachmentCheckNeeded(space))
			return true;
		try {
			diskUsageService.checkAddDiskUsageOf(projectId,
			        3, totalSize);
			return true;
		} catch (StorageLimitException e) {
			if (log.isWarnEnabled()) {
				log.warn(e, e);
			}
			return false;
		}
	}

	/**
	 * Mail、ＤＢから課題を作成。
	 * 
	 * @param mail
	 *            メールオブジェクト
	 * @param rule
	 *            課題登録ルール
	 * @param fromUser
	 *            差出人ユーザ
	 * @return 課題
	 */
	private Issue buildIssue(Mail mail, IssuePostMailRule rule, User fromUser, Project project) {
		// Fills the issue only from the rule's auto-settings and the mail. Nothing is validated
		// here, so ids may still point to missing users or types until validateCreatedUser and
		// validateIssue run.
		IssuePostMailRuleAutoSettingDto autoSetting = rule.getAutoSetting();
		Issue issue = new Issue();
		issue.setProjectId(rule.getProjectId());
		// 件名
		String summaryType = autoSetting.getSummaryType();
		// Summary type "1" copies the mail subject, and "other" fills the custom template: "Mail:
		// $subject" with subject "Help" gives "Mail: Help". Any other type leaves the summary
		// unset.
		if (summaryType
		        .equals("1")) {
			issue.setSummary(mail.getSubject());
		} else if (summaryType
		        .equals("other")) {
			String summary = autoSetting.getSummaryCustom();
			summary = summary
			        .replace(
			        SUMMARY_REPLACE_CHARACTER_SUBJECT,
			        (mail.getSubject() != null) ? mail.getSubject() : "");
			summary = summary
			        .replace(
			        SUMMARY_REPLACE_CHARACTER_FROM,
			        (mail.getFrom() != null) ? mail.getFrom().toUnicodeString() : "");
			summary = summary
			        .replace(
			        SUMMARY_REPLACE_CHARACTER_REPLYTO,
			        (mail.getReplyTo() != null) ? mail.getReplyTo()
			                .toUnicodeString() : "");
			issue.setSummary(summary);
		}

		// 説明
		issue.setDescription(mail.getText());

		// 作成者
		Integer createdUserId = null;
		// Type "1" takes a fixed user from the rule and "2" the sender, whose presence doAddIssue
		// has already checked. Any other value leaves both creator and updater null, and the
		// creator lookup then runs with null.
		if (autoSetting.getCreatedUserType().equals("1")) {
			// ユーザ選択の場合、ユーザＩＤ取得する。
			createdUserId = autoSetting.getCreatedUserId();
		} else if (autoSetting.getCreatedUserType().equals("2")) {
			// 差出人の場合、差出人ユーザを取得する。
			createdUserId = fromUser.getId();
		}
		issue.setCreatedUserId(createdUserId);
		issue.setUpdatedUserId(createdUserId);

		// 優先度
		issue.setPriority(autoSetting.getPriority());
		// 種別
		issue.setIssueTypeId(autoSetting.getIssueTypeId());

		// 各カテゴリーの存在しないＩＤを無視するフィルタリング
		List<Component> components = componentService.getComponents(rule
		        .getProjectId());
		List<Version> versions = milestoneService.getMilestones(rule
		        .getProjectId());
		// 発生バージョン
		issue.setAffectedVersionIds(this.<Version> filterIds(versions, autoSetting
		        .getAffectedVersionIds(), "発生バージョン"));
		// カテゴリー
		issue.setComponentIds(this.<Component> filterIds(components, autoSetting
		        .getComponentIds(), "カテゴリー"));
		// マイルストーン
		issue.setFixedVersionIds(this.<Version> filterIds(versions, autoSetting
		        .getFixedVersionIds(), "マイルストーン"));

		// 担当
		issue.setAssignerId(autoSetting.getAssignerId());

		// プロジェクトの種類に応じたフィールド
		if (Boolean.TRUE.equals(project.getUseBurndown())) {
			// 予定時間
			String estimatedHours = autoSetting.getEstimatedHours();
			// Hours apply only to projects using burndown. Non-empty text must parse as a float;
			// otherwise Float.valueOf throws NumberFormatException, which is not a validation
			// error and propagates.
			if (StringUtils.isNotEmpty(estimatedHours)) {
				issue.setEstimatedHours(Float.valueOf(estimatedHours));
			}
			// 実績時間
			String actualHours = autoSetting.getActualHours();
			if (StringUtils.isNotEmpty(actualHours)) {
				issue.setActualHours(Float.valueOf(actualHours));
			}
		}

		// 期限日
		Date now = new Date();
		String limitDateType = autoSetting.getLimitDateType();
		// Limit date "1" means none, and "other" adds the configured number of days to the
		// processing time. With "7" the limit is seven days later, keeping the current time of
		// day; non-numeric text throws NumberFormatException.
		if (limitDateType
		        .equals("1")) {
			issue.setLimitDate(null);
		} else if (limitDateType
		        .equals("other")) {
			String limitDateCustom = autoSetting.getLimitDateCustom();
			Date limitDate = DateUtils.addDays(now, Integer
			        .valueOf(limitDateCustom));
			issue.setLimitDate(limitDate);
		}

		// プロジェクトの種類に応じたフィールド
		if (Boolean.TRUE.equals(project.getUseGantt())) {
			// 開始日
			String startDateType = autoSetting.getStartDateType();
			// The start date follows the same "1"/"other" rule as the limit date, but only for
			// projects that use Gantt charts.
			if (startDateType
			        .equals("1")) {
				issue.setStartDate(null);
			} else if (startDateType
			        .equals("other")) {
				String startDateCustom = autoSetting.getStartDateCustom();
				Date startDate = DateUtils.addDays(now, Integer
				        .valueOf(startDateCustom));
				issue.setStartDate(startDate);
			}
		}

		return issue;
	}

	/**
	 * Keeps the ids that equal the id of some entry in identities, preserving input order and
	 * duplicates. Ids {1,5,9} checked against entries 1 and 9 give {1,9}, and 5 is logged. A null
	 * array is returned as null, not as an empty array; every entry must be an Identity because
	 * each one is cast.
	 */
	private <T> Integer[] filterIds(List<T> identities, Integer[] ids, String logLabel) {
		if (ids == null) {
			return ids;
		}
		List<Integer> ret = new ArrayList<Integer>();
		for (Integer id : ids) {
			boolean exists = false;
			for (T identity : identities) {
				if (id.equals(((Identity) identity).getId())) {
					ret.add(id);
					exists = true;
					break;
				}
			}
			if (!exists) {
				if (log.isInfoEnabled()) {
					log.info(logLabel + "から項目ID[" + id + "]を除外します。");
				}
			}
		}
		return ret.toArray(new Integer[ret.size()]);
	}

	/**
	 * プロジェクト取得
	 * 
	 * @param projectId
	 *            プロジェクトＩＤ
	 * @return プロジェクト
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private Project getProject(Integer projectId)
	        throws IssuePostMailValidationException {
		// A missing project is a validation error naming the rule's project id, so it is logged
		// like any other failed mail.
		Project project = projectService.getProject(projectId);
		if (project == null) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.project", new Object[] {
			                projectId });
		}
		return project;
	}

	/**
	 * 課題作成ユーザーのバリデーション
	 * 
	 * @param createdUserId
	 *            ユーザＩＤ
	 * @param projectId
	 *            プロジェクトＩＤ
	 * @return 作成ユーザー
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private User validateCreatedUser(Integer createdUserId, Integer projectId)
	        throws IssuePostMailValidationException {
		// The creator must exist and be allowed to create issues in the project; both failures
		// report the user id and the project id.
		User createdUser = userService.getUser(createdUserId);
		if (createdUser == null) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.createduser", new Object[] {
			                createdUserId, projectId });
		}
		if (!authorizationService.canCreateIssue(createdUser, projectId)) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.auth.cannot.create.issue", new Object[] {
			                createdUserId, projectId });
		}
		return createdUser;
	}

	/**
	 * 課題のバリデーション
	 * 
	 * @param issue
	 *            課題オブジェクト
	 * @param projectId
	 *            プロジェクトＩＤ
	 * @return true 課題オブジェクトにエラーがない場合
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private boolean validateIssue(Issue issue, Integer projectId)
	        throws IssuePostMailValidationException {
		// Issue.validate reports field problems through getText calls, which this helper records
		// as keys. They are serialized to JSON and passed as the single argument, and
		// insertErrorLog stores that JSON as-is for this key.
		IssueActionSupport support = new IssueActionSupport();
		issue.validate(support);
		if (support.hasFieldErrors()) {
			List<IssuePostMailLogError> errors = support.getErrorKeyAndArgs();
			String errorKeyAndArgs = IssuePostMailLogConverter
			        .createJson(errors);
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.invalid.issue",
			        new Object[] { errorKeyAndArgs });
		}

		// カテゴリー
		if (issue.getComponentIds() != null
		        && issue.getComponentIds().length > 0) {
			// A NullPointerException from the category check is treated the same as an unknown id;
			// both version checks below follow the same pattern.
			try {
				if (!issue.validateComponentIds(componentService)) {
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.notfound.componentId",
					        new Object[] {
					                StringUtils.join(
					                        issue.getComponentIds(), ","),
					                projectId });
				}
			} catch (NullPointerException e) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.notfound.componentId",
				        new Object[] {
				                StringUtils.join(issue.getComponentIds(), ","),
				                projectId });
			}
		}

		// 担当
		if (issue.getAssignerId() != null) {
			// An invalid assignee is not an error: the id is logged and the issue is left
			// unassigned.
			if (!issue.validateAssignerIds(userService,
			        authorizationService)) {
				if (log.isInfoEnabled()) {
					log.info("担当者からID[" + issue.getAssignerId() + "]を除外します。");
				}
				issue.setAssignerId(null);
			}
		}

		// 発生バージョン
		if (issue.getAffectedVersionIds() != null
		        && issue.getAffectedVersionIds().length > 0) {
			try {
				if (!issue.validateAffectedVersionIds(versionService)) {
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.notfound.affectedVersionId",
					        new Object[] {
					                StringUtils.join(issue
					                        .getAffectedVersionIds(), ","),
					                projectId });
				}
			} catch (NullPointerException e) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.notfound.affectedVersionId",
				        new Object[] {
				                StringUtils.join(issue.getAffectedVersionIds(),
				                        ","), projectId });
			}
		}
		// マイルストーン
		if (issue.getFixedVersionIds() != null
		        && issue.getFixedVersionIds().length > 0) {
			try {
				if (!issue.validateFixedVersionIds(milestoneService)) {
					throw new IssuePostMailValidationException(
					        "err.issuepostmail.notfound.fixedVersionId",
					        new Object[] {
					                StringUtils.join(
					                        issue.getFixedVersionIds(), ","),
					                projectId });
				}
			} catch (NullPointerException e) {
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.notfound.fixedVersionId",
				        new Object[] {
				                StringUtils.join(issue.getFixedVersionIds(),
				                        ","), projectId });
			}
		}
		// 種別
		if (!issue.validateIssueTypeIds(issueTypeService)) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.issueType",
			        new Object[] { issue.getIssueTypeId(), projectId });
		}

		return true;
	}

	/**
	 * 課題を通知するユーザを更新する
	 * 
	 * @param notifiedUserIds
	 *            通知するユーザＩＤ
	 * @param projectId
	 *            プロジェクトＩＤ
	 * @param createdUser
	 *            作成ユーザー
	 * @return 通知可能なユーザＩＤ
	 */
	private Integer[] validateNotifiedUsers(Integer[] notifiedUserIds,
	        Integer projectId,
	        User createdUser) {
		// A null array is passed through unchanged. Otherwise an id is kept only if the user
		// exists, the creator may read that user, and that user may read the project. Dropped ids
		// are logged and never reported as errors, so the result may be empty.
		if (notifiedUserIds == null) {
			return notifiedUserIds;
		}
		List<Integer> ret = new ArrayList<Integer>();
		for (Integer id : notifiedUserIds) {
			User notifiedUser = userService.getUser(id);
			if (notifiedUser == null) {
				if (log.isInfoEnabled()) {
					log.info("課題の登録をお知らせしたいユーザからID[" + id + "]を除外します。");
				}
				continue;
			} else if (authorizationService.canReadUser(createdUser,
			        notifiedUser.getId())
			        && authorizationService.canReadProject(notifiedUser,
			                projectId)) {
				ret.add(id);
			} else {
				if (log.isInfoEnabled()) {
					log.info("課題の登録をお知らせしたいユーザからID[" + id + "]を除外します。");
				}
			}
		}
		return ret.toArray(new Integer[ret.size()]);
	}

	/**
	 * 差出人ユーザを取得する。
	 * 
	 * @param from
	 *            FROMアドレス
	 * @param project
	 *            プロジェクト
	 * @return 差出人ユーザ
	 * @throws IssuePostMailValidationException
	 *             検証エラーの場合
	 */
	private User getFromUser(InternetAddress from, Project project)
	        throws IssuePostMailValidationException {
		// A missing From header and a From with an empty address both give
		// err.issuepostmail.notfound.fromaddress; a valid address with no matching user returns
		// null.
		if (from == null) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.fromaddress");
		}
		String fromAddress = from.getAddress();
		if (StringUtils.isEmpty(fromAddress)) {
			// FROMメールアドレスが取得できない場合
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.fromaddress");
		}
		return userService
				.findByMailAddress(project.getSpaceId(), fromAddress);
	}

	/**
	 * Fromヘッダのバリデーション
	 * 
	 * @param fromUser
	 *            差出人ユーザ
	 * @param fromAddress
	 *            差出人アドレス
	 * @param project
	 *            プロジェクト
	 * @return true
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private boolean validateFromHeader(User fromUser, String fromAddress,
	        Project project)
	        throws IssuePostMailValidationException {
		// The checks run in this order: known in the space, member of the project, allowed to
		// create issues. The last two report both the address and the project key.
		if (fromUser == null) {
			// Fromアドレスから取得したメールアドレスを元にスペース内でユーザを取得する。取得できない場合
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notfound.fromaddress.in.space",
			        new Object[] { fromAddress });
		}
		if (!projectService.belongToProject(project.getId(), fromUser.getId())) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.notBelongToProject.fromaddress",
			        new Object[] { fromAddress, project.getKey() });
		}
		if (!authorizationService.canCreateIssue(fromUser, project.getId())) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.auth.cannot.create.issue.fromaddress",
			        new Object[] { fromAddress, project.getKey() });
		}
		return true;
	}

	/**
	 * 返信メールは無視するチェック
	 * 
	 * @param mail
	 *            メール
	 * @return true
	 * @throws IssuePostMailValidationException
	 *             文字列が「Re:」で始まる場合
	 */
	private boolean validateSubject(Mail mail)
	        throws IssuePostMailValidationException {
		// Empty or null subjects pass. Only a leading re: counts, in any letter case, so "RE: hi"
		// is rejected but "Fwd: Re: hi" and " Re: hi" with a leading space are not.
		String subject = mail.getSubject();
		if (StringUtils.isEmpty(subject)) {
			return true;
		}
		if (StringUtils.startsWithIgnoreCase(subject, "re:")) {
			throw new IssuePostMailValidationException(
			        "err.issuepostmail.skip.reply.mail");
		}
		return true;
	}

	/**
	 * カスタム属性のバリデーション
	 * 
	 * @param issue
	 *            課題
	 * @param attributeValues
	 *            カスタム属性値の集合
	 * @return attributes カスタム属性オブジェクト
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private List<AttributeValue> validateAttributes(Issue issue,
	        List<IssuePostMailRuleAutoSettingAttributeDto> attributeValues)
	        throws IssuePostMailValidationException {
		// Definitions are those for the issue's project and type, keyed by attribute id. Rule
		// values are converted and filtered first. Then every required definition without a
		// converted value is collected, so one error lists all missing labels at once. Only after
		// that does Issue.validateAttribute check the values, with field errors serialized as in
		// validateIssue.
		IssueActionSupport support = new IssueActionSupport();

			List<AttributeDef> attributes = attributeService
			        .getAttributesByIssueTypeId(issue.getProjectId(), issue
			                .getIssueTypeId());
			Map<Integer, AttributeDef> attributeDefMap = AttributeDef
			        .toMap(attributes);

			// カスタム属性をキーでマッチングして、値を付ける。
			List<AttributeValue> values = convertAttributeValues(
			        attributeDefMap, attributeValues);

			// 必須の項目に値があるかチェックする。
			ArrayList<String> requireErrors = new ArrayList<String>();
			for (Map.Entry<Integer, AttributeDef> entry : attributeDefMap.entrySet()) {
				Integer id = entry.getKey();
				AttributeDef def = entry.getValue();
				if (def.isRequired()) {
					boolean exist = false;
					for (AttributeValue value : values) {
						if (id.equals(value.getAttributeId())) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						requireErrors.add(def.getLabel());
					}
				}
			}
			// どれかの必須項目に値が無い場合例外を投げる(err.issuepostmail.attribute.required)
			if (requireErrors.size() != 0) {
				// The missing labels themselves become the message arguments, in the map's
				// iteration order.
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.attribute.required", requireErrors
				                .toArray());
			}

			// カスタム属性のバリデーション
			List<AttributeValue> validValues = issue.validateAttribute(attributeDefMap,
			        values, support);

			if (support.hasFieldErrors()) {
				List<IssuePostMailLogError> errors = support
				        .getErrorKeyAndArgs();
				String errorKeyAndArgs = IssuePostMailLogConverter
				        .createJson(errors);
				throw new IssuePostMailValidationException(
				        "err.issuepostmail.invalid.attributes",
				        new Object[] { errorKeyAndArgs });
			}
		// Returns only the values Issue.validateAttribute accepted, and these are the values that
		// get inserted.
		return validValues;
	}

	/**
	 * カスタム属性のオブジェクトに変換する。<br>
	 * リスト型の属性は定義に存在しない選択肢ＩＤを除外する。
	 * 
	 * @param defMap
	 *            カスタム属性のMap
	 * @param autoSettingAttrs
	 *            DBから取得したカスタム属性ＤＴＯ
	 * @return オブジェクトに変換された値
	 * @throws IssuePostMailValidationException
	 *             選択肢のフィルタでエラーの場合
	 */
	private List<AttributeValue> convertAttributeValues(
	        Map<Integer, AttributeDef> defMap,
	        List<IssuePostMailRuleAutoSettingAttributeDto> autoSettingAttrs)
	        throws IssuePostMailValidationException {
		List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
		// A setting name carries the attribute id between the prefix and the next underscore, so
		// "attribute_12_x" gives 12, and a name with no underscore after the id makes substring
		// throw. Settings for attributes outside this issue type are skipped with a log; ones
		// whose Attribute lookup returns null are skipped without a log.
		for (IssuePostMailRuleAutoSettingAttributeDto autoSettingAttr : autoSettingAttrs) {
			String key = autoSettingAttr.getName();
			String attributeIdText = key.substring(
			        PREFIX_ATTRIBUTE_KEY.length(),
			        key.indexOf("_", PREFIX_ATTRIBUTE_KEY.length()));
			Integer attributeId = Integer.valueOf(attributeIdText);
			if (defMap.containsKey(attributeId)) {
				Attribute attribute = attributeService.getAttribute(attributeId);
				if (attribute != null) {
					// カスタムフィールドのコンバータを初期化する。
					Map<String, Object> map = toMap(attributeId, autoSettingAttr);
					// The converter is chosen from the attribute, and it reads the id, values and
					// optional other_text entries that toMap builds.
					CustomFieldValueConverter converter = CustomFieldValueConverterFactory
					        .create(attribute);
					AttributeValue value = converter.convert(map);
					AttributeDef def = defMap.get(attributeId);
					// カスタム属性のフィールド名を付ける
					value.setFieldName("field_" + attributeId);
					// カスタム項目のバージョンをTimeで値をセットする。
					value.setAttributeVersion(def.getUpdated().getTime());

					// List-type values keep only the choice ids listed in the items array of the
					// definition's property JSON. With items 3 and 4 and selection {3,7}, the
					// result is {3} and 7 is logged.
					if (value instanceof ListAttributeValue) {
						ListAttributeValue listAttributeSource = (ListAttributeValue) value;
						// 定義に存在する選択肢ＩＤのみ残す。
						try {
							JSONObject jsonObject = new JSONObject(
							        def.getPropertyJson());
							JSONArray jsonItems = jsonObject
							        .getJSONArray("items");
							// 有効な選択肢ＩＤ
							List<Integer> effectiveList = new ArrayList<Integer>();
							for (int i = 0; i < jsonItems.length(); i++) {
								JSONObject item = jsonItems.getJSONObject(i);
								Integer id = Integer.valueOf(item.getInt("id"));
								effectiveList.add(id);
							}
							List<Integer> identities = listAttributeSource
							        .getIdentities();
							List<Integer> newIdentities = new ArrayList<Integer>();
							for (Integer id : identities) {
								if (effectiveList.contains(id)) {
									newIdentities.add(id);
								} else {
									// 無効な選択肢の場合
									if (log.isInfoEnabled()) {
										log.info("カスタム属性["
										        + def.getLabel()
										        + "]から選択肢ID[" + id + "]を除外します。");
									}
								}
							}
							// The identity list is replaced only when at least one choice was
							// removed.
							if (identities.size() != newIdentities.size()) {
								listAttributeSource
								        .setIdentities(newIdentities);
							}
						} catch (JSONException e) {
							if (log.isWarnEnabled()) {
								log.warn(e, e);
							}
							// Malformed definition JSON stops the whole mail with a validation
							// error instead of inserting unfiltered choices.
							throw new IssuePostMailValidationException(
							        "err.issuepostmail.failed.filter.attribute",
							        e);
						}
					}

					attributeValues.add(value);
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("カスタム属性[id=" + attributeId + "]を除外します。");
				}
			}
		}
		return attributeValues;
	}

	/**
	 * other_text is added only when non-empty, so a converter sees no other_text key at all for
	 * blank free text.
	 */
	private Map<String, Object> toMap(Integer attributeId,
	        IssuePostMailRuleAutoSettingAttributeDto autoSettingAttr) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", attributeId);
		Object attributeValue = autoSettingAttr.getValue();
		map.put("values", attributeValue);
		// 「その他」の文字列を追加。
		String otherText = autoSettingAttr.getOtherText();
		if (StringUtils.isNotEmpty(otherText)) {
			map.put("other_text", otherText);
		}
		return map;
	}

	/**
	 * 課題をカスタムフィールド付きで登録する。
	 * 
	 * @param issue
	 *            課題
	 * @param space
	 *            スペース
	 * @param createdUser
	 *            作成ユーザ
	 * @param notifiedUserIds
	 *            通知するユーザＩＤ
	 * @param validValues
	 *            カスタムフィールド
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private void addIssueWithAttributes(Issue issue, Space space,
	        User createdUser, Integer[] notifiedUserIds,
	        List<AttributeValue> validValues)
	        throws IssuePostMailValidationException {
		// BacklogRuntimeException failures from the issue service keep their message key and
		// arguments but become validation errors, so doAddIssue logs them instead of letting them
		// escape. The recent-issue entry is pushed only after a successful insert.
		try {
			issueService.insertWithAttributes(space, issue, validValues,
			        notifiedUserIds);
			userService.pushUserRecentIssue(createdUser, issue.getId());
		} catch (BacklogRuntimeException e) {
			throw new IssuePostMailValidationException(e.getMessageKey(),
			        e.getArgs());
		}
	}

	/**
	 * 課題をカスタムフィールド無しで登録する。
	 * 
	 * @param issue
	 *            課題
	 * @param space
	 *            スペース
	 * @param createdUser
	 *            作成ユーザ
	 * @param notifiedUserIds
	 *            通知するユーザＩＤ
	 * @throws IssuePostMailValidationException
	 *             バリデーションエラーの場合
	 */
	private void addIssue(Issue issue, Space space, User createdUser,
	        Integer[] notifiedUserIds)
	        throws IssuePostMailValidationException {
		try {
			// Uses the same error conversion as addIssueWithAttributes, but inserts the issue
			// without custom attributes.
			issueService.insert(space, issue, notifiedUserIds);
			userService.pushUserRecentIssue(createdUser, issue.getId());
		} catch (BacklogRuntimeException e) {
			throw new IssuePostMailValidationException(e.getMessageKey(),
			        e.getArgs());
		}
	}

	/**
	 * エンベロープの宛先、To、Cc、Bccから課題登録ルールを取得する。
	 * 
	 * @param mail
	 *            メールオブジェクト
	 * @param envelopeRecipientAddress
	 *            エンベロープの宛先アドレス
	 * @return 課題登録ルール
	 * @throws IssuePostMailValidationException
	 *             課題登録ルールが見つからない場合
	 */
	private IssuePostMailRule getRuleByRecipientsAddress(Mail mail,
	        String envelopeRecipientAddress) throws IssuePostMailValidationException {
		// Precedence is envelope recipient, then To, Cc and Bcc; the first address with a rule
		// wins. Only when all four find nothing is a validation error thrown.
		IssuePostMailRule rule = null;
		rule = getRuleByRecipientsAddress(envelopeRecipientAddress);
		if (rule != null) {
			return rule;
		}
		rule = getRuleByRecipientsAddress(mail.getTo());
		if (rule != null) {
			return rule;
		}
		rule = getRuleByRecipientsAddress(mail.getCc());
		if (rule != null) {
			return rule;
		}
		rule = getRuleByRecipientsAddress(mail.getBcc());
		if (rule != null) {
			return rule;
		}
		throw new IssuePostMailValidationException(
		        "err.issuepostmail.notfound.rule");
	}

	/**
	 * To、Cc、Bccから１つでも登録ルールのメールアドレスが含まれている時、課題登録ルールを返す。
	 * 
	 * @param recipients
	 *            ToもしくはCCもしくはBCC
	 * @return １つでも課題登録ルールメールアドレスが含まれている時、課題登録ルール
	 */
	private IssuePostMailRule getRuleByRecipientsAddress(
	        InternetAddress[] recipients) {
		// A null header array yields null. Within a header, addresses are tried in order and the
		// first one with a rule wins.
		if (recipients != null) {
			for (InternetAddress recipient : recipients) {
				String address = recipient.getAddress();
				IssuePostMailRule rule = getRuleByRecipientsAddress(address);
				if (rule != null) {
					return rule;
				}
			}
		}
		return null;
	}

	/**
	 * An empty or null address is never looked up and gives null.
	 */
	private IssuePostMailRule getRuleByRecipientsAddress(String address) {
		IssuePostMailRule rule = null;
		if (StringUtils.isNotEmpty(address)) {
			rule = issuePostMailRuleService.getByMailAddress(address);
		}
		return rule;
	}

	/**
	 * 投稿メールログの登録
	 * 
	 * @param log
	 *            投稿メールログ
	 * @return 作成した投稿メールログ
	 */
	private IssuePostMailLog insertLog(IssuePostMailLog log, Long jobQueueId,
	        String charset) {

		// The log is inserted first, because the id the insert leaves on it is what links the mail
		// source row written next.
		issuePostMailLogDao.insert(log);

		// issue_post_mail_sourceの登録
		insertMailSource(log.getId(), jobQueueId, charset);

		return log;
	}

	/**
	 * エラーログの登録
	 * 
	 * @param log
	 *            投稿メールログ
	 * @param errorPropertyKey
	 *            エラーメッセージのキー
	 * @param jobQueueId
	 *            キューＩＤ
	 * @param charset
	 *            メールのエンコード
	 * @return 作成した投稿メールログ
	 */
	private IssuePostMailLog insertErrorLog(IssuePostMailLog log,
	        String errorPropertyKey,
	        List<Object> errorPropertyArgs, Long jobQueueId, String charset) {

		// For the two invalid.* keys, the first argument is already the JSON error list built by
		// validateIssue or validateAttributes and is stored as-is, so these keys need a non-empty
		// argument list. Every other key is wrapped with its arguments into JSON, including the
		// null argument list used for unexpected errors.
		if ((errorPropertyKey
		        .equals("err.issuepostmail.invalid.issue"))
		        || (errorPropertyKey
		                .equals("err.issuepostmail.invalid.attributes"))) {
			// 引数にはJSON化済みのエラーが入っている
			log.setErrors(errorPropertyArgs.get(0).toString());
		} else {
			// エラーキーをJSONにして保存
			String errorKeyAndArgs = IssuePostMailLogConverter.createJson(
			        errorPropertyKey, errorPropertyArgs);
			log.setErrors(errorKeyAndArgs);
		}

		try {
			// If this insert fails with a database error, a copy with blank subject and body and
			// the incorrectString error is inserted instead and copied back into log. The caller's
			// object then holds the stored id and contents; a failure of that second insert is not
			// caught.
			issuePostMailLogDao.insert(log);
		} catch (SQLRuntimeException e) {
			IssuePostMailLog incorrectStrLog = checkIncorrectString(log, e);
			// 不正文字の場合は文字を除去してLogにも再セット
			issuePostMailLogDao.insert(incorrectStrLog);
			IssuePostMailLogConverter.copyLog(log, incorrectStrLog);
		}

		// issue_post_mail_sourceの登録
		insertMailSource(log.getId(), jobQueueId, charset);

		return log;
	}

	/**
	 * 不正な文字列のエラーログ
	 * 
	 * @param log
	 * @param e
	 * @return 不正文字を含むカラムをブランクにしたログ
	 */
	private IssuePostMailLog checkIncorrectString(IssuePostMailLog log,
	        SQLRuntimeException e) {
		// Builds a separate log instead of editing the original. It blanks both subject and body,
		// whichever one held the bad characters, and replaces the recorded errors with the
		// incorrectString key.
		String errorKeyAndArgs = IssuePostMailLogConverter
		        .createJson("err.issuepostmail.incorrectString");
		IssuePostMailLog surrogateLog = new IssuePostMailLog();
		IssuePostMailLogConverter.copyLog(surrogateLog, log);
		surrogateLog.setBody("");
		surrogateLog.setSubject("");
		surrogateLog.setErrors(errorKeyAndArgs);

		return surrogateLog;
	}

	/**
	 * 投稿メールログのソース登録
	 * 
	 * @param issuePostMailLogId
	 *            投稿メールログＩＤ
	 * @param jobQueueId
	 *            ジョブキューＩＤ
	 * @param charset
	 *            メールのエンコード
	 */
	private void insertMailSource(Integer issuePostMailLogId, Long jobQueueId,
	        String charset) {
		// Stamps the source row with the current time. Only the log id, job queue id and charset
		// reach the DAO; the mail content itself is not passed from here.
		Date date = new Date();
		issuePostMailSourceDao.insertCopyJobBlobParameter(
		        issuePostMailLogId, date, jobQueueId, charset);
	}

	/**
	 * バリデーションエラーのキーと引数を収集するためのヘルパークラス
	 * 
	 */
	private class IssueActionSupport extends ActionSupport implements
	        AttributeAware {

		private static final long serialVersionUID = 7477347944733055577L;

		/**
		 * Errors accumulate for the life of one helper. Each validation call creates a fresh
		 * helper, so error lists from different calls never mix.
		 */
		private List<IssuePostMailLogError> errors = new ArrayList<IssuePostMailLogError>();

		/**
		 * Records the key instead of translating it and returns the key itself as the message
		 * text.
		 */
		@Override
		public String getText(String aTextName) {
			addError(aTextName, null, null);
			return aTextName;
		}

		@Override
		public String getText(String aTextName, String defaultValue) {
			// When the value stack has entries, message variables such as label, max or list are
			// read from it. Only those present with a non-empty string form are kept as the
			// error's varArgs, and the default value is returned.
			OgnlValueStack stack = ActionContext.getContext().getValueStack();
			if (stack.getRoot() != null && stack.size() > 0) {
				Map<String, String> argValues = new HashMap<String, String>();
				putArgValues(stack, "label", argValues);
				putArgValues(stack, "maxLength", argValues);
				putArgValues(stack, "minLength", argValues);
				putArgValues(stack, "maxText", argValues);
				putArgValues(stack, "minText", argValues);
				putArgValues(stack, "max", argValues);
				putArgValues(stack, "min", argValues);
				putArgValues(stack, "list", argValues);
				addError(aTextName, null, argValues);
			} else {
				addError(aTextName, null, null);
			}
			return defaultValue;
		}

		/**
		 * Evaluates expr on the value stack and stores the value's string form under the same
		 * name.
		 */
		private void putArgValues(OgnlValueStack stack, String expr,
		        Map<String, String> argValues) {
			Object value = stack.findValue(expr);
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				argValues.put(expr, value.toString());
			}
		}

		/**
		 * Positional arguments are kept as the error's args, and unlike the two-argument form, no
		 * value stack lookup happens.
		 */
		@Override
		public String getText(String aTextName, List args) {
			addError(aTextName, args, null);
			return aTextName;
		}

		public String getText(String aTextName, String defaultValue, List args) {
			addError(aTextName, args, null);
			return defaultValue;
		}

		private void addError(String key, List<Object> args, Map<String, String> varArgs) {
			IssuePostMailLogError error = new IssuePostMailLogError();
			error.setKey(key);
			error.setArgs(args);
			error.setVarArgs(varArgs);
			errors.add(error);
		}

		/**
		 * Returns the live list, not a copy; validateIssue and validateAttributes serialize it
		 * immediately.
		 */
		public List<IssuePostMailLogError> getErrorKeyAndArgs() {
			return errors;
		}

	}

}
