/*
 * Runs the space sign-up flows against the site host. signUp opens a form and posts the order in
 * the same cookie map. canCreate asks the JSON-RPC service whether a key is free. The first test
 * needs app.key to already name a space with an order. It derives three fresh keys from it, and
 * its finally block removes the reserved row and the spaces it made. The second test reads that
 * order's auth_key and follows it through login to the dashboard, where the key is used up after
 * one greeting.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The sign-up forms the shared start does not use: the embeddable ones, the key check over JSON-RPC, refused keys;
 * and the dashboard's greeting for the order's key.
 */
public class SpaceSignUpJobsTest {

	@ClassRule
	public static WebApp app = new WebApp();

	private static Response site(String path, String body, Map<String, String> cookies) throws Exception {
		// A null body chooses GET, and any other body chooses POST. The host is WebApp.SITE plus
		// ".localhost", the sign-up site, not the space host that app.host() gives.
		return app.request(body == null ? "GET" : "POST", WebApp.SITE + ".localhost", path, body, cookies);
	}

	/** the form opened, then sent */
	private static Response signUp(String form, String send, String key) throws Exception {
		// The same map goes to both requests, so the order is sent in the session the form opened.
		Map<String, String> session = new LinkedHashMap<>();
		assertEquals(200, site(form, null, session).status);
		return site(send, "spaceOrderItem.space.key=" + WebApp.enc(key) + "&spaceOrderItem.space.name=Embedded&spaceOrderItem.licence.licenceTypeId=10"
				+ "&spaceOrderItem.ownerUser.userId=emma&spaceOrderItem.ownerUser.name=Emma&spaceOrderItem.ownerUser.mailAddress="
				+ WebApp.enc("emma@" + key + ".example"), session);
	}

	private static boolean canCreate(String key) throws Exception {
		// The key is pasted into the JSON text without escaping, so it must not contain a quote or
		// backslash.
		Response r = app.send("POST", WebApp.SITE + ".localhost", "/JSON-RPC", "application/json",
				("{\"id\":1,\"method\":\"spaceOrderRpcService.canCreateSpaceOrder\",\"params\":[\"" + key + "\"]}").getBytes(StandardCharsets.UTF_8),
				new LinkedHashMap<>(), new LinkedHashMap<>());
		assertEquals(r.toString(), 200, r.status);
		// getBoolean throws if the answer has no boolean "result", for example when it holds a
		// JSON-RPC error instead.
		return new JSONObject(r.body).getBoolean("result");
	}

	@Test
	public void embeddedSignUpAndRefusedKeys() throws Exception {
		// The old add-space form no longer renders and only redirects to the trial form.
		Response old = site("/AddSpaceDisplayInputSpace.action", null, new LinkedHashMap<>());
		assertEquals(302, old.status);
		assertTrue(old.location, old.location.contains("/DisplayInputTrialSpace.action"));

		// A one-letter suffix keeps the keys apart from each other and from app.key. For example,
		// "abc" gives "abcf", "abcj" and "abcr".
		String framed = app.key + "f", json = app.key + "j", reserved = app.key + "r";
		try {
			// The key is checked as free here so that the check after the framed sign-up shows the
			// creation took it.
			assertTrue(canCreate(framed));
			assertTrue(!canCreate(app.key));
			Response taken = signUp("/EmbedDisplayInputTrialSpace.action", "/EmbedConfirmTrialOrder.action", app.key);
			// The form is refused with the HTML-escaped message, and the count just below proves
			// no second space was made.
			assertTrue(taken.body, taken.body.contains("The space ID &quot;" + app.key + "&quot; is already in use."));
			assertEquals("1", app.one("SELECT COUNT(*) FROM space WHERE space_key = ?", app.key));
			// a key the operator keeps back
			app.update("INSERT INTO reserved_space_key (space_key, is_regexp) VALUES (?, ?)", reserved, Boolean.FALSE);
			// With is_regexp false the row reserves only this exact key.
			assertTrue(!canCreate(reserved));
			// The plain trial form refuses a reserved key with the same "already in use" text as a
			// taken one.
			assertTrue(signUp("/DisplayInputTrialSpace.action", "/ConfirmTrialOrder.action", reserved).body.contains("is already in use."));
			assertNull(app.one("SELECT id FROM space WHERE space_key = ?", reserved));

			// iframe=true is passed on both steps. The success page links to the new space's own
			// host and port through an AuthKeyLogin URL.
			Response done = signUp("/EmbedDisplayInputTrialSpace.action?iframe=true", "/EmbedConfirmTrialOrder.action?iframe=true", framed);
			assertTrue(done.body, done.body.contains("id=\"spaceUrl\" href=\"http://" + framed + ".localhost:" + app.port + "/backlog/AuthKeyLogin.action?authKey="));
			assertNotNull(app.one("SELECT id FROM space WHERE space_key = ?", framed));
			assertTrue(!canCreate(framed));

			// This send action answers JSON rather than a page, and it carries the space key and
			// the owner's "mailaddress".
			JSONObject registered = new JSONObject(signUp("/EmbedDisplayInputTrialSpace.action", "/EmbedRegisterSpace.action", json).body);
			assertEquals(json, registered.getJSONObject("space").getString("key"));
			assertEquals("emma@" + json + ".example", registered.getJSONObject("owner").getString("mailaddress"));
			assertNotNull(app.one("SELECT id FROM space WHERE space_key = ?", json));
		} finally {
			// This runs even when an assertion fails, so the reserved key and the two spaces do
			// not linger into the other test.
			app.update("DELETE FROM reserved_space_key WHERE space_key = ?", reserved);
			app.deleteSpace(framed);
			app.deleteSpace(json);
		}
	}

	@Test
	public void theDashboardGreetsTheNewOwnerOnceForTheOrdersKey() throws Exception {
		// This is the auth key that app.key's sign-up order still holds.
		String authKey = app.one("SELECT auth_key FROM space_order WHERE space_key = ?", app.key);
		Map<String, String> session = new LinkedHashMap<>();
		Response login = app.request("GET", app.host(), "/AuthKeyLogin.action?authKey=" + authKey, null, session);
		assertEquals(login.toString(), 302, login.status);
		// The redirect carries the auth key on to the dashboard, which needs it to show the
		// greeting.
		assertTrue(login.location, login.location.contains("/dashboard") && login.location.endsWith("?authKey=" + authKey));
		Response dashboard = app.request("GET", app.host(), "/dashboard?authKey=" + authKey, null, session);
		assertTrue(dashboard.body, dashboard.body.contains("<p class=\"message\">Your space has been created. Welcome!</p>"));
		// Showing the greeting clears the order's auth_key.
		assertNull(app.one("SELECT auth_key FROM space_order WHERE space_key = ?", app.key));
		// With the key cleared, the same URL no longer greets.
		assertTrue(!app.request("GET", app.host(), "/dashboard?authKey=" + authKey, null, session).body.contains("Welcome!"));
		// the link logs in once
		assertEquals(200, app.request("GET", app.host(), "/AuthKeyLogin.action?authKey=" + authKey, null, new LinkedHashMap<>()).status);
	}
}
