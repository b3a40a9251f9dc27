/*
 * Ajax actions on an existing issue comment: execute replaces its text, addAttachment attaches
 * files from an upload session, and delete removes it. Each one loads the comment from the "id"
 * request parameter and answers through AjaxHelper instead of a view. Edits and deletes check
 * comment edit permission first and answer 404 when it is missing. addAttachment relies on the
 * attachment permission check inside loadUploadedAttachment.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.support.upload.UploadValidator;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.CommentToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public class EditComment extends BaseAction {

	private static final long serialVersionUID = 1L;

	private IssueService issueService;
	private CommentService commentService;
	private StatusService statusService;
	private WikiService wikiService;
	private NotifyResourceService notifyResourceService;
	private AttachmentService attachmentService;


	private Integer id;
	private String newComment;
	private String uploadSessionToken;

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setCommentService(CommentService commentService) {
		this.commentService = commentService;
	}

	public void setStatusService(StatusService statusService) {
		this.statusService = statusService;
	}

	public void setWikiService(WikiService wikiService) {
		this.wikiService = wikiService;
	}

	public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
		this.notifyResourceService = notifyResourceService;
	}

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	@RequestParam
	public void setId(Integer id) {
		this.id = id;
	}

	@RequestParam
	public void setNewComment(String newComment) {
		this.newComment = newComment;
	}

	@RequestParam
	public void setUploadSessionToken(String uploadSessionToken) {
		this.uploadSessionToken = uploadSessionToken;
	}

	@Override
	public String execute() throws Exception {
		User loginUser = getLoginUser();

		// Permission is checked before the body is validated, so a caller without permission sees
		// 404 even for an empty comment.
		if (!authorizationService.canEditComment(loginUser, id)) {
			log.info("権限のないユーザがコメントを編集しようとしました [comment.id=" + id + ", user.id=" + loginUser.getId() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// Whitespace-only text such as three spaces counts as empty and is rejected with 400.
		if (newComment == null || newComment.isEmpty() || newComment.trim().isEmpty()) {
			AjaxHelper.responseBadRequest("NewComment is Empty");
			return NONE;
		}

		Comment comment = commentService.getComment(id);
		if (comment == null) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// 既存のコメントを更新する
		comment.setContent(newComment);
		commentService.update(getCurrentSpace(), comment);

		LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser());
		CommentToJsonConverter converter = new CommentToJsonConverter(projectService, statusService, wikiService, locale);
		// The comment is read back after the update so the JSON reflects what was stored. The
		// issue is loaded from the comment's issue id to supply the project.
		Comment updatedComment = commentService.getComment(id);
		Issue issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
		List<NotifyResource> notifyResources = notifyResourceService.findByComment(comment);
		Json json = converter.convertComment(issue.getProject(), issue, updatedComment, notifyResources);
		AjaxHelper.responseJson(json);
		return NONE;
	}

	/**
	 * Attachments are validated before they are inserted. If validation fails, the error is caught
	 * here, nothing is inserted, and this method answers with 400.
	 */
	public String addAttachment() throws Exception {
		// 対象のコメントが存在するかどうかをチェック
		Comment comment = commentService.getComment(id);
		if (comment == null) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		try {
			List<Attachment> attachments = loadUploadedAttachment(comment);
			// Runs even when the loader returned an empty list because of a blank token, no
			// permission or an empty upload.
			attachmentService.insert(getCurrentSpace(), comment, attachments);
		} catch (InvalidAttachmentError e) {
			e.printStackTrace();
			AjaxHelper.responseBadRequest(e.getMessage());
		}

		return NONE;
	}

	/**
	 * Base type for attachment failures. Only its InvalidAttachmentError subclass is thrown and
	 * caught in this class.
	 */
	private static class AttachmentError extends Exception {
		public AttachmentError(String message) {
			super(message);
		}
	}

	private static class InvalidAttachmentError extends AttachmentError {
		public InvalidAttachmentError(String message) {
			super(message);
		}
	}

	private List<Attachment> loadUploadedAttachment(Comment comment) throws IOException, InvalidAttachmentError {

		// Each early exit returns an empty immutable list, so nothing is attached and no error is
		// reported.
		if (StringUtils.isBlank(uploadSessionToken)) {
			return Collections.emptyList();
		}

		if (!authorizationService.canCreateAttachment(getLoginUser(), comment.getProjectId(), comment.getIssueId())) {
			log.info("権限のないユーザが添付ファイルを追加しようとしました [issueId=" + comment.getIssueId() + ", user.id=" + getLoginUser().getId() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return Collections.emptyList();
		}

		UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
		if (support == null || support.isEmpty()) {
			return Collections.emptyList();
		}

		// The anonymous subclass makes the total-size check ask whether the current space and
		// project still have enough storage for the upload.
		UploadValidator uploadValidator = new UploadValidator(this, support) {

			@Override
			protected boolean isTotalSizeValid(long totalSize) {
				return attachmentService.hasMoreStorage(getCurrentSpace(), getCurrentProject(), totalSize);
			}
		};
		uploadValidator.setRequired(true);
		uploadValidator.setUseFlash(true);

		// The issue id is set on each attachment before validation and insertion, tying the files
		// to the comment's issue.
		List<Attachment> attachments = support.getAttachments();
		for (Attachment attachment : attachments) {
			attachment.setIssueId(comment.getIssueId());
		}

		if (attachments.size() > 0 && !uploadValidator.isValid()) {
			String message = getFlashErrorMessage();
			// The validator reports failure through the flash error message. It is read and then
			// cleared, so it travels only in the exception and not into a later page.
			setFlashErrorMessage(null);
			throw new InvalidAttachmentError(message);
		}

		return attachments;
	}

	public String delete() throws Exception {
		User loginUser = getLoginUser();
		// Same permission rule as editing: without it the caller gets 404, and this happens before
		// the comment is looked up.
		if (!authorizationService.canEditComment(loginUser, id)) {
			log.info("権限のないユーザがコメントを削除しようとしました [comment.id=" + id + ", user.id=" + loginUser.getId() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// DBから削除するやつを取得
		Comment comment = commentService.getComment(id);
		if (comment == null) {
			AjaxHelper.responseNotFound();
			return NONE;
		}

		// コメントを削除します
		commentService.delete(getCurrentSpace(), comment);
		// A successful delete answers 204 with no body.
		AjaxHelper.responseNoContent();
		return NONE;
	}
}
