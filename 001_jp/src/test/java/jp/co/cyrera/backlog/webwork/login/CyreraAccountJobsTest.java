/*
 * Checks the pages for signing in through an external account service and for linking one's own
 * account to it, both with the space's use_cyrera_account flag off and with it on. With 0, the
 * sign-in pages render a disabled notice and the linking pages answer 404. With 1, the sign-in and
 * callback pages render their unavailable and error notices and the own-link pages render. The
 * third test flips the flag and inserts an account row directly, then restores both in finally,
 * because all tests share the app and its space.
 */
package jp.co.cyrera.backlog.webwork.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Sign-in through the account service and the link of one's own account: the service is never reachable here, so the
 * sign-up left the space without it; its pages say so or are not found. The launcher token and the account icon of a
 * user without a linked account.
 */
public class CyreraAccountJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void signInThroughTheAccountServiceIsOffInTheSpace() throws Exception {
		// Precondition for the rest of the test: the flag is 0 as the space was set up.
		assertEquals("0", app.one("SELECT use_cyrera_account FROM space WHERE space_key = ?", app.key));
		// Each request uses an empty cookie map, so the pages are reached without a session, and
		// both still answer 200 with the disabled marker.
		for (String path : new String[] { "/CyreraAccountAuthentication.action", "/CyreraAccountAuthenticationCallback.action?code=c&state=s" }) {
			Response page = app.request("GET", app.host(), path, null, new LinkedHashMap<>());
			assertEquals(page.toString(), 200, page.status);
			assertTrue(page.body, page.body.contains("id=\"disabled\""));
		}
		// Switching users and starting a link are all 404 while the flag is off, both for GET and,
		// below, for the POST of the link form.
		for (String action : new String[] { "CyreraAccountSwitchUserDisplay", "CyreraAccountSwitchUser", "CyreraAccountConnectDisplay" }) {
			assertEquals(action, 404, app.get("/" + action + ".action").status);
		}
		Response connect = app.post("/CyreraAccountConnect.action", "userId=owner&password=" + WebApp.enc(app.password));
		assertEquals(404, connect.status);
	}

	@Test
	public void ownAccountPagesAreNotFoundAndTokenAndIconAnswerForAnUnlinkedUser() throws Exception {
		// Every page for managing one's own link is 404 while the flag is off.
		for (String action : new String[] { "EditCyreraAccount", "EditCyreraAccountConnect", "EditCyreraAccountDisconnect", "ConfirmDisplay",
				"EditCyreraAccountConfirm", "ConnectedDisplay" }) {
			assertEquals(action, 404, app.get("/" + action + ".action").status);
		}
		// For a user without a linked account, the launcher token comes back with expire 0.
		assertEquals(0, new JSONObject(app.get("/LaunchboxToken.action").body).getInt("expire"));
		String userId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		// userId here is the owner's numeric row id, not the login id.
		Response icon = app.get("/CyreraAccountIcon.action?userId=" + userId);
		assertEquals(302, icon.status);
		// Without a linked account the icon redirects to a placeholder image; the full address is
		// checked, then fetched to show the target exists as a GIF.
		assertEquals("http://" + app.host() + ":" + app.port + "/backlog/images/null-20.gif", icon.location);
		Response image = app.get("/images/null-20.gif");
		assertEquals(200, image.status);
		assertEquals("image/gif", image.contentType);
	}

	@Test
	public void aSpaceUsingTheServiceShowsTheRefusalAndTheOwnLinkPages() throws Exception {
		String userId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		// Flips the flag for this space only; the finally block sets it back to 0.
		app.update("UPDATE space SET use_cyrera_account = 1 WHERE space_key = ?", app.key);
		try {
			Response signIn = app.request("GET", app.host(), "/CyreraAccountAuthentication.action", null, new LinkedHashMap<>());
			// With the flag on, sign-in renders the unavailable notice and the callback an error,
			// both with status 200.
			assertTrue(signIn.body, signIn.status == 200 && signIn.body.contains("id=\"unavailable\""));
			Response back = app.request("GET", app.host(), "/CyreraAccountAuthenticationCallback.action?code=c&state=s", null, new LinkedHashMap<>());
			assertTrue(back.body, back.status == 200 && back.body.contains("class=\"error\""));
			for (String action : new String[] { "EditCyreraAccount", "ConfirmDisplay", "ConnectedDisplay" }) {
				assertEquals(action, 200, app.get("/" + action + ".action").status);
			}
			// Links the owner by copying their space, name and mail into a new account row whose
			// account id is acct-1.
			app.update("INSERT INTO cyrera_account (space_id, user_id, cyrera_id, unique_id, name, mail_address, synchronize)"
					+ " SELECT space_id, id, 'acct-1', 'u1', name, mail_address, 1 FROM users WHERE id = ?", Integer.valueOf(userId));
			Response icon = app.get("/CyreraAccountIcon.action?userId=" + userId);
			// Once the account is linked, the icon address is built from its account id.
			assertTrue(icon.location, icon.location.endsWith("/icons/acct-1/default.png"));
		} finally {
			// The link row is removed first and then the flag is reset, so the state the other
			// tests expect comes back even when an assertion above failed.
			app.update("DELETE FROM cyrera_account WHERE user_id = ?", Integer.valueOf(userId));
			app.update("UPDATE space SET use_cyrera_account = 0 WHERE space_key = ?", app.key);
		}
	}
}
