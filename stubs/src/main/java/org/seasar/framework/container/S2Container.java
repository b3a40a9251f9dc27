// Stand-in for Seasar2's S2Container (not served by any registry): the DI container built from a dicon
// file and the dicon files it includes. getComponent takes a class or a component name
// ("name" or "namespace.name").
package org.seasar.framework.container;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface S2Container {

	Object getComponent(Object componentKey);

	boolean hasComponentDef(Object componentKey);

	ComponentDef getComponentDef(Object componentKey);

	int getComponentDefSize();

	ComponentDef getComponentDef(int index);

	int getChildSize();

	S2Container getChild(int index);

	S2Container getRoot();

	String getPath();

	/** The HTTP request the current thread serves (bound by S2ContainerFilter), or null. */
	HttpServletRequest getRequest();

	HttpServletResponse getResponse();

	ServletContext getServletContext();

	void setServletContext(ServletContext servletContext);

	/** Creates the singleton components and runs their initMethods. */
	void init();

	/** Runs the destroyMethods of the singletons created, in reverse order. */
	void destroy();
}
