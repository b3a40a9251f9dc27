/*
 * Loads the application's container configuration once for the class, then walks every component
 * definition of the root container and of each included child, building each one and collecting
 * the failures so that a single run reports every broken component at once. Before the walk, a
 * fake HTTP request is bound to the container so that request- and session-scoped components can
 * be built, and the binding is undone when the class ends. A second test checks that XWork, once
 * the servlet listener has set it up, builds actions through the same container.
 */
package jp.co.cyrera.backlog.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.servlet.listener.S2ObjectFactoryListener;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.login.Login;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seasar.framework.container.ComponentDef;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.framework.container.impl.S2ContainerImpl;

import com.opensymphony.xwork.ObjectFactory;

/**
 * The shipped app.dicon (with env.properties of the classpath) builds every component it declares,
 * on the MariaDB of .ci/servers with the schema of .ci/create-database.
 */
public class AppDiconTest {

	/**
	 * Shared by both tests; init sets it before any test runs, and the singleton factory destroys
	 * it afterwards.
	 */
	private static S2Container container;

	@BeforeClass
	public static void init() {
		SingletonS2ContainerFactory.setConfigPath("app.dicon");
		SingletonS2ContainerFactory.init();
		container = SingletonS2ContainerFactory.getContainer();
	}

	@AfterClass
	public static void destroy() {
		// Clears the fake request bound in buildsEveryComponent so that it does not outlive this
		// class.
		S2ContainerImpl.bindRequest(null, null);
		SingletonS2ContainerFactory.destroy();
	}

	@Test
	public void buildsEveryComponent() {
		// request and session components need an HTTP request: a bare one with a session
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The session proxy keeps its attributes in the map; every other method answers null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getAttribute") ? attributes.get(a[0])
						: m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
		// Request attributes go into the same map under a "request." prefix, so a request
		// attribute and a session attribute with the same name do not overwrite each other.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session
						: m.getName().equals("getAttribute") ? attributes.get("request." + a[0])
						: m.getName().equals("setAttribute") ? attributes.put("request." + a[0], a[1]) : null);
		S2ContainerImpl.bindRequest(request, null);
		List<String> failures = new ArrayList<String>();
		// The empty list starts the record of containers already visited.
		int count = build(container, failures, new ArrayList<S2Container>());
		// The message joins all failures, one per line, so a failing run lists every component
		// that could not be built.
		assertEquals(String.join("\n", failures), 0, failures.size());
		// A lower bound showing that the walk reached the included containers and not just the
		// root.
		assertTrue("components built: " + count, count > 450);
		// one session per HTTP session; services found by their interface
		assertNotNull(container.getComponent(UserSession.class));
		// The same instance comes back twice because the session component is kept in the session
		// map set up above.
		assertTrue(container.getComponent(UserSession.class) == container.getComponent(UserSession.class));
		assertNotNull(((UserService) container.getComponent(UserService.class)).getClass());
	}

	@Test
	public void xworkBuildsActionsThroughTheContainer() throws Exception {
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> null);
		// The servlet context proxy answers null to every call.
		new S2ObjectFactoryListener().contextInitialized(new ServletContextEvent(context));
		Login login = (Login) ObjectFactory.getObjectFactory().buildBean(Login.class);
		// injected CyreraAccountSupport, with its URL from env.properties
		assertEquals("http://localhost:8081/account/launchbox", login.getLaunchboxUrl());
		// Each buildBean call gives a new Login.
		assertNotSame(login, ObjectFactory.getObjectFactory().buildBean(Login.class));
	}

	private static int build(S2Container c, List<String> failures, List<S2Container> done) {
		// A container reached through several includes is built only on its first visit, so its
		// components are counted once and a cycle cannot recurse forever.
		if (done.contains(c)) {
			return 0;
		}
		done.add(c);
		int count = 0;
		for (int i = 0; i < c.getComponentDefSize(); i++) {
			ComponentDef def = c.getComponentDef(i);
			try {
				// A definition counts only when getComponent returns non-null. A null result, or
				// any thrown error (assertion failures included, since Throwable is caught),
				// becomes one failure line.
				assertNotNull(def.toString(), def.getComponent());
				count++;
			} catch (Throwable t) {
				failures.add(def + ": " + t);
			}
		}
		for (int i = 0; i < c.getChildSize(); i++) {
			count += build(c.getChild(i), failures, done);
		}
		return count;
	}
}
