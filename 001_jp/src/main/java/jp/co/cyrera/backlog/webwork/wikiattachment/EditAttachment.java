/*
 * Synchronous attachment-editing action that maps each outcome of the shared add and delete
 * workflow to a named view result. displayAddInput prepares the upload form after checking create
 * permission, the page and the wiki attachment licence.
 */
package jp.co.cyrera.backlog.webwork.wikiattachment;

import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;

public class EditAttachment extends BaseEditAttachment implements
		AttachmentConstants {
	private static final long serialVersionUID = -7833489328313921956L;

	public String displayAddInput() {
		// Unlike add, this method always answers a denied user with not-found.
		if (!authorizationService.canCreatePageAttachment(getLoginUser(), getCurrentProjectId(), pageId)) {
			log.info("権限のないユーザがWiki添付ファイルを追加しようとしました [pageId="
					+ pageId + ", user.id=" + getLoginUser().getId() + "]");
			return "error.notfound";
		}

		page = pageService.getPage(pageId);
		if (page == null) {
			return "error.notfound";
		}
		setCurrentProjectId(page.getProjectId());

		if (!getCurrentSpace().getLicence().isWikiAttachment()) {
			return "no.licence";
		}

		return "success";
	}

	/**
	 * Converts a byte count to mebibytes as a float; for example, 1048576 gives 1.0 and 524288
	 * gives 0.5.
	 */
	public final float byte2MegaByte(int b) {
		if (b == 0) {
			return 0.0f;
		}

		return (float) b / (1024.0f * 1024.0f);
	}

	@Override
	protected String returnAddSuccess() {
		return "success";
	}

	@Override
	protected String returnDeleteSuccess() {
		return "success";
	}

	@Override
	protected String returnError() {
		return "error";
	}

	@Override
	protected String returnInput() {
		return "input";
	}

	@Override
	protected String returnNoLicence() {
		return "no.licence";
	}

	@Override
	protected String returnNotFound() {
		return "error.notfound";
	}

	@Override
	protected String returnNotJoined() {
		return "error.notjoined";
	}

}
