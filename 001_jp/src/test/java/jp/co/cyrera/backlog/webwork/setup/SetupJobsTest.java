/*
 * Drives the setup wizard over HTTP with the Host header set to localhost. The setup helper sends
 * a GET when the body is null and a POST otherwise, each time with an empty header map. The data
 * folders are created first so that the start page reports no error. After the proposed base URL
 * is checked, a complete form is posted to the confirm step and to the complete step, and the
 * space count must not change.
 */
package jp.co.cyrera.backlog.webwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The on-premise setup wizard: data folders checked, base URL proposed from the settings, and every later step
 * refusing a licence key that does not decode (no real key can be made here).
 */
public class SetupJobsTest {

	@ClassRule
	public static WebApp app = new WebApp();

	private static Response setup(String path, String body) throws Exception {
		return app.request(body == null ? "GET" : "POST", "localhost", path, body, new LinkedHashMap<>());
	}

	@Test
	public void theWizardChecksFoldersProposesTheUrlAndRefusesTheKeyAtEachStep() throws Exception {
		// Both folder paths come from the environment settings; if they were missing, the start
		// page would show an error block.
		new File(Backlog.getEnvProperty("data.image")).mkdirs();
		new File(Backlog.getEnvProperty("data.lucene")).mkdirs();
		Response start = setup("/Setup.action", null);
		assertEquals(start.toString(), 200, start.status);
		assertTrue(start.body, start.body.contains("/SetupDisplayInputSpace.action") && !start.body.contains("class=\"error\""));

		Response space = setup("/SetupDisplayInputSpace.action", null);
		// The proposed base URL is built from the request's host and the app's port.
		assertTrue(space.body, space.body.contains("name=\"baseUrl\" value=\"http://localhost:" + app.port + "\""));

		// The count is read before the steps so that the final check proves neither step created a
		// space.
		String spaces = app.one("SELECT COUNT(*) FROM space");
		for (String step : new String[] { "/SetupConfirm.action", "/SetupComplete.action" }) {
			Response refused = setup(step, "baseUrl=" + WebApp.enc("http://localhost:" + app.port) + "&space.baseUrl=" + WebApp.enc("http://localhost/backlog/")
					+ "&space.name=Setup&owner.userId=admin&owner.name=Admin&owner.password=secret123&licence.key=" + WebApp.enc("AAAA-BBBB"));
			assertEquals(refused.toString(), 200, refused.status);
			assertTrue(step + refused.body, refused.body.contains("The licence key is invalid.") && refused.body.contains("name=\"licence.key\""));
		}
		assertEquals(spaces, app.one("SELECT COUNT(*) FROM space"));
	}
}
