/*
 * Runs doFilterInternal once per request for each concrete filter class, marking the request with
 * an attribute named after that class. Any nested call made while the attribute is set, and any
 * non-HTTP request, goes straight down the chain.
 */
package jp.co.cyrera.backlog.servlet.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 1 つのリクエストで 1 度だけ doFilterInternal を通すフィルタ。
 * 2 度目以降（フォワード、インクルード、ラップしたリクエストでの再呼び出し）はそのまま次へ渡す。
 */
public abstract class OncePerRequestFilter implements Filter {

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// The attribute is named after the concrete class, so two different subclasses each run
		// once on the same request.
		String attributeName = getClass().getName() + ".FILTERED";
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)
				|| request.getAttribute(attributeName) != null) {
			// Non-HTTP requests skip doFilterInternal entirely.
			filterChain.doFilter(request, response);
			return;
		}
		request.setAttribute(attributeName, Boolean.TRUE);
		try {
			doFilterInternal((HttpServletRequest) request, (HttpServletResponse) response, filterChain);
		} finally {
			// Removed in finally, so the mark lasts only while doFilterInternal runs and is
			// cleared even when it throws.
			request.removeAttribute(attributeName);
		}
	}

	protected abstract void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException;
}
