// Stand-in for Seasar2's SingletonS2ContainerFactory (not served by any registry): holds the
// application's root container, built from the dicon at the config path (default "app.dicon").
package org.seasar.framework.container.factory;

import javax.servlet.ServletContext;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.exception.EmptyRuntimeException;

public final class SingletonS2ContainerFactory {

	private static String configPath = "app.dicon";

	private static ServletContext servletContext;

	private static volatile S2Container container;

	private SingletonS2ContainerFactory() {
	}

	public static String getConfigPath() {
		return configPath;
	}

	public static void setConfigPath(String path) {
		configPath = path;
	}

	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}

	/** Builds the container from the config path and creates its singletons; no-op when one is set. */
	public static synchronized void init() {
		if (container != null) {
			return;
		}
		S2Container c = S2ContainerFactory.create(configPath);
		if (servletContext != null) {
			c.setServletContext(servletContext);
		}
		container = c;
		c.init();
	}

	public static synchronized void destroy() {
		if (container != null) {
			S2Container c = container;
			container = null;
			c.destroy();
		}
	}

	/** The root container; EmptyRuntimeException when init() has not run (nor setContainer). */
	public static S2Container getContainer() {
		S2Container c = container;
		if (c == null) {
			throw new EmptyRuntimeException("S2Container");
		}
		return c;
	}

	public static void setContainer(S2Container c) {
		container = c;
	}

	public static boolean hasContainer() {
		return container != null;
	}
}
