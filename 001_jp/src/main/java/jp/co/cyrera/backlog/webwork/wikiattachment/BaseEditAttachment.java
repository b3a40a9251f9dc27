/*
 * Shared workflow for adding and deleting a wiki page's attachments; subclasses decide how each
 * outcome is reported through the abstract return methods. Both add and delete load the page from
 * pageId, check permission, and set the current project from the page before touching storage. add
 * also validates the uploaded temporary file and reads it into a new PageAttachment, which doAdd
 * then stores. Request parameters fill pageId, the upload fields, projectKey and, for delete, the
 * attachment to remove.
 */
package jp.co.cyrera.backlog.webwork.wikiattachment;

import java.io.File;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.impl.StorageLimitException;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.util.IOUtil;
import jp.co.cyrera.backlog.util.NumberUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;

public abstract class BaseEditAttachment extends BaseAction implements AttachmentConstants {
	private static final long serialVersionUID = 7074496574802888938L;

	private PageAttachmentService attachmentService;
	protected PageService pageService;
	private PageAttachment attachment;

	protected Page page;
	protected Integer pageId;

	/**
	 * The uploaded temporary file and its client-side name, bound from the request parameters
	 * named Filedata and FiledataFileName.
	 */
	private File Filedata;
	private String FiledataFileName;

	private String projectKey;

	public void setPageAttachmentService(PageAttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	@RequestParam
	public void setAttachment(PageAttachment attachment) {
		this.attachment = attachment;
	}

	public PageAttachment getAttachment() {
		return attachment;
	}

	public Page getPage() {
		return page;
	}

	public Integer getPageId() {
		return pageId;
	}

	@RequestParam
	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public File getFiledata() {
		return this.Filedata;
	}

	@RequestParam(name = "Filedata")
	public void setFiledata(File filedata) {
		this.Filedata = filedata;
	}

	public String getFiledataFileName() {
		return FiledataFileName;
	}

	@RequestParam(name = "FiledataFileName")
	public void setFiledataFileName(String FileDataFileName) {
		this.FiledataFileName = FileDataFileName;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectKey() {
		return this.projectKey;
	}

	public String add() throws Exception {

		page = pageService.getPage(pageId);
		if (page == null) {
			return returnNotFound();
		}

		User loginUser = getLoginUser();
		if (!authorizationService.canCreatePageAttachment(loginUser, getCurrentProjectId(), pageId)) {
			log
			.info("権限のないユーザがWiki添付ファイルを追加しようとしました [pageId=" + pageId + ", user.id="
					+ getLoginUser().getId() + "]");
			// When the permission check fails, the attempt is logged with the page and user ids. A
			// user who may edit the project is then told they have not joined; everyone else gets
			// not-found.
			if (authorizationService.canEditProject(loginUser, page.getProjectId())) {
				return returnNotJoined();
			} else {
				return returnNotFound();
			}
		}

		setCurrentProjectId(page.getProjectId());

		if (!getCurrentSpace().getLicence().isWikiAttachment()) {
			return returnNoLicence();
		}
		// Once inside this try, the temporary upload file is deleted on every outcome, including
		// validation failures and exceptions from doAdd.
		try {
			String fileName = UploadHelper.getUploadFileName(FiledataFileName);
			if (Filedata == null) {
				addFieldError("file", getText("err.required.file"));
				return returnError();
			}

			// The checks run in order: missing file, empty file, the licence's per-file limit,
			// then a file name over 100 characters. The size-limit failure is reported through
			// returnInput, with the limit given in megabytes.
			if (Filedata.length() == 0) {
				addFieldError("file", getText("err.contentLength.zero"));
				return returnError();
			}

			if (Filedata.length() > getCurrentSpace().getLicence().getWikiAttachmentLimitPerFile()) {
				addFieldError(
						"file",
						getTextByObject(
								"err.contentLength",
								new Integer(NumberUtil.toMega(getCurrentSpace().getLicence()
										.getWikiAttachmentLimitPerFile()))));
				return returnInput();
			}

			if (fileName.length() > 100) {
				addFieldError("file", getTextByObject("err.stringlength.fileName", Integer
						.valueOf(100)));
				return returnError();
			}

			/* insert */
			attachment = new PageAttachment();
			attachment.setPageId(pageId);
			attachment.setPage(page);
			// The whole file is read into memory, and the stored size is the byte length of that
			// content.
			attachment.setContent(IOUtil.toByteArray(Filedata));
			attachment.setName(fileName);
			attachment.setSize(attachment.getContent().length);
			return doAdd();

		} finally {
			if (Filedata != null) {
				Filedata.delete();
			}
		}

	}

	/**
	 * Running out of storage becomes a field error whose message carries the limit and usage from
	 * the exception. Any other exception propagates to the caller.
	 */
	protected String doAdd() {
		try {
			attachmentService.insert(getCurrentSpace(), attachment);
		} catch (StorageLimitException e) {
			String errorMessage = getTextByObject("err.noEnoughStorage", e.getLimit(), e.getUsage());
			addFieldError("file", errorMessage);
			return returnError(errorMessage);
		}

		return returnAddSuccess();
	}

	public String delete() throws Exception {

		page = pageService.getPage(pageId);
		if (page == null) {
			return returnNotFound();
		}

		User loginUser = getLoginUser();
		// Permission is checked against the attachment id from the request. The page loaded from
		// pageId decides whether the reply is not-joined or not-found.
		if (!authorizationService.canEditPageAttachment(loginUser, attachment.getId())) {
			log
			.info("権限のないユーザがWiki添付ファイルを削除しようとしました [issueId=" + pageId + ", user.id="
					+ getLoginUser().getId() + "]");
			if (authorizationService.canEditProject(loginUser, page.getProjectId())) {
				return returnNotJoined();
			} else {
				return returnNotFound();
			}
		}

		setCurrentProjectId(page.getProjectId());

		// The attachment is reloaded by id, so the service receives the stored record rather than
		// the object bound from request parameters.
		attachment = attachmentService.getAttachment(attachment.getId());
		attachmentService.delete(getCurrentSpace(), attachment);

		return returnDeleteSuccess();
	}

	abstract protected String returnNotFound();

	abstract protected String returnNotJoined();

	abstract protected String returnInput();

	abstract protected String returnNoLicence();

	abstract protected String returnError();

	/**
	 * By default the message is dropped and the plain error result is used; subclasses can
	 * override this to report the message.
	 */
	protected String returnError(String message) {
		return returnError();
	}

	abstract protected String returnAddSuccess();

	abstract protected String returnDeleteSuccess();
}
