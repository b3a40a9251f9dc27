package jp.co.cyrera.backlog.webwork;

import static org.junit.Assert.assertEquals;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The shared start of the web tests: the web app as shipped (web.xml, app.dicon, xwork.xml, views) in an embedded
 * Jetty on a free localhost port, on the database that .ci/create-database made (MariaDB, or PostgreSQL), mail
 * caught by GreenMail; a trial space signed up on the operator's site and confirmed from the mailed link, as a
 * user does, and its owner logged in. Use it as {@code @ClassRule public static WebApp app = new WebApp();}.
 */
public class WebApp extends ExternalResource {

	/** the operator's own space that .ci/create-database makes; its host serves the trial sign-up */
	public static final String SITE = "WWW";

	/** the signed-up space */
	public final String key = "t" + Long.toString(System.nanoTime() % 1000000000L, 36);

	/** the space owner's login ID and password (from the welcome mail), and the cookies of the owner's session */
	public final String owner = "owner";

	public String password;

	public final Map<String, String> cookies = new LinkedHashMap<>();

	public int port;

	public GreenMail smtp;

	private final boolean postgresql;

	private final Integer plan;

	private Server server;

	/** lines added to files of the run's settings folder before the app reads them (env.properties, quartz.properties...) */
	private final Map<String, String> settings = new LinkedHashMap<>();

	/** MariaDB, the form's own plan */
	public WebApp() {
		this(false, null);
	}

	/** @param plan a selectable plan the sign-up form is opened with ({@code ?plan=}), or null for its default */
	public WebApp(boolean postgresql, Integer plan) {
		this.postgresql = postgresql;
		this.plan = plan;
	}

	public WebApp with(Map<String, String> linesByFile) {
		settings.putAll(linesByFile);
		return this;
	}

	@Override
	protected void before() throws Throwable {
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		// the app's port is bound before the app starts: components it starts take free ports of their own
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		connector.open();
		port = connector.getLocalPort();
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// the shipped settings, with this run's SMTP port, address and database
		Properties env = new Properties();
		try (InputStream in = WebApp.class.getResourceAsStream("/env.properties")) {
			env.load(in);
		}
		env.setProperty("smtpPort", String.valueOf(smtp.getSmtp().getPort()));
		env.setProperty("domain", "localhost:" + port);
		if (postgresql) {
			env.setProperty("db.driver", "org.postgresql.Driver");
			env.setProperty("db.url", "jdbc:postgresql://localhost:5432/backlog");
		}
		File conf = Files.createTempDirectory("backlog-conf").toFile();
		// data folders of this run: ids start again with each new database
		for (String data : new String[] { "image", "lucene", "webdav" }) {
			env.setProperty("data." + data, new File(conf, "data/" + data).getPath());
		}
		try (OutputStream out = new FileOutputStream(new File(conf, "env.properties"))) {
			env.store(out, null);
		}
		for (Map.Entry<String, String> lines : settings.entrySet()) {
			try (OutputStream out = new FileOutputStream(new File(conf, lines.getKey()), true)) {
				out.write(lines.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		System.setProperty("backlog.confDir", conf.getPath());
		File webapp = new File("src/main/webapp").isDirectory() ? new File("src/main/webapp") : new File("001_jp/src/main/webapp");
		WebAppContext context = new WebAppContext(webapp.getPath(), "/backlog");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		// the JSP engine a servlet container provides (WebWork's VelocityResult asks it for a PageContext)
		javax.servlet.jsp.JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
		server.start();
		signUp();
	}

	/** the sign-up as a user makes it: the form's plan, the link of the completion page, the welcome mail's password */
	private void signUp() throws Exception {
		Response done = null;
		// a deadlock with the transactions of background workers is answered with the error page: the user sends again
		for (int attempt = 0; attempt < 3 && (done == null || done.body.contains("Deadlock found")); attempt++) {
			Map<String, String> site = new LinkedHashMap<>();
			Response form = request("GET", SITE + ".localhost", "/DisplayInputTrialSpace.action" + (plan == null ? "" : "?plan=" + plan),
					null, site);
			assertEquals(form.body, 200, form.status);
			done = request("POST", SITE + ".localhost", "/ConfirmTrialOrder.action",
					"spaceOrderItem.space.key=" + key + "&spaceOrderItem.space.name=Web+Test&spaceOrderItem.space.lang=en"
							+ "&spaceOrderItem.space.timezone=UTC&spaceOrderItem.licence.licenceTypeId="
							+ find(form.body, "name=\"spaceOrderItem.licence.licenceTypeId\" value=\"(\\d+)\"")
							+ "&spaceOrderItem.ownerUser.userId=" + owner + "&spaceOrderItem.ownerUser.name=Owner"
							+ "&spaceOrderItem.ownerUser.mailAddress=" + enc(owner + "@" + key + ".example"),
					site);
		}
		assertEquals(done.body, 200, done.status);
		Response login = get(find(done.body, "id=\"spaceUrl\" href=\"http://" + host() + ":" + port + "/backlog([^\"]+)\"")
				.replace("&amp;", "&"));
		assertEquals(login.toString(), 302, login.status);
		password = find(mailTo(owner + "@" + key + ".example"), "Password: +(\\S+)");
	}

	@Override
	protected void after() {
		try {
			if (server != null) {
				server.stop();
			}
			if (smtp != null) {
				smtp.stop();
			}
			deleteSpace(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** removes the rows of a space and of its users, and its order */
	public void deleteSpace(String key) throws Exception {
		try (Connection c = connect()) {
			String spaceId = one("SELECT id FROM space WHERE space_key = ?", key);
			if (spaceId != null) {
				String inSpace = "(SELECT id FROM users WHERE space_id = " + Integer.parseInt(spaceId) + ")";
				for (String table : tablesWith(c, "user_id")) {
					c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE user_id IN " + inSpace);
				}
				for (String table : tablesWith(c, "space_id")) {
					if (!table.equals("users")) {
						update("DELETE FROM " + table + " WHERE space_id = ?", Integer.valueOf(spaceId));
					}
				}
				update("DELETE FROM users WHERE space_id = ?", Integer.valueOf(spaceId));
				update("DELETE FROM space WHERE id = ?", Integer.valueOf(spaceId));
			}
			update("DELETE FROM space_order WHERE space_key = ?", key);
		}
	}

	private List<String> tablesWith(Connection c, String column) throws Exception {
		List<String> tables = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT table_name FROM information_schema.columns WHERE table_schema = "
				+ (postgresql ? "current_schema()" : "DATABASE()") + " AND column_name = ? AND table_name NOT IN ('space', 'users')")) {
			ps.setString(1, column);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		return tables;
	}

	/** the host of the signed-up space */
	public String host() {
		return key + ".localhost";
	}

	/** the page, JSON or file at path on the space's host, in the owner's session */
	public Response get(String path) throws Exception {
		return request("GET", host(), path, null, cookies);
	}

	/** a form post (application/x-www-form-urlencoded body) on the space's host, in the owner's session */
	public Response post(String path, String body) throws Exception {
		return request("POST", host(), path, body, cookies);
	}

	public Response request(String method, String host, String path, String body, Map<String, String> cookies) throws Exception {
		return send(method, host, path, body == null ? null : "application/x-www-form-urlencoded; charset=UTF-8",
				body == null ? null : body.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(), cookies);
	}

	/** a multipart/form-data post of fields and one file, on the space's host, in the owner's session */
	public Response upload(String path, Map<String, String> fields, String fileField, String fileName, byte[] content,
			Map<String, String> headers) throws Exception {
		String boundary = "----webtest" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> f : fields.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", host(), path, "multipart/form-data; boundary=" + boundary, out.toByteArray(), headers, cookies);
	}

	/** any request; keeps the cookies the app sets in the given map */
	public Response send(String method, String host, String path, String contentType, byte[] body, Map<String, String> headers,
			Map<String, String> cookies) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/backlog" + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("Host", host + ":" + port);
		headers.forEach(c::setRequestProperty);
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			cookies.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "; ").append(k).append('=').append(v));
			c.setRequestProperty("Cookie", sb.toString());
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		Response r = new Response();
		r.status = c.getResponseCode();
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
		try (InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream()) {
			if (in != null) {
				in.transferTo(out);
			}
		}
		r.location = c.getHeaderField("Location");
		r.headers = c.getHeaderFields();
		r.contentType = c.getContentType();
		r.bytes = out.toByteArray();
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}

	/** what came back */
	public static class Response {
		public int status;

		public String location;

		public Map<String, List<String>> headers;

		public String contentType;

		public byte[] bytes;

		public String body;

		@Override
		public String toString() {
			return status + " " + location + "\n" + body;
		}
	}

	/**
	 * A session of the owner opened by the auto-login cookie, which is where the code hands out a CSRF token: its
	 * cookies go into the given map, and the Ajax headers (X-Requested-With and the token) are answered.
	 */
	public Map<String, String> ajaxSession(Map<String, String> cookies) throws Exception {
		request("POST", host(), "/Login.action", "userId=" + owner + "&autoLogin=true&password=" + enc(password), cookies);
		cookies.remove("JSESSIONID");
		Response page = request("GET", host(), "/dashboard", null, cookies);
		assertEquals(page.toString(), 200, page.status);
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("X-Requested-With", "XMLHttpRequest");
		headers.put("X-CSRF-Token", page.headers.get("X-CSRF-Token").get(0));
		return headers;
	}

	/** the text of the latest mail to an address (waits up to ten seconds for one) */
	public String mailTo(String address) throws Exception {
		for (int wait = 0; wait < 100; wait++) {
			MimeMessage[] mails = smtp.getReceivedMessages();
			for (int i = mails.length - 1; i >= 0; i--) {
				for (javax.mail.Address to : mails[i].getAllRecipients()) {
					if (((javax.mail.internet.InternetAddress) to).getAddress().equals(address)) {
						return GreenMailUtil.getBody(mails[i]);
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail to " + address);
	}

	public MimeMessage[] mails() {
		return smtp.getReceivedMessages();
	}

	/** the first value of a query, as text */
	public String one(String sql, Object... params) throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = prepare(c, sql, params)) {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public int update(String sql, Object... params) throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** the app's ShutdownListener deregisters the JDBC drivers when Jetty stops: the drivers are made here */
	public Connection connect() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", "backlog");
		p.setProperty("password", "backlog");
		return postgresql ? new org.postgresql.Driver().connect("jdbc:postgresql://localhost:5432/backlog", p)
				: new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://localhost:3306/backlog", p);
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
