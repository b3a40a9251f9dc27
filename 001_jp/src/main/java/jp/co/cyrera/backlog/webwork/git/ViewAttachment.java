/*
 * Serves pull request attachments by filling in AbstractViewAttachment's hooks. resolveAttachment
 * loads a saved attachment by id, and resolveTemporary takes an uploaded file from the upload
 * store for a session token. authCheck and doOutput tell the two apart by a null id. Temporary
 * files skip the permission check and are streamed from their temporary file; saved ones are
 * permission-checked and streamed from PullRequestAttachmentStorage using the owning pull
 * request's project and repository ids. Both paths send an inline disposition, a long cache
 * lifetime and isolation headers.
 */
package jp.co.cyrera.backlog.webwork.git;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.PullRequestAttachmentService;
import jp.co.cyrera.backlog.service.attachment.PullRequestAttachmentStorage;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.webwork.attachment.AbstractViewAttachment;

import org.apache.commons.io.IOUtils;

public class ViewAttachment extends AbstractViewAttachment<PullRequestAttachment> {

	private static final long serialVersionUID = 3421090690796133762L;

	private PullRequestAttachmentService pullRequestAttachmentService;
	private GitService gitService;
	private PullRequestAttachmentStorage pullRequestAttachmentStorage;

	public void setPullRequestAttachmentService(PullRequestAttachmentService pullRequestAttachmentService) {
		this.pullRequestAttachmentService = pullRequestAttachmentService;
	}

	public void setGitService(GitService gitService) {
		this.gitService = gitService;
	}

	public void setPullRequestAttachmentStorage(PullRequestAttachmentStorage pullRequestAttachmentStorage) {
		this.pullRequestAttachmentStorage = pullRequestAttachmentStorage;
	}

	@Override
	protected PullRequestAttachment resolveAttachment(Integer attachmentId) {
		return pullRequestAttachmentService.getById(attachmentId);
	}

	@Override
	protected PullRequestAttachment resolveTemporary(String uploadSessionToken, String tempFileId) {
		try {
			// An unknown token and an IOException from the store both give null, and the exception
			// is logged as a warning.
			UploadSupport us = UploadHelper.getUploadSupport(uploadSessionToken);
			if (us == null) {
				return null;
			}
			return us.getPullRequestAttachment(tempFileId);
		} catch (IOException ioe) {
			LOG.warn(ioe);
			return null;
		}
	}

	@Override
	protected String authCheck(PullRequestAttachment attachment) {
		User loginUser = getLoginUser();
		// A null id marks a temporary upload, so the read permission check below is skipped for
		// it.
		if (attachment.getId() == null) {
			// 一時ファイル
			return SUCCESS;
		}
		// A denied user who can still edit the pull request's project gets "error.notjoined".
		// Everyone else, including when the pull request is not found, gets "error.notfound".
		if (!authorizationService.canReadPullRequestAttachment(loginUser, attachment)) {
			log.info("権限のないユーザが添付ファイルをダウンロードしようとしました [attachmentId=" + attachmentId + ", user.id=" + getLoginUserId() + "]");
			PullRequest pr = gitService.getPullRequest(attachment.getPullRequestId());
			if (pr != null && authorizationService.canEditProject(loginUser, pr.getProjectId())) {
				// プロジェクトの編集権限があるけど添付ファイルダウンロードが出来ない
				return "error.notjoined";
			}
			return "error.notfound";
		}
		return SUCCESS;
	}

	@Override
	protected String doOutput(PullRequestAttachment attachment, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (attachment.getId() == null) {
			// 一時ファイル
			response.setContentType(attachment.getContentType());
			response.setContentLength(attachment.getSize());
			// The filename is encoded with the request's charset and quoted inside the header
			// value.
			response.addHeader("Content-disposition",
					"inline; filename=\"" + encodeFilename(attachment.getName(), getCharset(request)) + '\"');
			// max-age of 31536000 seconds is 365 days.
			response.setHeader("Cache-Control", "max-age=31536000");
			setIsolationHeaders(response);
			// The try-with-resources closes only the file stream; the response output stream stays
			// open.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(attachment.getTmpFile()))) {
				IOUtils.copy(in, response.getOutputStream());
			}
		} else {
			// すでに作成されたことがあるファイル
			PullRequest pullRequest = gitService.getPullRequest(attachment.getPullRequestId());
			// Storage is addressed by the current space and by the project and repository of the
			// pull request that owns the attachment.
			InputStream in = pullRequestAttachmentStorage.getContent(attachment, getCurrentSpaceId(), pullRequest.getProjectId(), pullRequest.getRepositoryId());
			// When storage returns no stream, no headers or body are written and NONE is still
			// returned.
			if (attachment != null && in != null) {
				response.setContentType(attachment.getContentType());
				response.setContentLength(attachment.getSize());
				// Last-Modified is set only on this path, from the attachment's updated time.
				response.addDateHeader("Last-Modified", attachment.getUpdated().getTime());
				response.addHeader("Content-disposition",
						"inline; filename=\"" + encodeFilename(attachment.getName(), getCharset(request)) + '\"');
				response.setHeader("Cache-Control", "max-age=31536000");
				setIsolationHeaders(response);
				ServletOutputStream stream = response.getOutputStream();
				try (BufferedInputStream in2 = new BufferedInputStream(in)) {
					IOUtils.copy(in2, stream);
				}
			}
		}
		return NONE;
	}

	/**
	 * nosniff stops browsers from guessing a content type other than the one declared, and the CSP
	 * sandbox directive makes the browser treat the served content as a sandboxed document.
	 */
	private static void setIsolationHeaders(HttpServletResponse response) {
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("Content-Security-Policy", "sandbox");
	}
}
