/*
 * Turns on the owner's private address, reads its key from the page, and fetches the iCalendar
 * feed with it, with Basic credentials, or with neither. fetch sends no cookies, so only the key
 * or the Authorization header can identify the user. Renewing the key or turning the address off
 * makes the old key answer 404.
 */
package jp.co.cyrera.backlog.webwork.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The private address: its secret shown and renewed; a calendar fetched with the key or Basic credentials, refused without. */
public class PrivateAddressJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	private static String key(Response page) {
		// The key is the text between the element's opening tag and the next '<'. If the page has
		// none, the assertion fails with the body.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("id=\"privateAddressKey\">([^<]+)<").matcher(page.body);
		assertTrue(page.body, m.find());
		return m.group(1);
	}

	private static Response fetch(String query, Map<String, String> headers) throws Exception {
		// A GET with no body, the given headers and a fresh cookie map, so no session is sent.
		return app.send("GET", app.host(), "/ical/myissues.ics" + query, null, null, headers, new LinkedHashMap<>());
	}

	@Test
	public void theKeyIsShownRenewedAndServesTheCalendar() throws Exception {
		assertEquals(200, app.get("/EditPrivateAddress.action").status);
		// Turning the address on shows a key, and opening the page again shows the same one.
		String first = key(app.post("/EditPrivateAddressUpdate.action", "user.userSetting.usePrivateAddress=true"));
		assertEquals(first, key(app.get("/EditPrivateAddress.action")));
		Response served = fetch("?key=" + first, new LinkedHashMap<>());
		assertEquals(served.toString(), 200, served.status);
		assertTrue(served.body, served.body.contains("BEGIN:VCALENDAR"));

		// resetPrivateAddressKey makes a new key, and the old key stops serving the calendar.
		String second = key(app.post("/EditPrivateAddressUpdate.action", "user.userSetting.usePrivateAddress=true&resetPrivateAddressKey=true"));
		assertNotEquals(first, second);
		assertEquals(404, fetch("?key=" + first, new LinkedHashMap<>()).status);
		assertEquals(200, fetch("?key=" + second, new LinkedHashMap<>()).status);
		// A post without usePrivateAddress turns the address off, so even the current key gets
		// 404.
		app.post("/EditPrivateAddressUpdate.action", "");
		assertEquals(404, fetch("?key=" + second, new LinkedHashMap<>()).status);
	}

	@Test
	public void basicCredentialsServeTheCalendarAndWrongOnesGet401() throws Exception {
		Map<String, String> basic = new LinkedHashMap<>();
		// The Basic header encodes "owner:" plus the owner's password in UTF-8 and Base64.
		basic.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(("owner:" + app.password).getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, fetch("", basic).status);
		basic.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("owner:wrong".getBytes(StandardCharsets.UTF_8)));
		Response refused = fetch("", basic);
		assertEquals(401, refused.status);
		// The 401 page itself can be fetched without a session and carries an element with the id
		// "unauthorized".
		Response unauthorized = app.request("GET", app.host(), "/Unauthorized.action", null, new LinkedHashMap<>());
		assertEquals(401, unauthorized.status);
		assertTrue(unauthorized.body, unauthorized.body.contains("id=\"unauthorized\""));
	}
}
