// Stand-in for Seasar2's S2ContainerFilter (not served by any registry): binds each HTTP request
// (and response) to the serving thread for the container's request and session scopes,
// getRequest()/getResponse() and getComponent(HttpServletRequest.class).
package org.seasar.framework.container.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.seasar.framework.container.impl.S2ContainerImpl;

public class S2ContainerFilter implements Filter {

	public void init(FilterConfig config) {
		// nothing to configure
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest previousRequest = S2ContainerImpl.currentRequest();
		HttpServletResponse previousResponse = S2ContainerImpl.currentResponse();
		S2ContainerImpl.bindRequest((HttpServletRequest) request, (HttpServletResponse) response);
		try {
			chain.doFilter(request, response);
		} finally {
			// a forward or include runs the filter again inside the outer request
			S2ContainerImpl.bindRequest(previousRequest, previousResponse);
		}
	}

	public void destroy() {
		// nothing to release
	}
}
