/*
 * Covers the consent page an OAuth2 client sends a user to, granting or denying there, and the
 * list of granted applications with revocation. The client and its English description are
 * inserted before the tests and deleted after them, description first. ask() opens the consent
 * page for that client with a given state and returns the code_id from its form, which the grant
 * and deny posts send back. An access token row is inserted directly so that the list has an
 * entry.
 */
package jp.co.cyrera.backlog.webwork.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The consent page of an OAuth2 client, grant and deny; the applications a user has granted, and their revocation. Clients
 * are the operator's data (no page makes them) and the token endpoint is not part of the app: the test writes both rows.
 */
public class OAuth2JobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * The redirect URI stored on the client; the tests only read the links rendered with it and
	 * never contact it.
	 */
	private static final String CALLBACK = "http://localhost:1/callback";

	private static String client;

	@BeforeClass
	public static void client() throws Exception {
		// The id carries the space key, so it differs for each app instance.
		client = "webtest-" + app.key;
		app.update("INSERT INTO oauth2_client (client_id, client_type, client_secret, grant_type, redirect_uri, default_lang, disabled)"
				+ " VALUES (?, 1, 'secret', 'authorization_code', ?, 'en', false)", client, CALLBACK);
		app.update("INSERT INTO oauth2_client_description (client_id, lang, name, site_uri, description) VALUES (?, 'en', 'Calendar Sync',"
				+ " 'http://localhost:1/', 'Copies your issues')", client);
	}

	@AfterClass
	public static void removeClient() throws Exception {
		// The description row is deleted before the client row it belongs to.
		app.update("DELETE FROM oauth2_client_description WHERE client_id = ?", client);
		app.update("DELETE FROM oauth2_client WHERE client_id = ?", client);
	}

	private static String ask(String state) throws Exception {
		// redirect_uri is form-encoded and must equal CALLBACK; the page must show the client's
		// description.
		Response consent = app.get("/OAuth2AccessRequest.action?response_type=code&client_id=" + client + "&redirect_uri=" + WebApp.enc(CALLBACK)
				+ "&state=" + state);
		assertEquals(consent.toString(), 200, consent.status);
		assertTrue(consent.body, consent.body.contains("Copies your issues"));
		// code_id is matched as word characters only.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"code_id\" value=\"(\\w+)\"").matcher(consent.body);
		assertTrue(consent.body, m.find());
		return m.group(1);
	}

	@Test
	public void grantRedirectsWithTheCodeAndDenyDeletesIt() throws Exception {
		String codeId = ask("s1");
		Response granted = app.post("/OAuth2AccessRequestGrant.action", "code_id=" + codeId);
		// The code itself is read from the database by that id and must appear in the grant page's
		// link back to the callback, with state s1 after it as &amp;state.
		String code = app.one("SELECT code FROM oauth2_authorization_code WHERE id = ?", codeId);
		assertTrue(granted.body, granted.body.contains("href=\"" + CALLBACK + "?code=" + code + "&amp;state=s1\""));

		// A second request by the same client and user gives back the same code_id.
		assertEquals(codeId, ask("s2"));
		Response denied = app.post("/OAuth2AccessRequestDeny.action", "code_id=" + codeId);
		assertEquals(200, denied.status);
		// Denying links to the client's site address and deletes the code row, after which a grant
		// with that id is 404.
		assertTrue(denied.body, denied.body.contains("href=\"http://localhost:1/\""));
		assertNull(app.one("SELECT code FROM oauth2_authorization_code WHERE id = ?", codeId));
		assertEquals(404, app.post("/OAuth2AccessRequestGrant.action", "code_id=" + codeId).status);
	}

	@Test
	public void anUnknownClientOrAnotherRedirectIsNotFoundAndAnonymousUsersLogInFirst() throws Exception {
		// An unknown client and a redirect other than the stored one are both 404 for a logged-in
		// user.
		assertEquals(404, app.get("/OAuth2AccessRequest.action?response_type=code&client_id=nobody").status);
		assertEquals(404, app.get("/OAuth2AccessRequest.action?response_type=code&client_id=" + client + "&redirect_uri="
				+ WebApp.enc("http://localhost:2/other")).status);
		// Without cookies the page redirects to log-in, carrying the full asked address, encoded,
		// in the url parameter.
		Response anonymous = app.request("GET", app.host(), "/OAuth2AccessRequest.action?response_type=code&client_id=" + client, null,
				new LinkedHashMap<>());
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location, anonymous.location.contains("?url=" + WebApp.enc("http://" + app.host() + ":" + app.port + "/backlog/OAuth2AccessRequest.action?")));
	}

	@Test
	public void grantedApplicationsAreListedAndRevoked() throws Exception {
		String userId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		// A token row links the owner to the client; the access token carries the space key and is
		// also the id the revoke post sends.
		app.update("INSERT INTO oauth2_access_token (user_id, oauth2_client_id, access_token, refresh_token, created, updated)"
				+ " VALUES (?, ?, ?, 'refresh', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", Integer.valueOf(userId), client, "token" + app.key);
		Response list = app.get("/EditApplications.action");
		assertEquals(list.toString(), 200, list.status);
		// The list is embedded as HTML-escaped JSON, hence the &quot; entities.
		assertTrue(list.body, list.body.contains("&quot;name&quot;:&quot;Calendar Sync&quot;"));
		// Revocation answers 204 and deletes the token row; the list then holds an empty
		// applications array.
		assertEquals(204, app.post("/EditApplicationsCancel.action", "id=token" + app.key).status);
		assertNull(app.one("SELECT id FROM oauth2_access_token WHERE access_token = ?", "token" + app.key));
		assertTrue(app.get("/EditApplications.action").body.contains("&quot;applications&quot;:[]"));
	}
}
