/*
 * Supplies AbstractRestrictedUserInterceptor's hooks for the demo account: the restriction test,
 * the action-error key and the result name.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

/**
 * デモアカウントかチェックするinterceptorです。
 * @see AbstractRestrictedUserInterceptor
 */
public class DemoAuthInterceptor extends AbstractRestrictedUserInterceptor
{
	/**
	 * (non-Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor#isRestrictedUser(jp.co.cyrera.backlog.entity.Space, jp.co.cyrera.backlog.entity.User)
	 */
	@Override
	protected boolean isRestrictedUser(final Space space, final User user)
	{
		// Both the space key and the user id must equal "demo"; a user with id "demo" in any other
		// space is not restricted. A null key or id here would throw NullPointerException.
		if (space.getKey().equals("demo") && user.getUserId().equals("demo"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * (non-Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor#getActionErrorKey()
	 */
	@Override
	protected String getActionErrorKey()
	{
		return "err.demo";
	}

	/**
	 * (non-Javadoc)
	 * @see jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor#getReturnString()
	 */
	@Override
	protected String getReturnString()
	{
		return "error.demo";
	}
}
