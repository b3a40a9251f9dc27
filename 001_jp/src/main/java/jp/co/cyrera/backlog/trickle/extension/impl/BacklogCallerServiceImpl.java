/*
 * Reports the current caller as the id of the logged-in user, found through the S2Container passed
 * to setUserSession. The container must be set before getCaller runs. With no user session,
 * getCaller throws BacklogRuntimeException instead of returning null, and it logs the id when
 * debug logging is on.
 */
package jp.co.cyrera.backlog.trickle.extension.impl;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.UserSessionUtil;
import jp.co.cyrera.trickle.extension.CallerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;

/**
 * ログイン中のユーザベースの {@link CallerService} 実装.
 */
public class BacklogCallerServiceImpl implements CallerService {

	private static final Log LOG = LogFactory.getLog(BacklogCallerServiceImpl.class);

	private S2Container container;

	public void setUserSession(S2Container container) {
		this.container = container;
	}

	@Override
	public String getCaller() {

		UserSession userSession = UserSessionUtil.getUserSession(container);
		if (userSession == null) {
			throw new BacklogRuntimeException("user session is not found.");
		}
		String ret = userSession.getUser().getId().toString();

		if (LOG.isDebugEnabled()) {
			LOG.debug("caller = " + ret);
		}

		return ret;
	}

}
