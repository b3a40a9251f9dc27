/*
 * Single-file delete for Ajax calls: each outcome is written to the HTTP response and the action
 * returns NONE. A locked file answers 500 with the exception message, a refused user 403, and
 * success AjaxHelper's no-content response.
 */
package jp.co.cyrera.backlog.webwork.file;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class DeleteSharedFileAsync extends BaseDeleteSharedFile
{
	private static final long serialVersionUID = -2747756985630231286L;

	@Override
	protected String returnError(Exception e)
	{
		HttpServletResponse response = ServletActionContext.getResponse();
		try
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (Exception oe)
		{
			log.error(oe.getMessage());
		}
		return NONE;
	}

	@Override
	protected String doDelete(Project project)
	{
		try
		{
			return super.doDelete(project);
		} finally
		{
			// The finally runs on every exit, so flash messages set by the base doDelete are not
			// left pending after the async response.
			clearFlashMessages();
		}
	}

	// reading the flash messages consumes them
	private void clearFlashMessages() {
		getFlashErrorMessage();
		getFlashMessage();
	}

	@Override
	protected String returnNotFound()
	{
		try
		{
			AjaxHelper.responseNotFound();
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnNotJoined()
	{
		try
		{
			// Users who may edit the project but not its shared files get a bare 403.
			ServletActionContext.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}
		return NONE;
	}

	@Override
	protected String returnSuccess()
	{
		try
		{
			AjaxHelper.responseNoContent();
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}

		return NONE;
	}
}
