/*
 * Exercises a user's SSH keys through the form page and the AJAX endpoints. Two keys are added,
 * listed by memo, and one is deleted by the id the AJAX add returns. newKey() builds a fresh
 * random key for each call, so keys collide only where a test reuses one on purpose, as the
 * repeated-key check does.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** SSH keys for Git: add two, list, delete one; a malformed key is refused. */
public class SshKeyJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** an ed25519 public key line as ssh-keygen writes it, with a new random key */
	static String newKey() throws Exception {
		byte[] point = new byte[32];
		new SecureRandom().nextBytes(point);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blob);
		// Each field of the blob is length-prefixed with a 4-byte big-endian int: 11 for the 11
		// characters of ssh-ed25519, then 32 for the key bytes.
		out.writeInt(11);
		out.writeBytes("ssh-ed25519");
		out.writeInt(32);
		out.write(point);
		// The line holds type, Base64 blob and a comment, and is URL-encoded so it can go straight
		// into a form body.
		return WebApp.enc("ssh-ed25519 " + Base64.getEncoder().encodeToString(blob.toByteArray()) + " me@laptop");
	}

	@Test
	public void aUserAddsListsAndDeletesSshKeys() throws Exception {
		assertTrue(ok(app.get("/EditUserSshKey.action")).body.contains("name=\"userSshKey.content\""));
		assertTrue(ok(app.post("/EditUserSshKeyUpdate.action", "userSshKey.memo=laptop&userSshKey.content=" + newKey())).body.contains("class=\"message\""));
		JSONObject second = new JSONObject(ok(app.post("/AddUserSshKey.action", "userSshKey.memo=desktop&userSshKey.content=" + newKey())).body);
		assertTrue(second.getString("fingerprint"), !second.getString("fingerprint").isEmpty());
		String keys = ok(app.get("/GetUserSshKeys.action")).body;
		assertTrue(keys, keys.contains("\"memo\":\"laptop\"") && keys.contains("\"memo\":\"desktop\""));
		// Deletion answers 204 with no body; the list afterwards must keep laptop and lose
		// desktop.
		assertEquals(204, app.post("/DeleteUserSshKey.action", "userSshKey.id=" + second.getInt("id")).status);
		keys = ok(app.get("/GetUserSshKeys.action")).body;
		assertTrue(keys, keys.contains("\"memo\":\"laptop\"") && !keys.contains("\"memo\":\"desktop\""));
	}

	@Test
	public void aMalformedOrRepeatedKeyIsRefused() throws Exception {
		// The form page reports malformed content as a field error inside a 200 page, while the
		// AJAX add answers 400.
		Response page = ok(app.post("/EditUserSshKeyUpdate.action", "userSshKey.memo=bad&userSshKey.content=ssh-ed25519+bm90IGEga2V5"));
		assertTrue(page.body, page.body.contains("data-field=\"userSshKey.content\""));
		Response ajax = app.post("/AddUserSshKey.action", "userSshKey.memo=bad&userSshKey.content=hello");
		assertEquals(400, ajax.status);
		String key = newKey();
		ok(app.post("/AddUserSshKey.action", "userSshKey.memo=once&userSshKey.content=" + key));
		// The same key posted a second time is refused with 400, even under a new memo.
		assertEquals(400, app.post("/AddUserSshKey.action", "userSshKey.memo=twice&userSshKey.content=" + key).status);
	}
}
