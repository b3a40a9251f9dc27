/*
 * Servlet filter that rejects requests whose URI contains the character with code 33 by answering
 * 404. Any other request goes on down the filter chain. init and destroy do nothing, so the filter
 * keeps no state.
 */
package filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlFilter implements Filter {
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// URLのパスに不正な文字があった時
		HttpServletRequest req = (HttpServletRequest)request;

		// On a rejected URI only sendError is called and the chain is skipped, so no later filter
		// or servlet sees the request.
		if (validate(req.getRequestURI()) == false){
			((HttpServletResponse) response).sendError(404);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * 不正な文字が含まれているか否かをチェック
	 * @return true 不正な文字を含まない false 不正な文字を含む
	 */
	private final boolean validate(String uri) {
		// indexOf with an int searches for that character code and returns -1 when it is absent,
		// so true means the URI passed.
		return uri.indexOf(33) == -1;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

}
