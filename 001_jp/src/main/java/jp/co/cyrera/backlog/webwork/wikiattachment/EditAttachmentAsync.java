/*
 * Asynchronous variant of the attachment workflow that answers each outcome with an HTTP status or
 * a small JSON body instead of a view. Each return method writes the response itself and returns
 * NONE; failures while writing are only logged. listAttachments is separate: it checks wiki read
 * permission on the page and returns SUCCESS.
 */
package jp.co.cyrera.backlog.webwork.wikiattachment;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class EditAttachmentAsync extends BaseEditAttachment {
	private static final long serialVersionUID = 2339888057392469720L;

	public String listAttachments() {
		page = pageService.getPage(getPageId());
		if (page == null) {
			return returnNotFound();
		}
		if (!authorizationService.canReadWiki(getLoginUser(), page.getProjectId())) {
			if (authorizationService.canEditProject(getLoginUser(), page.getProjectId())) {
				return returnNotJoined();
			}
			return returnNotFound();
		}
		return SUCCESS;
	}

	@Override
	protected String doAdd() {
		try {
			return super.doAdd();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return returnError();
		}
	}

	// ----- success -----

	@Override
	protected String returnAddSuccess() {
		// Replies with a JSON object holding the attachment's id as read after the insert, for
		// example {"attachmentId":42}.
		String json = "{\"attachmentId\":" + getAttachment().getId() + "}";
		try {
			AjaxHelper.responseJson(json);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnDeleteSuccess() {
		try {
			AjaxHelper.responseNoContent();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	// ----- error -----

	@Override
	protected String returnNotFound() {
		try {
			AjaxHelper.responseNotFound();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnNotJoined() {
		// A non-member gets a 403; an oversize upload gets a 400 via returnInput.
		try {
			AjaxHelper.responseForbidden();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnInput() {
		HttpServletResponse response = ServletActionContext.getResponse();
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnNoLicence() {
		// A space without the wiki attachment licence gets the same forbidden reply as a
		// non-member.
		try {
			AjaxHelper.responseForbidden();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnError() {
		HttpServletResponse response = ServletActionContext.getResponse();
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnError(String message) {
		try {
			// This is the path for the storage-limit message, so the client receives that text in
			// the bad-request reply.
			AjaxHelper.responseBadRequest(message);
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		return NONE;
	}

}
