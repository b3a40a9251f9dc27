/*
 * Looks up the user session component from a Seasar container and falls back to a per-thread
 * session when the container throws EmptyRuntimeException.
 */
package jp.co.cyrera.backlog.util;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.support.impl.UserSessionImpl;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.exception.EmptyRuntimeException;

public class UserSessionUtil {
	// Fallback user session per thread when the container has none
	private static ThreadLocal<UserSession> threadlocal = 
		new ThreadLocal<UserSession>() {
			protected UserSession initialValue() {
			return new UserSessionImpl();
		};
	};
	
	private static final UserSession getUserSessionFromThreadLocal() {
		return threadlocal.get();
	}
	
	public static UserSession getUserSession(S2Container container) {
		try {
			return (UserSession) container.getComponent(UserSession.class);
		} catch (EmptyRuntimeException ere) {
			return getUserSessionFromThreadLocal();
		}
	}
	
	/**
	 * Always writes to the thread-local session, never the container's, so the user set here is
	 * returned by getUserSession only when that fallback is taken.
	 */
	public static void setUserSession(User user) {
		UserSession userSession = getUserSessionFromThreadLocal();
		userSession.setUser(user);
	}

}
