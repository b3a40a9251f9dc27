/*
 * Wraps each action call, logging its start, end and elapsed time at debug level. Any exception is
 * logged and then rethrown. Class names listed through setWarn are logged at warn level without a
 * stack trace; all others are logged at error level with one.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionInvocation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * ロギングを行うInterceptorです。
 *
 */
public class LoggingInterceptor extends BaseInterceptor
{
	/**
	 * Fully qualified exception class names, matched exactly, so a subclass of a listed class is
	 * still logged as an error.
	 */
	Set<String> warnClassNames = new HashSet<String>();

	public void setWarn(String s)
	{
		if (StringUtils.isNotBlank(s))
		{
			if (s.indexOf(',') > -1)
			{
				// Example: "a.B,c.D" adds "a.B" and "c.D".
				String[] classNames = s.split(",");
				for (String className : classNames)
				{
					warnClassNames.add(className);
				}
			}
			else
			{
				warnClassNames.add(s);
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * @see com.opensymphony.xwork.interceptor.Interceptor#intercept(com.opensymphony.xwork.ActionInvocation)
	 */
	public String intercept(final ActionInvocation invocation)
		throws Exception
	{
		String result;

		try
		{
			// Both stay 0 unless debug logging is on, so the elapsed time is only computed when it
			// is printed.
			long start = 0;
			long end = 0;

			if (log.isDebugEnabled())
			{
				log.debug("アクション" + getActionName(invocation) + "を呼び出します。");
				start = System.currentTimeMillis();
			}

			result = invocation.invoke();

			if (log.isDebugEnabled())
			{
				end = System.currentTimeMillis();
				log.debug("アクション" + getActionName(invocation) + "が完了しました。(処理時間:" + (end - start) + "ms)");
			}
		}
		catch (final Exception ex)
		{
			if (warnClassNames.contains(ex.getClass().getName()))
			{
				log.warn(ex.getMessage());
			}
			else
			{
				log.error(ex.getMessage(), ex);
			}

			// The same exception is rethrown, so outer interceptors such as an error handler still
			// see it.
			throw ex;
		}

		return result;
	}

	private final String getActionName(final ActionInvocation invocation)
	{
		return invocation.getProxy().getActionName();
	}
}
