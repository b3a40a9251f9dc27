/*
 * Backs attachment editing on an issue: request setters bind the attachment, issueId, upload file
 * fields, comment and notified users. delete checks edit permission on the submitted attachment
 * id, loads the issue to make its project current, reloads the attachment and deletes it in the
 * current space. byte2MegaByte converts byte counts to MiB.
 */
package jp.co.cyrera.backlog.webwork.attachment;

import java.io.File;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class EditAttachment extends BaseAction implements AttachmentConstants {
	private static final long serialVersionUID = -7833489328313921956L;

	private AttachmentService attachmentService;
	private IssueService issueService;

	private Attachment attachment;
	private Issue issue;
	private Integer issueId;
	/**
	 * The capitalised field names match the request parameter names given explicitly on their
	 * setters.
	 */
	private File Filedata;
	private String FiledataFileName;
	private String uploadSessionToken;
	private String comment;
	private Integer[] notifiedUserIds;

	public void setAttachmentService(AttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	@RequestParam
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public Issue getIssue() {
		return issue;
	}

	public Integer getIssueId() {
		return issueId;
	}

	@RequestParam
	public void setIssueId(Integer id) {
		this.issueId = id;
	}

	public File getFiledata() {
		return Filedata;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File file) {
		this.Filedata = file;
	}

	public String getFiledataFileName() {
		return FiledataFileName;
	}

	@RequestParam(name = "FiledataFileName")
	public void setFiledataFileName(String fileDataFileName) {
		FiledataFileName = fileDataFileName;
	}

	public String getUploadSessionToken() {
		return uploadSessionToken;
	}

	@RequestParam
	public void setUploadSessionToken(String uploadSessionToken) {
		this.uploadSessionToken = uploadSessionToken;
	}

	public String getComment() {
		return comment;
	}

	@RequestParam
	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer[] getNotifiedUserIds() {
		return notifiedUserIds;
	}

	@RequestParam
	public void setNotifiedUserIds(Integer[] notifiedUserIds) {
		this.notifiedUserIds = notifiedUserIds;
	}

	/**
	 * Requires attachment to have been bound from the request with an id; a denied edit is logged
	 * and reported as "error.notfound" before anything is loaded.
	 */
	public String delete() throws Exception {
		if (!authorizationService.canEditAttachment(getLoginUser(),
				attachment.getId())) {
			log.info("権限のないユーザが添付ファイルを削除しようとしました [issueId=" + issueId
					+ ", user.id=" + getLoginUser().getId() + "]");
			return "error.notfound";
		}
		issue = issueService.getIssueWithoutCommentAndComposite(issueId);
		if (issue == null)
			return "error.notfound";
		// The issue's project becomes the current project before the service call runs.
		setCurrentProjectId(issue.getProjectId());
		// Reloads by id so delete receives the stored entity rather than the request-bound one.
		attachment = attachmentService.getAttachment(attachment.getId());
		attachmentService.delete(getCurrentSpace(), attachment);
		return "success";
	}

	/**
	 * byteデータをMiB単位に変換します。
	 *
	 * @param b
	 *            Byte
	 * @return byteデータをMiB換算した結果
	 */
	public final float byte2MegaByte(int b) {
		// Zero returns 0 at once; otherwise the value is divided by 1048576, so 1572864 bytes
		// gives 1.5 and a negative input gives a negative result.
		if (b == 0) {
			return 0f;
		}
		return b / (float) (1024 * 1024);
	}
}
