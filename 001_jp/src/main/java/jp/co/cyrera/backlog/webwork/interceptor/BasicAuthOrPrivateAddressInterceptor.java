/*
 * Lets a request authenticate with a "key" parameter in place of HTTP Basic credentials. With no
 * key, or a blank one, it falls back to the parent's Basic check. With a key it logs in through
 * LoginService.loginByPrivateKey for the current space, stores the user in the UserSession, and
 * runs the action. A key that finds no user gets 404 rather than 401. Afterwards it invalidates
 * the session when no login cookie is present, as the parent does.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.LoginService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.CookieHelper;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class BasicAuthOrPrivateAddressInterceptor extends BasicAuthInterceptor {

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		String key = request.getParameter("key");
		// A blank key is treated as absent, so the request goes through the Basic Authorization
		// path.
		if (StringUtils.isBlank(key)) {
			return super.intercept(invocation);
		}

		String result = null;
		if (!allowByPrivateKey(key)) {
			// 404にする
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			result = Action.NONE;
		} else {
			result = invocation.invoke();
		}

		// The same cleanup as the parent's, needed here because this path does not call
		// super.intercept.
		HttpSession session = request.getSession();
		if (session != null) {
			if (CookieHelper.getLoginCookie(request) == null) {
				if (log.isDebugEnabled()) {
					log.debug("Invalidate session. [" + session.getId() + "]");
				}
				session.invalidate();
			}
		}

		return result;
	}

	protected boolean allowByPrivateKey(String key) {
		S2Container container = SingletonS2ContainerFactory.getContainer();
		BacklogContext backlogContext = (BacklogContext) container.getComponent(BacklogContext.class);
		// A missing context or space is thrown as an error, not treated as a failed key.
		if (backlogContext == null) {
			throw new RuntimeException("BacklogContext is null.");
		}
		if (backlogContext.getSpace() == null) {
			throw new RuntimeException("space is null.");
		}

		LoginService loginService = (LoginService) container.getComponent(LoginService.class);
		User user = loginService.loginByPrivateKey(backlogContext.getSpace(), key);
		if (user == null) {
			return false;
		}
		UserSession userSession = (UserSession) container.getComponent(UserSession.class);
		userSession.setUser(user);
		return true;
	}

}
