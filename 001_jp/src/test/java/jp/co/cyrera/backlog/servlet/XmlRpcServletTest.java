/*
 * Calls XmlRpcServlet.doPost directly with hand-made request, response and session proxies, using
 * the container built from app.dicon and rows written straight into the local MariaDB. init
 * inserts a space, user, project and membership, then starts the container and the servlet. Each
 * call binds its request to the container and initializes BacklogContext with the space before
 * posting an XML-RPC methodCall with Basic credentials. destroy unbinds the request, destroys the
 * container and deletes the rows.
 */
package jp.co.cyrera.backlog.servlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dao.SpaceDao;
import jp.co.cyrera.backlog.util.DigestUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.framework.container.impl.S2ContainerImpl;

/**
 * XML-RPC calls through XmlRpcServlet.doPost, the container of the shipped app.dicon and a space, user and
 * project inserted on the MariaDB of .ci/servers.
 */
public class XmlRpcServletTest {

	private static final String DB = "jdbc:mysql://localhost:3306/backlog";

	/**
	 * The modulo keeps the suffix to five digits at most, so repeated runs are unlikely to collide
	 * on space_key.
	 */
	private static final String KEY = "xrpc" + (System.currentTimeMillis() % 100000);

	private static S2Container container;

	private static XmlRpcServlet servlet;

	private static int spaceId;

	private static int userId;

	private static int projectId;

	@BeforeClass
	public static void init() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "backlog", "backlog")) {
			spaceId = insert(c, "INSERT INTO space (space_key, name, lang, timezone, text_formatting_rule) VALUES (?, 'XML-RPC', 'en', 'UTC', 'backlog')", KEY);
			userId = insert(c, "INSERT INTO users (space_id, user_id, name, mail_address, password, role_type, lang, timezone, auth_type, disabled)"
					+ " VALUES (?, 'rpcuser', 'Rpc User', 'rpc@example.com', ?, 84, 'en', 'UTC', 0, 0)", spaceId, DigestUtil.stringToDigest("secret"));
			projectId = insert(c, "INSERT INTO project (space_id, project_key, name, disabled, archived, display_order, text_formatting_rule, use_parent_child_issue)"
					+ " VALUES (?, 'RPC', 'Rpc Project', 0, 0, 0, 'backlog', 0)", spaceId);
			insert(c, "INSERT INTO project_user (project_id, user_id, project_leader) VALUES (?, ?, 0)", projectId, userId);
		}
		SingletonS2ContainerFactory.setConfigPath("app.dicon");
		SingletonS2ContainerFactory.init();
		container = SingletonS2ContainerFactory.getContainer();
		servlet = new XmlRpcServlet();
		// The config proxy answers only getInitParameterNames, with an empty enumeration; every
		// other call returns null.
		servlet.init(proxy(ServletConfig.class, (m, a) -> m.equals("getInitParameterNames") ? Collections.emptyEnumeration() : null));
	}

	@AfterClass
	public static void destroy() throws Exception {
		// The request is unbound before the container is destroyed, so no proxy from the last call
		// stays bound.
		S2ContainerImpl.bindRequest(null, null);
		SingletonS2ContainerFactory.destroy();
		try (Connection c = DriverManager.getConnection(DB, "backlog", "backlog")) {
			// Rows are deleted children first: membership, project, user, then space. insert
			// returns 0 here because a DELETE yields no keys.
			insert(c, "DELETE FROM project_user WHERE project_id = ?", projectId);
			insert(c, "DELETE FROM project WHERE id = ?", projectId);
			insert(c, "DELETE FROM users WHERE id = ?", userId);
			insert(c, "DELETE FROM space WHERE id = ?", spaceId);
		}
	}

	@Test
	public void theUserGetsItsProjectsAndAWrongPasswordIsRefused() throws Exception {
		String projects = call("secret", "backlog.getProjects");
		// The project URL is built from the request's server name and context path, which are
		// KEY.localhost and /backlog as answered by the request proxy.
		assertTrue(projects, projects.contains("<value>Rpc Project</value>") && projects.contains(KEY + ".localhost/backlog/projects/RPC"));
		String refused = call("wrong", "backlog.getProjects");
		assertTrue(refused, refused.contains("Not authorized") && !refused.contains("Rpc Project"));
		// the admin API is for administrators only
		String admin = call("secret", "backlog.admin.getUsers");
		assertTrue(admin, admin.contains("This call is unauthorized for your role.") && !admin.contains("rpcuser"));
	}

	/** one POST to the servlet, as rpcuser with this password, on the space of this test; the response body */
	private static String call(String password, String method) throws Exception {
		Map<String, Object> attributes = new HashMap<>();
		// Session attributes live in a map local to this call, so each call starts with an empty
		// session.
		HttpSession session = proxy(HttpSession.class, (m, a) -> m.equals("getAttribute") ? attributes.get(a[0])
				: m.equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
		ByteArrayInputStream in = new ByteArrayInputStream(("<?xml version=\"1.0\"?><methodCall><methodName>" + method
				+ "</methodName><params/></methodCall>").getBytes(StandardCharsets.UTF_8));
		String auth = "Basic " + Base64.getEncoder().encodeToString(("rpcuser:" + password).getBytes(StandardCharsets.UTF_8));
		HttpServletRequest request = proxy(HttpServletRequest.class, (m, a) -> m.equals("getSession") ? session
				: m.equals("getHeader") ? ("Authorization".equals(a[0]) ? auth : null)
				: m.equals("getHeaders") ? Collections.emptyEnumeration()
				: m.equals("getScheme") ? "http" : m.equals("getServerName") ? KEY + ".localhost" : m.equals("getServerPort") ? 80
				: m.equals("getContextPath") ? "/backlog"
				: m.equals("getAttribute") ? attributes.get("request." + a[0])
				: m.equals("setAttribute") ? attributes.put("request." + a[0], a[1])
				: m.equals("getInputStream") ? new ServletInputStream() {
					public int read() {
						return in.read();
					}

					public boolean isFinished() {
						return in.available() == 0;
					}

					public boolean isReady() {
						return true;
					}

					public void setReadListener(ReadListener l) {
					}
				} : null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The response proxy answers only getOutputStream; the body written there is what call
		// returns.
		HttpServletResponse response = proxy(HttpServletResponse.class, (m, a) -> m.equals("getOutputStream") ? new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		} : null);
		// what the request's space resolution does before the servlet
		S2ContainerImpl.bindRequest(request, response);
		((BacklogContext) container.getComponent(BacklogContext.class)).initialize(((SpaceDao) container.getComponent(SpaceDao.class)).getSpace(spaceId));
		servlet.doPost(request, response);
		return out.toString("UTF-8");
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(XmlRpcServletTest.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> answer.apply(m.getName(), a));
	}

	/** runs the statement; the generated key, if any */
	private static int insert(Connection c, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getInt(1) : 0;
		}
	}
}
