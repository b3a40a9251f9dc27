/*
 * Runs the action only when CSRFTokenHelper accepts the request, choosing between
 * TokenInterceptor's valid and invalid handlers while holding the session object's lock.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.TokenInterceptor;
import com.opensymphony.xwork.ActionInvocation;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.util.CSRFTokenHelper;

/**
 * フォームで送られた CSRF トークンを CSRFTokenHelper（セッション／redis）で照合する。
 * 不正なトークンは TokenInterceptor の handleInvalidToken（"invalid.token"）で扱う。
 */
public class CSRFTokenInterceptor extends TokenInterceptor {

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();

		// 同じセッションのリクエストは 1 つずつ照合する
		synchronized (request.getSession()) {
			if (CSRFTokenHelper.validToken(request)) {
				// handleValidToken continues the invocation, so the action itself also runs inside
				// the lock.
				return handleValidToken(invocation);
			} else {
				return handleInvalidToken(invocation);
			}
		}
	}
}
