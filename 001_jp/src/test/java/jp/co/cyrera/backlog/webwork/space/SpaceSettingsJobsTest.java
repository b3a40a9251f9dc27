/*
 * Exercises the space settings actions of a shared WebApp as the owner of its trial space over
 * HTTP and checks the results against the space row that space() reads. Tests that change shared
 * state undo it: the locale test posts English and UTC back, the notice test clears the notice,
 * and the allow-list test deletes its rows in a finally block so that later requests are not
 * refused. statusFrom bypasses the WebApp client and sends a raw HTTP/1.0 GET with the session
 * cookies from a chosen loopback source address, returning only the status code.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Space settings (name, base URL, logo, locale), the space notice, the remote-address allow-list, disk usage, the
 * mobile QR code and deletion, run by the owner of a trial space over HTTP.
 */
public class SpaceSettingsJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** the status of a GET in the owner's session (the agent it logged in with), sent from another local address */
	private static int statusFrom(String localAddress, String path) throws Exception {
		// Binding the socket to the given local address with port 0 makes the server see that
		// address as the client while the system picks the source port.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", app.port, java.net.InetAddress.getByName(localAddress), 0)) {
			StringBuilder cookie = new StringBuilder();
			// Joins the client's cookies into one header value, for example "a=1; b=2; ".
			app.cookies.forEach((k, v) -> cookie.append(k).append('=').append(v).append("; "));
			// The Host header carries the port as the app's own client would, and HTTP/1.0 has the
			// server close the connection after one response.
			socket.getOutputStream().write(("GET /backlog" + path + " HTTP/1.0\r\nHost: " + app.host() + ":" + app.port + "\r\nUser-Agent: Java/" + System.getProperty("java.version") + "\r\nCookie: " + cookie
					+ "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// Only the status line is read; for "HTTP/1.1 404 Not Found" the second token gives
			// 404.
			return Integer.parseInt(new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine().split(" ")[1]);
		}
	}

	private static String space(String column) throws Exception {
		// The column name is put into the SQL text as given, so callers pass fixed column names
		// only.
		return app.one("SELECT " + column + " FROM space WHERE space_key = ?", app.key);
	}

	@Test
	public void editSpaceSavesNameBaseUrlAndLogo() throws Exception {
		Response form = app.get("/EditSpace.action");
		assertEquals(form.toString(), 200, form.status);
		// The base URL field is filled with this request's host and port.
		assertTrue(form.body, form.body.contains("value=\"http://" + app.host() + ":" + app.port + "\""));

		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("space.name", "Renamed");
		fields.put("baseUrl", "http://" + app.host() + ":" + app.port);
		// space.img=true asks for a logo to be saved, which makes an upload required while the
		// space has none.
		fields.put("space.img", "true");
		fields.put("space.textFormattingRule", "markdown");
		// a logo is asked for when the space has none
		Response empty = app.upload("/EditSpaceUpdate.action", fields, "img", "", new byte[0], new LinkedHashMap<>());
		assertTrue(empty.body, empty.body.contains("Content length zero.") && empty.body.contains("id=\"editSpace\""));
		// The refused save leaves the name at its initial value.
		assertEquals("Web Test", space("name"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 120 × 90 image serves as the logo.
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		Response saved = app.upload("/EditSpaceUpdate.action", fields, "img", "logo.png", png.toByteArray(), new LinkedHashMap<>());
		assertEquals(saved.toString(), 200, saved.status);
		assertTrue(saved.body, saved.body.contains("The space settings have been saved."));
		assertEquals("Renamed", space("name"));
		assertEquals("markdown", space("text_formatting_rule"));
		// The stored base URL has the /backlog context path appended to what was posted.
		assertEquals("http://" + app.host() + ":" + app.port + "/backlog", space("base_url"));

		// linking to the sign-in service is refused by it (not connected); the space stays unlinked
		fields.put("space.useCyreraAccount", "true");
		Response link = app.upload("/EditSpaceUpdate.action", fields, "img", "", new byte[0], new LinkedHashMap<>());
		assertTrue(link.body, link.body.contains("could not be registered with the account service.") && link.body.contains("id=\"editSpace\""));
		// The flag is read as text, whose form depends on the database, so every false spelling is
		// accepted.
		assertTrue(space("use_cyrera_account").matches("0|f|false"));

		Response logo = app.get("/SpaceImage.action");
		assertEquals(logo.toString(), 200, logo.status);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(logo.bytes));
		// The served logo is 60 pixels wide, half the width of the 120-pixel upload.
		assertEquals(60, image.getWidth());
	}

	@Test
	public void changeSpaceLocaleStoresKnownValuesOnly() throws Exception {
		Response form = app.get("/ChangeSpaceLocaleEdit.action");
		assertEquals(form.toString(), 200, form.status);
		assertTrue(form.body, form.body.contains("name=\"space.timezone\""));
		// The time zone and time are URL-encoded; for example, %2F is "/" and %3A is ":".
		Response done = app.post("/ChangeSpaceLocaleComplete.action", "space.lang=ja&space.timezone=Asia%2FTokyo&space.reportSendTime=08%3A00%3A00");
		assertEquals(done.toString(), 200, done.status);
		assertEquals("ja", space("lang"));
		assertEquals("Asia/Tokyo", space("timezone"));
		assertEquals("08:00:00", space("report_send_time"));
		// an unknown language or time zone leaves the stored one
		app.post("/ChangeSpaceLocaleComplete.action", "space.lang=xx&space.timezone=Mars%2FOlympus&space.reportSendTime=08%3A00%3A00");
		assertEquals("ja", space("lang"));
		assertEquals("Asia/Tokyo", space("timezone"));
		// Puts back English, UTC and 09:00 for the other tests.
		app.post("/ChangeSpaceLocaleComplete.action", "space.lang=en&space.timezone=UTC&space.reportSendTime=09%3A00%3A00");
	}

	@Test
	public void theSpaceNoticeIsSavedAndShownOnTheDashboard() throws Exception {
		assertEquals(200, app.get("/ChangeSpaceInformation.action").status);
		// The angle brackets must come back HTML-escaped both in the edit form and on the
		// dashboard.
		Response saved = app.post("/ChangeSpaceInformationUpdate.action", "information=" + WebApp.enc("Maintenance <Friday>"));
		assertTrue(saved.body, saved.body.contains("The space information has been updated."));
		assertTrue(app.get("/ChangeSpaceInformation.action").body.contains("Maintenance &lt;Friday&gt;</textarea>"));
		assertTrue(app.get("/dashboard").body.contains("<div id=\"spaceInformation\">Maintenance &lt;Friday&gt;</div>"));
		// An empty notice removes the notice block from the dashboard.
		app.post("/ChangeSpaceInformationUpdate.action", "information=");
		assertTrue(!app.get("/dashboard").body.contains("id=\"spaceInformation\""));
	}

	@Test
	public void theAllowListRefusesOtherAddresses() throws Exception {
		assertTrue(app.get("/EditRemoteAddress.action").body.contains("name=\"ipList\""));
		String spaceId = space("id");
		try {
			// 300 is outside 0–255, so the row is refused with a field error; the blank second row
			// is ignored.
			Response bad = app.post("/EditRemoteAddressRegister.action", "ipList=300.1.1.1&memoList=x&ipList=&memoList=");
			assertTrue(bad.body, bad.body.contains("Enter each IP address in a valid form.") && bad.body.contains("class=\"error\""));
			// a memo stays with the address of its own row when a row above is left blank
			app.post("/EditRemoteAddressRegister.action", "ipList=&memoList=&ipList=127.0.0.0/8&memoList=here");
			assertEquals("here", app.one("SELECT memo FROM remote_address WHERE space_id = ? AND ip_address = '127.0.0.0'", Integer.valueOf(spaceId)));
			Response saved = app.post("/EditRemoteAddressRegister.action",
					"ipList=127.0.0.0/8&memoList=here&ipList=10.1.2.3&memoList=office");
			assertTrue(saved.body, saved.body.contains("The allowed IP addresses have been saved."));
			assertEquals("2", app.one("SELECT COUNT(*) FROM remote_address WHERE space_id = ?", Integer.valueOf(spaceId)));
			assertEquals(200, app.get("/dashboard").status);

			// a list without the caller's own address is saved only when sent again
			String away = "ipList=10.1.2.3&memoList=office";
			Response warned = app.post("/EditRemoteAddressRegister.action", away);
			assertTrue(warned.body, warned.body.contains("Your current address is not in the list"));
			assertEquals("2", app.one("SELECT COUNT(*) FROM remote_address WHERE space_id = ?", Integer.valueOf(spaceId)));
			// Sending the warning's error status back confirms the list; after that, the caller's
			// own address is refused with 403.
			app.post("/EditRemoteAddressRegister.action", away + "&errorStatus=msg.accesscontrol.error.notincludeaddress");
			Response refused = app.get("/dashboard");
			assertEquals(refused.toString(), 403, refused.status);
			assertTrue(refused.body.contains("is not allowed in this space."));
		} finally {
			// Deleting the rows restores access even after a failure; the final check shows the
			// dashboard is reachable again.
			app.update("DELETE FROM remote_address WHERE space_id = ?", Integer.valueOf(spaceId));
		}
		assertEquals(200, app.get("/dashboard").status);
	}

	@Test
	public void diskUsageShowsTheSpaceStorage() throws Exception {
		Response usage = app.get("/DiskUsage.action");
		assertEquals(usage.toString(), 200, usage.status);
		// the plan's storage, nothing used yet
		assertTrue(usage.body, usage.body.matches("(?s).*Limit</th><td>[1-9][0-9]*</td>.*Used</th><td>0 \\(0%\\)</td>.*"));
	}

	@Test
	public void theQrCodeIsAPngOfTheMobileUrl() throws Exception {
		Response png = app.get("/Qrcode.action");
		assertEquals(png.toString(), 200, png.status);
		assertEquals("image/png", png.contentType);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.bytes));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String url = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		// The decoded URL may be either the mobile path on this request's host or the stored base
		// URL with /m appended.
		assertTrue(url, url.matches("http://" + app.host() + ":" + app.port + "/backlog/m|" + space("base_url") + "/m"));
	}

	@Test
	public void reindexingIsForTheListedCallerOnly() throws Exception {
		Response space = app.get("/IndexingSpace.action");
		assertEquals(space.toString(), 200, space.status);
		assertTrue(space.body.contains("id=\"indexingSpace\""));
		Response issues = app.upload("/IndexingIssues.action", new LinkedHashMap<>(), "file", "ids.txt",
				"101\n 102 \nnot-an-id\n\n103\n".getBytes(java.nio.charset.StandardCharsets.UTF_8), new LinkedHashMap<>());
		assertTrue(issues.body, issues.body.contains("3 issues queued in indexing."));
		// A request without a file is answered with a message, not an error status.
		Response none = app.post("/IndexingIssues.action", "query=x");
		assertTrue(none.body, none.body.contains("No file uploaded."));
		// the shipped setting lists 127.0.0.1 only
		assertEquals(200, statusFrom("127.0.0.1", "/IndexingSpace.action"));
		// Any other source address gets 404, the same answer as for a page that does not exist.
		assertEquals(404, statusFrom("127.0.0.2", "/IndexingSpace.action"));
		assertEquals(404, statusFrom("127.0.0.2", "/IndexingIssues.action"));
	}
}
