/*
 * Serves attachment downloads, either for a stored attachment looked up by id or for a temporary
 * upload found by session token and file id. authCheck turns a resolved attachment into a result
 * key, and doOutput streams its bytes with headers that set the content type, an inline filename
 * and caching. The result keys and the parameter names are shared with the inherited base class.
 */
package jp.co.cyrera.backlog.webwork.attachment;

import java.io.IOException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;

/**
 * ダウンロードアクション
 */
public class ViewAttachment extends AbstractViewAttachment<Attachment> {

	private static final long serialVersionUID = -1558146603657702727L;
	private AttachmentService attachmentService;
	private IssueService issueService;

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	@Override
	protected Attachment resolveAttachment(Integer aid) {
		return attachmentService.getAttachment(aid);
	}

	@Override
	protected Attachment resolveTemporary(String uploadSessionToken, String tempFileId) {
		try {
			UploadSupport us = UploadHelper.getUploadSupport(uploadSessionToken);
			if (us == null) {
				return null;
			}
			return us.getAttachment(tempFileId);
		} catch (IOException ioe) {
			LOG.warn(ioe);
			return null;
		}
	}

	@Override
	protected String authCheck(Attachment attachment) {
		User loginUser = getLoginUser();
		if (attachment.getId() != null
				&& !authorizationService.canReadAttachment(loginUser, attachment)) {
			log.info("権限のないユーザが添付ファイルをダウンロードしようとしました [attachmentId="
					+ attachmentId
					+ ", user.id="
					+ getLoginUserId()
					+ "]");
			// 404で返した方が親切か・・・？
			Issue issue = issueService
					.getIssueWithoutCommentAndComposite(
							attachment.getIssueId());
			if (issue != null
					&& authorizationService.canEditProject(
							loginUser, issue.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}
		return "success";
	}

	@Override
	protected String doOutput(Attachment attachment,
			HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		// A null attachment writes no headers or body, yet the result is still "none".
		if (attachment != null) {
			response.setContentType(attachment.getContentType());
			response.setContentLength(attachment.getSize());
			Timestamp updated = attachment.getUpdated();
			if (updated != null) {
				response.addDateHeader("Last-Modified", updated.getTime());
			}
			// The filename is encoded for the request's charset so that non-ASCII names survive in
			// the header.
			response.addHeader("Content-disposition", "inline; filename=\""
					+ encodeFilename(attachment.getName(),getCharset(request)) + "\"");
			// nosniff together with a sandbox CSP stops the browser from guessing another type or
			// running the file as an active page of the site.
			response.setHeader("X-Content-Type-Options", "nosniff");
			response.setHeader("Content-Security-Policy", "sandbox");
			// キャッシュ可能期間は1年
			// TODO: 避けたい性質のキャッシュで１年は長すぎないか？
            response.setHeader("Cache-Control", "max-age=31536000");
			// The whole content is written in one call, and it must match the size sent in
			// Content-Length.
			response.getOutputStream().write(attachment.getContent());
		}
		return "none";
	}
}
