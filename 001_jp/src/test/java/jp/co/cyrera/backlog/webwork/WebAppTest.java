/*
 * Runs on the MariaDB space the shared start signed up with the form's default plan. The first
 * test checks the stored licence, the welcome mail's link, and how redirects and cookies change
 * across anonymous access, a wrong password, log-in and log-out. The second places a trial order
 * for a second key and checks that a space appears only after the order's auth key is confirmed.
 * The third posts a licence key to the setup wizard on the plain localhost host.
 */
package jp.co.cyrera.backlog.webwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Sign-up on the shipped plans, the welcome mail, log-in, the dashboard and log-out; the stored-order confirmation;
 * the setup wizard's licence check. The space comes from the shared start, which signs it up as a user does.
 */
public class WebAppTest {

	@ClassRule
	public static WebApp app = new WebApp();

	@Test
	public void theSignedUpOwnerSeesTheDashboardAndLogsInWithTheMailedPassword() throws Exception {
		// the shipped site's default plan: the free plan of the default service type
		assertEquals("10", app.one("SELECT l.licence_type_id FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key));
		Response dashboard = app.get("/dashboard");
		assertEquals(dashboard.toString(), 200, dashboard.status);
		assertTrue(dashboard.body.contains("id=\"dashboard\"") && dashboard.body.contains("Web Test"));
		String welcome = app.mailTo(app.owner + "@" + app.key + ".example");
		// The mailed link carries the test port because the run's settings put localhost:port in
		// the domain.
		assertTrue(welcome, welcome.contains(":" + app.port + "/backlog/LoginDisplay.action"));

		Map<String, String> cookies = new LinkedHashMap<>();
		// A new, empty cookie map has no session, so the dashboard redirects to the log-in page.
		Response anonymous = app.request("GET", app.host(), "/dashboard", null, cookies);
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location, anonymous.location.contains("/LoginDisplay.action"));
		Response refused = app.request("POST", app.host(), "/Login.action", "userId=owner&password=wrong", cookies);
		// A wrong password returns the log-in page with an error and status 200, not a redirect.
		assertEquals(refused.toString(), 200, refused.status);
		assertTrue(refused.body.contains("The login ID or password is incorrect."));
		Response login = app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), cookies);
		assertEquals(login.toString(), 302, login.status);
		assertTrue(login.location, login.location.endsWith("/backlog/dashboard"));
		assertEquals(200, app.request("GET", app.host(), "/dashboard", null, cookies).status);
		assertEquals(302, app.request("GET", app.host(), "/Logout.action", null, cookies).status);
		// After log-out the same cookies no longer open the dashboard, so it redirects again.
		assertEquals(302, app.request("GET", app.host(), "/dashboard", null, cookies).status);
	}

	@Test
	public void aStoredOrderIsConfirmedByItsKeyAndAWrongKeyCreatesNoSpace() throws Exception {
		// The suffix gives a key distinct from the shared space, and deleteSpace in the finally
		// block removes it.
		String key = app.key + "o";
		Map<String, String> site = new LinkedHashMap<>();
		assertEquals(200, app.request("GET", WebApp.SITE + ".localhost", "/DisplayInputTrialSpace.action?plan=3", null, site).status);
		Response ordered = app.request("POST", WebApp.SITE + ".localhost", "/CompleteTrialOrder.action",
				"spaceOrderItem.space.key=" + key + "&spaceOrderItem.space.name=Order&spaceOrderItem.licence.licenceTypeId=3"
						+ "&spaceOrderItem.ownerUser.userId=boss&spaceOrderItem.ownerUser.name=Boss"
						+ "&spaceOrderItem.ownerUser.mailAddress=" + WebApp.enc("boss@" + key + ".example"),
				site);
		assertEquals(ordered.toString(), 200, ordered.status);
		String authKey = app.one("SELECT auth_key FROM space_order WHERE space_key = ?", key);
		assertNotNull(authKey);
		// Completing the order only stores it with an auth key; no space exists yet.
		assertNull(app.one("SELECT id FROM space WHERE space_key = ?", key));
		// The finally block removes the space and the order even when an assertion fails.
		try {
			Response wrong = app.request("GET", WebApp.SITE + ".localhost", "/AuthSpaceOrder.action?key=" + key + "&authKey=nope", null,
					new LinkedHashMap<>());
			assertTrue(wrong.body, wrong.body.contains("The confirmation key is invalid or has expired."));
			// The wrong key must not create the space as a side effect.
			assertNull(app.one("SELECT id FROM space WHERE space_key = ?", key));
			Response confirmed = app.request("GET", WebApp.SITE + ".localhost", "/AuthSpaceOrder.action?key=" + key + "&authKey=" + authKey,
					null, new LinkedHashMap<>());
			assertEquals(confirmed.toString(), 200, confirmed.status);
			assertTrue(confirmed.body, confirmed.body.contains("href=\"http://" + key + ".localhost:" + app.port + "/backlog/LoginDisplay.action"));
			assertNotNull(app.one("SELECT id FROM space WHERE space_key = ?", key));
			assertTrue(app.mailTo("boss@" + key + ".example").contains("Login ID:  boss"));
		} finally {
			app.deleteSpace(key);
		}
	}

	@Test
	public void theSetupWizardRefusesTheLicenceKey() throws Exception {
		// The request goes to the bare localhost host rather than a space's host, and the wizard
		// answers with its form again, keeping the licence.key field.
		Response r = app.request("POST", "localhost", "/SetupDisplayInputOwner.action",
				"baseUrl=" + WebApp.enc("http://localhost:" + app.port) + "&licence.key=" + WebApp.enc("AAAA-BBBB-CCCC-DDDD"),
				new LinkedHashMap<>());
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body.contains("The licence key is invalid."));
		assertTrue(r.body.contains("name=\"licence.key\""));
	}
}
