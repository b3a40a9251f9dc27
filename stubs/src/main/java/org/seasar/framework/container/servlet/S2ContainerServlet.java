// Stand-in for Seasar2's S2ContainerServlet (not served by any registry): a load-on-startup servlet
// that builds the application's container (init-param "configPath", default app.dicon) through
// SingletonS2ContainerFactory and destroys it when the web app stops.
package org.seasar.framework.container.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class S2ContainerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		String configPath = getInitParameter("configPath");
		if (configPath != null && configPath.trim().length() > 0) {
			SingletonS2ContainerFactory.setConfigPath(configPath.trim());
		}
		SingletonS2ContainerFactory.setServletContext(getServletContext());
		SingletonS2ContainerFactory.init();
	}

	@Override
	public void destroy() {
		SingletonS2ContainerFactory.destroy();
	}

	public static S2Container getContainer() {
		return SingletonS2ContainerFactory.getContainer();
	}
}
