/*
 * Gives star actions shared ways to write straight to the servlet response. It can send JSON with
 * a UTF-8 content type, or a plain-text 403 or 404 body with its status.
 */
package jp.co.cyrera.backlog.webwork.star;

import com.opensymphony.webwork.ServletActionContext;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.webwork.BaseAction;

public abstract class StarAction extends BaseAction {

	private static final long serialVersionUID = 6238729701552150306L;

	protected void writeJsonResponse(String json) throws Exception {
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("application/json; charset=utf-8");
		PrintWriter writer = response.getWriter();
		writer.append(json);
		writer.flush();
	}

	protected void responseForbidden() throws Exception {
		HttpServletResponse response = ServletActionContext.getResponse();
		// The status is set before getWriter writes the body, so the text goes out with that
		// status.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.getWriter().append("403 Forbidden").flush();
	}

	protected void responseNotFound() throws Exception {
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.getWriter().append("404 Not Found").flush();
	}
}
