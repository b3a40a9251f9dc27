/*
 * Shows a wiki page attachment inline through the shared AbstractViewAttachment flow, supplying
 * the lookup, permission check and output for page attachments. The parent class decides when each
 * hook runs. Here the attachment is loaded by id, checked for read access, then written whole with
 * its content type, length and caching headers.
 */
package jp.co.cyrera.backlog.webwork.wikiattachment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageAttachment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageAttachmentService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.webwork.attachment.AbstractViewAttachment;

public class ViewAttachment extends AbstractViewAttachment<PageAttachment> {
	private static final long serialVersionUID = -1558146603657702727L;

	private PageAttachmentService attachmentService;
	private PageService pageService;

	public void setPageAttachmentService(PageAttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	@Override
	protected PageAttachment resolveAttachment(Integer attachmentId) {
		return attachmentService.getAttachment(attachmentId);
	}

	@Override
	protected PageAttachment resolveTemporary(String uploadSessionToken, String tempFileId) {
		// Always returns null, so no temporary upload is resolved for page attachments.
		return null;
	}

	@Override
	protected String authCheck(PageAttachment pageAttachment) {
		User loginUser = getLoginUser();
		// A denied user is logged and told not-joined only when the page exists and they may edit
		// its project; otherwise they get not-found.
		if (!authorizationService.canReadPageAttachment(loginUser, pageAttachment)) {
			log.info("権限のないユーザがWiki添付ファイルをダウンロードしようとしました [pageAttachmentId=" + attachmentId
					+ ", user.id=" + getLoginUserId() + "]");
			Page page = pageService.getPage(pageAttachment.getPageId());
			if (page != null && authorizationService.canEditProject(loginUser, page.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}
		return "success";
	}

	@Override
	protected String doOutput(PageAttachment pageAttachment,
			HttpServletRequest req,
			HttpServletResponse res)
			throws Exception {
		res.setContentType(pageAttachment.getContentType());
		res.setContentLength(pageAttachment.getSize());
		res.addDateHeader("Last-Modified", pageAttachment.getUpdated().getTime());
		// The file name is encoded for the request's character set and sent with an inline
		// disposition, so the browser shows the file rather than saving it.
		res.addHeader("Content-disposition", "inline; filename=\""
				+ encodeFilename(pageAttachment.getName(), getCharset(req)) + "\"");
		// max age 1year
		res.setHeader("Cache-Control", "max-age=31536000");
		res.getOutputStream().write(pageAttachment.getContent());
		return NONE;
	}

}
