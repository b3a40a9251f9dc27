/*
 * Tests small utility endpoints: the image proxy, browser error reports, help-page redirects,
 * Unicode normalisation of file names and the analytics data. For the proxy, setup starts a local
 * HTTP server and registers a socket factory for commons-httpclient's http scheme, so a connection
 * to OUTSIDE lands on that server while other hosts connect as usual. stop() shuts the server down
 * after the class.
 */
package jp.co.cyrera.backlog.webwork.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The image proxy, the browser error log, the help redirect, file name normalisation and the analytics calls. */
public class UtilityEndpointsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** an outside address (TEST-NET-3) that the proxy's HTTP client reaches at the local image server */
	static final String OUTSIDE = "203.0.113.5";

	/**
	 * The bytes the local server answers for any path ending in .png; the proxy must pass them on
	 * unchanged.
	 */
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0 };

	static HttpServer images;

	@BeforeClass
	public static void imageServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the socket factory
		// and the localhost check.
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", x -> {
			boolean image = x.getRequestURI().getPath().endsWith(".png");
			byte[] body = image ? PNG : "<p>page</p>".getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type", image ? "image/png" : "text/html");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		images.start();
		int local = images.getAddress().getPort();
		// registerProtocol sets the http scheme globally for commons-httpclient, so the app's
		// proxy client uses this factory; 80 is the port for http URLs that give none.
		Protocol.registerProtocol("http", new Protocol("http", new DefaultProtocolSocketFactory() {
			@Override
			public Socket createSocket(String host, int port, java.net.InetAddress localAddress, int localPort, HttpConnectionParams params)
					throws java.io.IOException {
				// Only the host is compared, so any port on OUTSIDE reaches the local server.
				return OUTSIDE.equals(host) ? new Socket("127.0.0.1", local) : super.createSocket(host, port, localAddress, localPort, params);
			}
		}, 80));
	}

	@AfterClass
	public static void stop() {
		images.stop(0);
	}

	@Test
	public void proxyPassesHttpImagesAndRefusesOtherTypesSchemesLocalHostsAndGuests() throws Exception {
		Response image = app.get("/proxy/http://" + OUTSIDE + "/logo.png");
		assertEquals(image.toString(), 200, image.status);
		assertEquals("image/png", image.contentType);
		assertArrayEquals(PNG, image.bytes);
		// The server answers this HTML path with 200, yet the proxy answers 404.
		assertEquals(404, app.get("/proxy/http://" + OUTSIDE + "/page.html").status);
		assertEquals(404, app.get("/proxy/https://" + OUTSIDE + "/logo.png").status);
		// localhost is refused although it is the very server that served the image.
		assertEquals(404, app.get("/proxy/http://localhost:" + images.getAddress().getPort() + "/logo.png").status);
		// An empty cookie map means no session, and that gets 403.
		assertEquals(403, app.request("GET", app.host(), "/proxy/http://" + OUTSIDE + "/logo.png", null, new LinkedHashMap<>()).status);
	}

	@Test
	public void helpRedirectsToTheKeysPageAndAnUnknownKeyToTheTop() throws Exception {
		assertTrue(app.get("/help/top").body.contains("href=\"http://localhost/help/\""));
		assertTrue(app.get("/help/nosuchkey").body.contains("href=\"http://localhost/help/\""));
		// a user without an own language in a Japanese space, with a Japanese browser
		app.post("/ChangeSpaceLocaleComplete.action", "space.lang=ja&space.timezone=UTC");
		app.post("/ChangeUserLocaleUpdate.action", "user.lang=&user.timezone=");
		// send() goes with no body and no content type, adding only an Accept-Language header to
		// the owner's cookies.
		Response ja = app.send("GET", app.host(), "/help/top", null, null, Map.of("Accept-Language", "ja"), app.cookies);
		// The space goes back to English before the assertion, so a failing check does not leave
		// later tests in a Japanese space.
		app.post("/ChangeSpaceLocaleComplete.action", "space.lang=en&space.timezone=UTC");
		assertTrue(ja.body, ja.body.contains("href=\"http://localhost/help/ja/\""));
	}

	@Test
	public void browserErrorsAreLoggedAndFileNamesNormalised() throws Exception {
		assertEquals(204, app.get("/ReportError.action?errorMessage=x+is+undefined&url=%2Fdashboard&lineNumber=3&userAgent=test").status);
		// a visitor's report too
		assertEquals(204, app.request("GET", app.host(), "/ReportError.action?errorMessage=y&url=%2F&lineNumber=1", null, new LinkedHashMap<>()).status);
		// target is repeated and the answer keeps that order; the first name, a katakana letter
		// followed by a combining voiced sound mark, comes back as the single composed letter, as
		// Unicode NFC composition gives.
		Response names = app.post("/NormalizeAsync.action", "target=" + WebApp.enc("\u30ab\u3099.txt") + "&target=a.txt");
		assertEquals("[\"\u30ac.txt\",\"a.txt\"]", new JSONObject(names.body).getJSONArray("data").toString());
		// A body with no target answers 400.
		assertEquals(400, app.post("/NormalizeAsync.action", "").status);
	}

	@Test
	public void analyticsCallsDescribeTheUserAndSpace() throws Exception {
		String space = app.one("SELECT id FROM space WHERE space_key = ?", app.key);
		String owner = app.one("SELECT id FROM users WHERE space_id = ? AND user_id = ?", Integer.valueOf(space), app.owner);
		JSONObject init = new JSONObject(app.get("/mixpanel/init").body);
		// distinctId joins "local", the space row id and the owner row id with hyphens, so space 3
		// and owner 7 give local-3-7.
		assertEquals("local-" + space + "-" + owner, init.getString("distinctId"));
		assertTrue(init.toString(), init.has("userProfile") && init.has("spaceSuperProperties"));
		// This class adds no users, so only the owner counts and both calls report 1.
		assertEquals(1, new JSONObject(app.get("/GetActivatedLicence.action").body).getInt("Number of Users"));
		assertEquals(1, new JSONObject(app.get("/GetPlanAfterChange.action").body).getInt("Number of Users"));
	}
}
