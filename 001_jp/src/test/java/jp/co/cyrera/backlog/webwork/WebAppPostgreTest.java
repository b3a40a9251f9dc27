package jp.co.cyrera.backlog.webwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Sign-up on a shipped plan, the welcome mail's password, log-in and the dashboard, on PostgreSQL. */
public class WebAppPostgreTest {

	@ClassRule
	public static WebApp app = new WebApp(true, 5);

	@Test
	public void theSignedUpOwnerLogsInWithTheMailedPasswordAndSeesTheDashboard() throws Exception {
		assertEquals("5", app.one("SELECT l.licence_type_id FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key));
		Response dashboard = app.get("/dashboard");
		assertEquals(dashboard.toString(), 200, dashboard.status);
		assertTrue(dashboard.body.contains("id=\"dashboard\"") && dashboard.body.contains("Web Test"));

		Map<String, String> cookies = new LinkedHashMap<>();
		Response login = app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), cookies);
		assertEquals(login.toString(), 302, login.status);
		assertTrue(login.location, login.location.contains("/backlog/dashboard"));
		assertEquals(200, app.request("GET", app.host(), "/dashboard", null, cookies).status);
	}
}
