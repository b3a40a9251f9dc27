/*
 * Checks that the session-scoped UserSession cannot be fetched straight from a container with no
 * HTTP request bound, and that UserSessionUtil still returns one, the same object on repeated
 * calls.
 */
package jp.co.cyrera.backlog.container;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.UserSessionUtil;

import org.junit.Test;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;
import org.seasar.framework.exception.EmptyRuntimeException;

/** The session-scoped UserSession outside an HTTP request (container-test-session.dicon). */
public class UserSessionUtilTest {

	/**
	 * JUnit makes a new test instance for each method, so each test gets its own container.
	 */
	private final S2Container container = S2ContainerFactory.create("container-test-session.dicon");

	@Test(expected = EmptyRuntimeException.class)
	public void sessionComponentIsEmptyOutsideARequest() {
		container.getComponent(UserSession.class);
	}

	@Test
	public void fallsBackToTheThreadsSession() {
		UserSession session = UserSessionUtil.getUserSession(container);

		assertNotNull(session);
		// A second call returns the first session rather than a new one.
		assertSame(session, UserSessionUtil.getUserSession(container));
	}
}
