/*
 * Records where to return after login when a request fails authentication because it is not logged
 * in or its session timed out. Both hooks check the request URI against two fixed prefix lists,
 * and only matching pages rebuild their full URL with its parameters and put it in the
 * ActionContext under "url". A timeout also adds a login error message to the action. An
 * unauthorized request yields the result name "error.login".
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.ActionContext;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;

public class AuthInterceptor extends AbstractAuthInterceptor {

	/**
	 * Section prefixes, joined to the context path; the URI must extend beyond the prefix, so the
	 * bare section root is not stored.
	 */
	private static final String[] RESTORE_URIBASE_LIST = {
		"/view/",
		"/projects/",
		"/wiki/",
		"/find/",
		"/add/",
		"/subversion/",
		"/rev/",
		"/file/",
		"/gantt/",
		"/user/",
		"/paypal/",
		"/git/",
		"/settings/",
		"/MultipleIssue",
		"/OAuth2AccessRequest",
		"/alias/",
		"/help/",
	};
	/**
	 * Matched by prefix only, with no length rule, so any URI starting with one of these also
	 * matches.
	 */
	private static final String[] RESTORE_URI_LIST = {
		"/users",
		"/EditProfile.action",
	};

	@Override
	protected String responseUnauthorized() {
		return "error.login";
	}

	@Override
	protected void prepareForSessionTimeout(BaseAction action, HttpServletRequest request) {
		if (isRestoreUri(request)) {
			// The timeout message is added only for restorable URIs; other pages get no message
			// here.
			action.addActionError(action.getText("err.timeout.login"));
			storeRestoreURL(request);
		}
	}

	@Override
	protected void prepareForNotLoggedin(BaseAction action, HttpServletRequest request) {
		if (isRestoreUri(request)) {
			storeRestoreURL(request);
		}
	}

	private void storeRestoreURL(HttpServletRequest request) {
		String restoreUrl = getRequestUrl(request).toString();
		ActionContext context = ActionContext.getContext();
		context.put("url", restoreUrl);
	}

	private StringBuffer getRequestUrl(HttpServletRequest request) {
		StringBuffer buffer = request.getRequestURL();

		// The query string is rebuilt from the parameter map instead of being read raw, so
		// parameters the container parses from a form body are carried along too.
		if (request.getParameterMap().size() > 0) {
			buffer.append('?');
			buffer.append(getQueryString(request));
		}

		return buffer;
	}

	private StringBuffer getQueryString(HttpServletRequest request) {
		StringBuffer buffer = new StringBuffer();
		boolean first = true;

		for (Enumeration<?> paramNames = request.getParameterNames(); paramNames.hasMoreElements(); ) {
			String paramName = (String) paramNames.nextElement();
			String[] values = request.getParameterValues(paramName);

			// A name with several values repeats once per value, e.g. a=1 and a=2 give "a=1&a=2".
			for (int i = 0; i < values.length; i++) {
				String value = values[i];

				if (!first) {
					buffer.append('&');
				}

				buffer.append(paramName);
				buffer.append('=');
				// Only values are URL-encoded as UTF-8; parameter names are appended as they are.
				buffer.append(EncodeUtil.encodeUrl(value, "UTF-8"));
				first = false;
			}
		}

		return buffer;
	}

	boolean isRestoreUri(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri == null)
			return false;

		String contextPath = request.getContextPath();
		for (String baseUri : RESTORE_URIBASE_LIST) {
			String prefix = contextPath + baseUri;
			// With context path "/app", "/app/view/" is not stored because it equals the prefix,
			// while "/app/view/12" is stored.
			if (uri.startsWith(prefix) && uri.length() > prefix.length())
				return true;
		}

		for (String simpleUri : RESTORE_URI_LIST) {
			String prefix = contextPath + simpleUri;
			if (uri.startsWith(prefix))
				return true;
		}
		return false;
	}
}
