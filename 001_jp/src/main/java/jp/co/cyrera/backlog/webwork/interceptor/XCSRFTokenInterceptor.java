/*
 * Validates a CSRF token sent in a request header before a WebWork action runs, and reuses the
 * parent interceptor's handlers for the valid and invalid outcomes.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.util.CSRFTokenHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XCSRFTokenInterceptor extends CSRFTokenInterceptor {

	private static final Log LOG = LogFactory.getLog(XCSRFTokenInterceptor.class);

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Intercepting invocation to check for valid CSRF token.");
		}

		HttpServletRequest request = ServletActionContext.getRequest();

		// The check and the chosen handler run while holding the lock of the request's session
		// object, so threads that share that object take turns.
		synchronized (request.getSession()) {
			if (CSRFTokenHelper.validHeaderToken(request)) {
				return handleValidToken(invocation);
			} else {
				return super.handleInvalidToken(invocation);
			}
		}
	}

}
