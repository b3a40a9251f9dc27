/*
 * Supplies AbstractRestrictedUserInterceptor's hooks for the guest account: the restriction test,
 * the action-error key "err.guest" and the result name "error.guest".
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

/**
 * ゲストアカウントかチェックするinterceptorです。
 * @see AbstractRestrictedUserInterceptor
 */
public class GuestAuthInterceptor extends AbstractRestrictedUserInterceptor
{
	/*
	 * (非 Javadoc)
	 * @see
	 * jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor#
	 * isRestrictedUser(jp.co.cyrera.backlog.entity.Space,
	 * jp.co.cyrera.backlog.entity.User)
	 */
	@Override
	protected boolean isRestrictedUser(final Space space, final User user)
	{
		// Only the user id matters: a user whose id is "guest" is restricted in every space,
		// unlike the demo check, which also needs the space key.
		if (user.getUserId().equals("guest"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor
	 * #getActionErrorKey()
	 */
	@Override
	protected String getActionErrorKey()
	{
		return "err.guest";
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * jp.co.cyrera.backlog.webwork.interceptor.AbstractRestrictedUserInterceptor
	 * #getReturnString()
	 */
	@Override
	protected String getReturnString()
	{
		return "error.guest";
	}
}
