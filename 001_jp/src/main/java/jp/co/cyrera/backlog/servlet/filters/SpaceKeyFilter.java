/*
 * Reads the Host header, and when it ends with "." plus the container's backlogDomain, takes the
 * part before the first dot as the space key. The key is stored as a request attribute. When
 * SpaceService knows that key, the filter also initializes the request's BacklogContext with the
 * space and the session user's locale. The request always continues down the chain, whether or not
 * a key or space was found.
 */
package jp.co.cyrera.backlog.servlet.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.LocaleUtil;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * リクエストのスペースを決めるFilter: ホスト "&lt;spaceKey&gt;.&lt;backlogDomain&gt;" の先頭ラベルを
 * リクエスト属性 "spaceKey" に設定し、そのスペースがあればリクエストの BacklogContext を初期化する(スペースとセッションのユーザのロケールも)。
 * S2ContainerFilter の後に置く。
 */
public class SpaceKeyFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		S2Container container = SingletonS2ContainerFactory.getContainer();
		String host = ((HttpServletRequest) request).getHeader("Host");
		// With backlogDomain "example.com", the host "abc.example.com" matches and "example.com"
		// alone does not.
		if (host != null && host.endsWith("." + container.getComponent("backlogDomain"))) {
			// Takes the first label only, so "a.b.example.com" gives the key "a".
			String key = host.substring(0, host.indexOf('.'));
			request.setAttribute("spaceKey", key);
			Space space = ((SpaceService) container.getComponent(SpaceService.class)).getSpaceByKey(key);
			// An unknown key still leaves the spaceKey attribute set, but the context is left
			// untouched.
			if (space != null) {
				BacklogContext context = (BacklogContext) container.getComponent(BacklogContext.class);
				context.initialize(space);
				// the locale of the space and of the session's user, for code that reads it before an action asks for a text
				context.setLocaleContext(LocaleUtil.createLocaleContext(space, ((UserSession) container.getComponent(UserSession.class)).getUser()));
			}
		}
		// Runs in every case, so requests without a matching host still reach the rest of the
		// chain.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
