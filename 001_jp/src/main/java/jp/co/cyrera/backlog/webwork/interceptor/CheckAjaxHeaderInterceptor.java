/*
 * Lets the action run only when AjaxHelper judges the request to be Ajax. Any other request gets
 * HTTP 403 and the chain stops.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

/**
 * AjaxヘッダーをチェックするInterceptorです。
 */
public class CheckAjaxHeaderInterceptor extends BaseInterceptor
{
	/**
	 * (non-Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#intercept(com.opensymphony.xwork.ActionInvocation)
	 */
	public String intercept(final ActionInvocation invocation)
		throws Exception
	{
		final HttpServletRequest request = ServletActionContext.getRequest();

		if (AjaxHelper.isAjaxRequest(request) == false)
		{
			final HttpServletResponse response = ServletActionContext.getResponse();
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			// The result "none" selects no view, because the 403 has already been sent and the
			// action is never invoked.
			return "none";
		}

		return invocation.invoke();
	}
}
