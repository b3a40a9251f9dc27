/*
 * Wraps each request so that isSecure also returns true when the request came through a proxy that
 * sent X-Forwarded-Proto "https". The wrapped request is passed on in place of the original one.
 */
package jp.co.cyrera.backlog.servlet.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SecureFilter extends OncePerRequestFilter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {

		doFilter(new SecureWrapperRequest(request), response, filterChain);

	}

	@Override
	public void destroy() {
	}

	public class SecureWrapperRequest extends HttpServletRequestWrapper {

		public SecureWrapperRequest(HttpServletRequest request) {
			super(request);
		}

        @Override
        public boolean isSecure() {
            // The container's own secure flag wins. The forwarded header is read only when that
            // flag is false. A missing header gives null, which counts as not secure, and "HTTPS"
            // in any case counts as secure.
            if (super.isSecure()) {
                return true;
            }
            String forwardedProto = getHeader("X-Forwarded-Proto");
            return "https".equalsIgnoreCase(forwardedProto);
        }

	}

}
