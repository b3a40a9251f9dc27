package jp.co.cyrera.backlog.webwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The web app as shipped (web.xml, app.dicon, xwork.xml, views) in an embedded Jetty on a free localhost
 * port, on the MariaDB of .ci/servers with the schema loaded, mail caught by GreenMail.
 */
public class WebAppTest {

	private static final String DB = "jdbc:mysql://localhost:3306/backlog";

	private static final String KEY = "webtest" + (System.currentTimeMillis() % 100000);

	private static Server server;

	private static GreenMail smtp;

	private static int port;

	/** a selectable paid plan of the domestic service (service_type_id null), made here: the shipped data has none */
	private static final int PLAN = 9001;

	/** the operator's own space, whose host serves the sign-up (SpaceKeyFilter): made here, not by shipped data */
	private static final String SITE = "WWW";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		try (Connection c = connect()) {
			update(c, "DELETE FROM licence_type WHERE id = ?", PLAN);
			c.createStatement().execute("CREATE TEMPORARY TABLE plan_copy AS SELECT * FROM licence_type WHERE id = 2");
			update(c, "UPDATE plan_copy SET id = ?, service_type_id = NULL, selectable = 1", PLAN);
			c.createStatement().execute("INSERT INTO licence_type SELECT * FROM plan_copy");
			update(c, "DELETE FROM space WHERE space_key = ?", SITE);
			update(c, "INSERT INTO space (space_key, name, lang, timezone) VALUES (?, 'Operator', 'en', 'UTC')", SITE);
		}
		port = freePort();
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// the shipped settings, with this run's SMTP port and address
		Properties env = new Properties();
		try (InputStream in = WebAppTest.class.getResourceAsStream("/env.properties")) {
			env.load(in);
		}
		env.setProperty("smtpPort", String.valueOf(smtp.getSmtp().getPort()));
		env.setProperty("domain", "localhost:" + port);
		File conf = Files.createTempDirectory("backlog-conf").toFile();
		try (OutputStream out = new FileOutputStream(new File(conf, "env.properties"))) {
			env.store(out, null);
		}
		System.setProperty("backlog.confDir", conf.getPath());
		File webapp = new File("src/main/webapp").isDirectory() ? new File("src/main/webapp") : new File("001_jp/src/main/webapp");
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		WebAppContext context = new WebAppContext(webapp.getPath(), "/backlog");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		// the JSP engine a servlet container provides (WebWork's VelocityResult asks it for a PageContext)
		javax.servlet.jsp.JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		if (smtp != null) {
			smtp.stop();
		}
		try (Connection c = connect()) {
			Integer spaceId = null;
			try (PreparedStatement ps = c.prepareStatement("SELECT id FROM space WHERE space_key = ?")) {
				ps.setString(1, KEY);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					spaceId = rs.getInt(1);
				}
			}
			if (spaceId != null) {
				List<Integer> users = ids(c, "SELECT id FROM users WHERE space_id = ?", spaceId);
				for (String table : tablesWith(c, "user_id")) {
					for (Integer u : users) {
						update(c, "DELETE FROM `" + table + "` WHERE user_id = ?", u);
					}
				}
				for (String table : tablesWith(c, "space_id")) {
					update(c, "DELETE FROM `" + table + "` WHERE space_id = ?", spaceId);
				}
				update(c, "DELETE FROM space WHERE id = ?", spaceId);
			}
			update(c, "DELETE FROM space_order WHERE space_key = ?", KEY);
			update(c, "DELETE FROM licence_type WHERE id = ?", PLAN);
			update(c, "DELETE FROM space WHERE space_key = ?", SITE);
		}
	}

	@Test
	public void trialSpaceIsSignedUpConfirmedAndItsOwnerSeesTheDashboard() throws Exception {
		String[] form = request("GET", SITE + ".localhost", "/DisplayInputTrialSpace.action", null, new LinkedHashMap<>());
		assertEquals(form[2], "200", form[0]);
		assertTrue(form[2].contains("spaceOrderItem.space.key"));

		String[] ordered = request("POST", SITE + ".localhost", "/CompleteTrialOrder.action",
				"spaceOrderItem.space.key=" + KEY + "&spaceOrderItem.space.name=Web+Test&spaceOrderItem.space.lang=en"
						+ "&spaceOrderItem.space.timezone=UTC&spaceOrderItem.licence.licenceTypeId=" + PLAN
						+ "&spaceOrderItem.ownerUser.userId=owner&spaceOrderItem.ownerUser.name=Owner"
						+ "&spaceOrderItem.ownerUser.mailAddress=" + enc("owner@" + KEY + ".example")
						+ "&spaceOrderItem.ownerUser.password=secret123",
				new LinkedHashMap<>());
		assertEquals(ordered[2], "200", ordered[0]);
		String authKey = one("SELECT auth_key FROM space_order WHERE space_key = ?", KEY);
		assertNotNull(authKey);
		assertEquals(null, one("SELECT id FROM space WHERE space_key = ?", KEY));

		String[] confirmed = request("GET", SITE + ".localhost", "/AuthSpaceOrder.action?key=" + KEY + "&authKey=" + authKey, null,
				new LinkedHashMap<>());
		assertEquals(confirmed[2], "200", confirmed[0]);
		assertTrue(confirmed[2], confirmed[2].contains("href=\"http://" + KEY + ".localhost:" + port + "/backlog/LoginDisplay.action"));
		assertNotNull(one("SELECT id FROM space WHERE space_key = ?", KEY));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("owner@" + KEY + ".example", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		String text = GreenMailUtil.getBody(mail);
		assertTrue(text, text.contains(":" + port + "/backlog/LoginDisplay.action"));
		java.util.regex.Matcher password = java.util.regex.Pattern.compile("Password: +(\\S+)").matcher(text);
		assertTrue(text, password.find());

		String host = KEY + ".localhost";
		Map<String, String> cookies = new LinkedHashMap<>();
		String[] anonymous = request("GET", host, "/dashboard", null, cookies);
		assertEquals("302", anonymous[0]);
		assertTrue(anonymous[1], anonymous[1].contains("/LoginDisplay.action"));

		String[] refused = request("POST", host, "/Login.action", "userId=owner&password=wrong", cookies);
		assertEquals(refused[2], "200", refused[0]);
		assertTrue(refused[2].contains("The login ID or password is incorrect."));

		String[] login = request("POST", host, "/Login.action", "userId=owner&password=" + enc(password.group(1)), cookies);
		assertEquals(login[2], "302", login[0]);
		assertTrue(login[1], login[1].endsWith("/backlog/dashboard"));
		String[] dashboard = request("GET", host, "/dashboard", null, cookies);
		assertEquals(dashboard[1] + cookies + dashboard[2], "200", dashboard[0]);
		assertTrue(dashboard[2].contains("id=\"dashboard\"") && dashboard[2].contains("Web Test"));

		String[] logout = request("GET", host, "/Logout.action", null, cookies);
		assertEquals("302", logout[0]);
		assertEquals("302", request("GET", host, "/dashboard", null, cookies)[0]);
	}

	@Test
	public void aWrongConfirmationKeyCreatesNoSpace() throws Exception {
		String[] r = request("GET", SITE + ".localhost", "/AuthSpaceOrder.action?key=" + KEY + "x&authKey=nope", null, new LinkedHashMap<>());
		assertEquals(r[2], "200", r[0]);
		assertTrue(r[2], r[2].contains("The confirmation key is invalid or has expired."));
		assertEquals(null, one("SELECT id FROM space WHERE space_key = ?", KEY + "x"));
	}

	@Test
	public void theSetupWizardRefusesTheLicenceKey() throws Exception {
		String[] r = request("POST", "localhost", "/SetupDisplayInputOwner.action",
				"baseUrl=" + enc("http://localhost:" + port) + "&licence.key=" + enc("AAAA-BBBB-CCCC-DDDD"), new LinkedHashMap<>());
		assertEquals(r[2], "200", r[0]);
		assertTrue(r[2].contains("The licence key is invalid."));
		assertTrue(r[2].contains("name=\"licence.key\""));
	}

	/** status, Location, body; keeps the cookies the app sets */
	private static String[] request(String method, String host, String path, String body, Map<String, String> cookies)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backlog" + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("Host", host + ":" + port);
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			cookies.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "; ").append(k).append('=').append(v));
			c.setRequestProperty("Cookie", sb.toString());
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		List<String> set = c.getHeaderFields().get("Set-Cookie");
		if (set != null) {
			for (String s : set) {
				String pair = s.split(";", 2)[0];
				int eq = pair.indexOf('=');
				String value = pair.substring(eq + 1);
				if (value.isEmpty() || s.contains("Max-Age=0")) {
					cookies.remove(pair.substring(0, eq));
				} else {
					cookies.put(pair.substring(0, eq), value);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			if (in != null) {
				in.transferTo(out);
			}
		}
		return new String[] { String.valueOf(status), String.valueOf(c.getHeaderField("Location")), out.toString("UTF-8") };
	}

	private static String one(String sql, String param) throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static List<Integer> ids(Connection c, String sql, int param) throws Exception {
		List<Integer> ids = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setInt(1, param);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		}
		return ids;
	}

	private static List<String> tablesWith(Connection c, String column) throws Exception {
		List<String> tables = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT table_name FROM information_schema.columns"
				+ " WHERE table_schema = DATABASE() AND column_name = ? AND table_name NOT IN ('space', 'users')")) {
			ps.setString(1, column);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		if ("space_id".equals(column)) {
			tables.add("users");
		}
		return tables;
	}

	private static void update(Connection c, String sql, int param) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setInt(1, param);
			ps.executeUpdate();
		}
	}

	private static void update(Connection c, String sql, String param) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			ps.executeUpdate();
		}
	}

	/** the app's ShutdownListener deregisters the JDBC drivers when Jetty stops */
	private static Connection connect() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "backlog");
		p.setProperty("password", "backlog");
		return new com.mysql.cj.jdbc.Driver().connect(DB, p);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
