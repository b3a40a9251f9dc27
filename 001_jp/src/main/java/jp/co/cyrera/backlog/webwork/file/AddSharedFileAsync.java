/*
 * Upload action for Ajax calls: each outcome is written straight to the HTTP response and the
 * action returns NONE, so no view is rendered. Success sends JSON with the stored name, a missing
 * project uses AjaxHelper's not-found response, and an empty upload answers 403 with a message.
 */
package jp.co.cyrera.backlog.webwork.file;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dto.webdav.CreateSharedFileDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONObject;

public class AddSharedFileAsync extends BaseAddSharedFile
{
	private static final long serialVersionUID = -4820240322679505285L;

	@Override
	protected String doAdd(Project project, CreateSharedFileDto dto)
	{
		try
		{
			// A BacklogRuntimeException from the upload becomes a bad-request response with the
			// text of its message key.
			return super.doAdd(project, dto);
		} catch (BacklogRuntimeException e)
		{
			return returnError(getText(e.getMessageKey()));
		}
	}

	private String returnError(String message)
	{
		try
		{
			AjaxHelper.responseBadRequest(message);
		} catch (IOException e)
		{
			log.error(e.getMessage());
		}

		return NONE;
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
		// A user who may not create files answers 403.
		HttpServletResponse response = ServletActionContext.getResponse();
		try
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}

		return NONE;
	}

	@Override
	protected String returnSuccess(CreateSharedFileDto dto)
	{
		// JSONObject.quote escapes the name, so a"b.txt gives {"name":"a\"b.txt"}.
		String json = "{\"name\":" + JSONObject.quote(dto.getName()) + "}";
		try
		{
			AjaxHelper.responseJson(json);
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}

		return NONE;
	}

	@Override
	protected String returnZero() {
		HttpServletResponse response = ServletActionContext.getResponse();
		try
		{
			// An empty or missing upload answers 403 with the localized reason.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, getText("err.contentLength.zero"));
		} catch (Exception e)
		{
			log.error(e.getMessage());
		}

		return NONE;
	}

}
