/*
 * Sends the account service's notifications to the running web app as plain HTTP requests and
 * checks their effects in the database. It works on the owner of the space signed up by the shared
 * WebApp on MariaDB with plan 5. The test writes the account link and the user's original data
 * itself, then runs profile update, sign-out and delete in that order, because each step needs the
 * link the earlier ones leave.
 */
package jp.co.cyrera.backlog.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The account service's pushes: Basic credentials of the space's client, profile update, sign-out, delete. The link of the
 * owner to an account is made by the account service, which is never connected here: the test writes it, as its connect
 * leaves it (the link and the user's original data).
 */
public class AccountNotifyJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Adds the Basic header only when a credential is given. A null body sends no body and no
	 * Content-Type, since send writes both only for a non-null body.
	 */
	private static Response push(String method, String path, String credential, String contentType, String body) throws Exception {
		Map<String, String> headers = new LinkedHashMap<>();
		if (credential != null) {
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
		}
		return app.send(method, app.host(), "/cyreraaccount/notify/" + path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
				headers, new LinkedHashMap<>());
	}

	@Test
	public void pushesWithTheClientsCredentialUpdateSignOutAndUnlinkTheAccount() throws Exception {
		String spaceId = app.one("SELECT id FROM space WHERE space_key = ?", app.key);
		Integer userId = Integer.valueOf(app.one("SELECT id FROM users WHERE space_id = ? AND user_id = 'owner'", Integer.valueOf(spaceId)));
		// The client id is built from the space's id and key, and its secret is the MD5 hex of
		// that id, so right is the credential the service expects.
		String clientId = "backlog-" + spaceId + "-" + app.key;
		String right = clientId + ":" + DigestUtils.md5Hex(clientId);
		// Saves the owner's current name, mail address and icon, which the delete at the end is
		// expected to bring back.
		app.update("INSERT INTO user_original_data (user_id, name, mail_address, icon) SELECT id, name, mail_address, icon FROM users WHERE id = ?", userId);
		app.update("INSERT INTO cyrera_account (space_id, user_id, cyrera_id, unique_id, name, mail_address, synchronize) VALUES (?, ?, 'acct1', 'u1',"
				+ " 'Owner', 'owner@example.org', true)", Integer.valueOf(spaceId), userId);

		String json = "{\"unique_id\":\"u2\",\"email\":\"new@example.org\",\"name\":\"New Name\"}";
		assertEquals(401, push("POST", "acct1", null, "application/json", json).status);
		assertEquals(401, push("POST", "acct1", clientId + ":wrong", "application/json", json).status);
		// The refused pushes must leave the account row unchanged.
		assertEquals("Owner", app.one("SELECT name FROM cyrera_account WHERE user_id = ?", userId));
		// A correct credential with a non-JSON content type is rejected with 415 before any
		// update.
		assertEquals(415, push("POST", "acct1", right, "text/plain", json).status);

		// A charset parameter on the JSON type is accepted.
		assertEquals(200, push("POST", "acct1", right, "application/json; charset=UTF-8", json).status);
		assertEquals("New Name", app.one("SELECT name FROM cyrera_account WHERE user_id = ?", userId));
		// The pushed email reaches the users row itself, not only the account link.
		assertEquals("new@example.org", app.one("SELECT mail_address FROM users WHERE id = ?", userId));

		// A token of another client is inserted so that sign-out can be seen removing the user's
		// tokens.
		app.update("INSERT INTO oauth2_access_token (user_id, oauth2_client_id, access_token) VALUES (?, 'some-client', 'token-acct1')", userId);
		assertEquals(200, push("POST", "acct1/signout", right, null, null).status);
		assertNull(app.one("SELECT id FROM oauth2_access_token WHERE user_id = ?", userId));

		assertEquals(200, push("DELETE", "acct1", right, null, null).status);
		assertNull(app.one("SELECT id FROM cyrera_account WHERE user_id = ?", userId));
		// After the unlink, the name and the sign-up mail address from the saved original data are
		// back on the user.
		assertEquals("Owner", app.one("SELECT name FROM users WHERE id = ?", userId));
		assertEquals("owner@" + app.key + ".example", app.one("SELECT mail_address FROM users WHERE id = ?", userId));
	}
}
