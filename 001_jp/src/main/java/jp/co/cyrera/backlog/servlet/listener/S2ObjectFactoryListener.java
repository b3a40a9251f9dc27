package jp.co.cyrera.backlog.servlet.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.webwork.S2ObjectFactory;

import com.opensymphony.xwork.ObjectFactory;

/**
 * Web app start: builds the S2Container (app.dicon) and makes XWork build actions through it. It
 * runs before the servlets start, so S2ContainerServlet finds the container already built.
 */
public class S2ObjectFactoryListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		SingletonS2ContainerFactory.setServletContext(sce.getServletContext());
		SingletonS2ContainerFactory.init();
		ObjectFactory.setObjectFactory(new S2ObjectFactory(SingletonS2ContainerFactory.getContainer()) {
		});
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}
