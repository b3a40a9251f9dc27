/*
 * Sends a wiki page attachment's stored bytes to the client as a download. It resolves the
 * attachment by id, checks read permission, and on success hands the content and file name to
 * DownloadHelper. It returns NONE because the response has already been written.
 */
package jp.co.cyrera.backlog.webwork.wikiattachment;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DownloadAttachment extends BaseAction {
	private static final long serialVersionUID = 4333421701752946378L;

	private PageAttachmentService attachmentService;
	private PageService pageService;

	private Integer attachmentId;

	public void setPageAttachmentService(PageAttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	public Integer getAttachmentId() {
		return attachmentId;
	}

	@RequestParam
	public void setAttachmentId(Integer attachmentId) {
		this.attachmentId = attachmentId;
	}

	/**
	 * Alias of getAttachmentId that returns the same id.
	 */
	public Integer getId() {
		return this.attachmentId;
	}

	public String execute() throws Exception {

		// A missing id parameter is answered as not-found before any lookup.
		if (attachmentId == null) {
			return "error.notfound";
		}

		PageAttachment attachment = attachmentService.getAttachment(attachmentId);
		if (attachment == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		// On denial the attempt is logged, and the attachment's page decides the reply. The user
		// gets not-joined when the page exists and they may edit its project. Otherwise they get
		// not-found, including when the page is gone.
		if (!authorizationService.canReadPageAttachment(loginUser, attachment)) {
			log.info("権限のないユーザがWiki添付ファイルをダウンロードしようとしました [pageAttachmentId="
					+ attachmentId + ", user.id=" + getLoginUserId() + "]");
			Page page = pageService.getPage(attachment.getPageId());
			if (page != null
					&& authorizationService.canEditProject(loginUser, page.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		HttpServletResponse response = ServletActionContext.getResponse();
		HttpServletRequest request = ServletActionContext.getRequest();
		DownloadHelper support = new DownloadHelper(request, response);
		support.download(attachment.getContent(), attachment.getName());

		return NONE;
	}

}
