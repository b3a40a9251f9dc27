/*
 * Tells actions that implement PjaxAware whether the current request is a PJAX request, by reading
 * the X-PJAX header before the rest of the chain runs; other actions pass through untouched.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.webwork.PjaxAware;

public class CheckPjaxHeaderInterceptor extends BaseInterceptor
{
	private static Class<PjaxAware> TARGET = PjaxAware.class;

	/**
	 * (non-Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#intercept(com.opensymphony.xwork.ActionInvocation)
	 */
	@Override
	public String intercept(final ActionInvocation invocation)
		throws Exception
	{
		Action action = invocation.getAction();

		if (TARGET.isInstance(action))
		{
			final PjaxAware pjaxAware = TARGET.cast(action);
			final HttpServletRequest request = ServletActionContext.getRequest();
			final String header = request.getHeader("X-PJAX");
			// Only the value "true", in any letter case, counts; an absent header or a value such
			// as "1" yields false.
			final boolean isPjax = header != null && "true".equalsIgnoreCase(header);

			pjaxAware.setPjax(isPjax);
		}

		return invocation.invoke();

	}
}
