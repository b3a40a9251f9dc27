/*
 * Drives the personal API key actions through the owner's session and reads their JSON answers.
 * The key list is checked before and after a delete, and the refusals are checked by their 400
 * status.
 */
package jp.co.cyrera.backlog.webwork.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Personal API keys: generate, list, delete; a too long memo and a delete without a key are refused. */
public class ApiKeyJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void twoKeysAreGeneratedListedAndOneIsDeleted() throws Exception {
		assertEquals(200, app.get("/EditApiSettings.action").status);
		JSONObject first = new JSONObject(app.post("/GenerateApiKey.action", "memo=first").body);
		JSONObject second = new JSONObject(app.post("/GenerateApiKey.action", "memo=second").body);
		// A generated key is 64 characters long.
		assertEquals(64, first.getString("apiKey").length());
		assertEquals("second", second.getString("memo"));
		JSONArray list = new JSONArray(app.get("/ApiKeyList.action").body);
		assertEquals(2, list.length());
		// Only the first key is deleted, so the list must keep the second one alone.
		Response deleted = app.post("/DeleteApiKey.action", "apiKey=" + first.getString("apiKey"));
		assertTrue(new JSONObject(deleted.body).getBoolean("result"));
		list = new JSONArray(app.get("/ApiKeyList.action").body);
		assertEquals(1, list.length());
		assertEquals(second.getString("apiKey"), list.getJSONObject(0).getString("apiKey"));
	}

	@Test
	public void aTooLongMemoAndADeleteWithoutKeyAreRefused() throws Exception {
		// A 256-character memo is refused with 400, and the list check below shows nothing was
		// stored.
		Response tooLong = app.post("/GenerateApiKey.action", "memo=" + "m".repeat(256));
		assertEquals(tooLong.toString(), 400, tooLong.status);
		assertFalse(app.get("/ApiKeyList.action").body.contains("mmmm"));
		// A delete with no apiKey parameter is also a 400.
		assertEquals(400, app.post("/DeleteApiKey.action", "").status);
	}
}
