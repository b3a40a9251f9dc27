/*
 * Authenticates a request by the HTTP Basic Authorization header before the action runs. allow
 * decodes the user and password, checks them with LoginService for the current space, and puts the
 * user in the UserSession. On failure intercept answers 401 with a challenge and skips the action.
 * On either path it then invalidates the session when the request has no login cookie, so the
 * authentication does not leave a lasting login behind.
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

import org.apache.commons.codec.binary.Base64;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class BasicAuthInterceptor extends BaseInterceptor {

	public String intercept(ActionInvocation invocation) throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		String auth = request.getHeader("Authorization");

		String result = null;
		// A missing, malformed or rejected header gives 401 plus a WWW-Authenticate challenge, and
		// the action is never invoked.
		if (!allow(auth)) {
			response.setHeader("WWW-Authenticate", "BASIC realm=\"Backlog User Only\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			result = Action.NONE;
		} else {
			result = invocation.invoke();
		}

		// The cleanup runs after the action, for both outcomes; a request carrying a login cookie
		// keeps its session.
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

	protected boolean allow(String auth) {
		// The scheme is matched case-insensitively, and the credentials are the text after "BASIC
		// " (six characters).
		if (auth != null && auth.toUpperCase().startsWith("BASIC ")) {
			// The decoded bytes are turned into text with the platform default charset.
			String userpasswordEncoded = new String(Base64.decodeBase64(auth.substring("BASIC".length() + 1)
					.getBytes()));
			if (userpasswordEncoded.indexOf(':') == -1) {
				return false;
			}
			// Only the first ':' separates user and password, so a password may contain ':'.
			String[] userpassword = userpasswordEncoded.split(":", 2);
			if (userpassword.length != 2) {
				return false;
			}

			S2Container container = SingletonS2ContainerFactory.getContainer();
			BacklogContext backlogContext = (BacklogContext) container.getComponent(BacklogContext.class);
			// A missing context or space is treated as a configuration error and thrown, not
			// reported as a failed login.
			if (backlogContext == null) {
				throw new RuntimeException("BacklogContext is null.");
			}
			if (backlogContext.getSpace() == null) {
				throw new RuntimeException("space is null.");
			}

			LoginService loginService = (LoginService) container.getComponent(LoginService.class);
			User user = loginService.login(backlogContext.getSpace(), userpassword[0], userpassword[1]);
			if (user == null) {
				return false;
			}
			UserSession userSession = (UserSession) container.getComponent(UserSession.class);
			// Storing the user in the UserSession component is what makes the request count as
			// logged in for the action.
			userSession.setUser(user);
			return true;
		}
		return false;
	}

}
