package jp.co.cyrera.backlog.webwork.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Utility endpoints (job 91): browser error log, help redirect, file-name normalising, analytics start, image proxy. */
public class UtilityJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void aBrowserErrorIsLoggedAndHelpKeysLeadToTheirPages() throws Exception {
		assertEquals(204, app.post("/ReportError.action", "errorMessage=boom&url=" + WebApp.enc("http://x/y.js") + "&lineNumber=3&userAgent=test").status);
		assertTrue(app.get("/help/top").body.contains("id=\"help\" href=\"http://localhost/help/\""));
		assertTrue(app.get("/help/nosuchkey").body.contains("href=\"http://localhost/help/\""));
	}

	@Test
	public void fileNamesAreNormalisedAndAnEmptyListIsABadRequest() throws Exception {
		Response r = app.post("/NormalizeAsync.action", "target=" + WebApp.enc("cafe\u0301.txt") + "&target=plain.txt");
		assertEquals("{\"data\":[\"caf\u00e9.txt\",\"plain.txt\"]}", r.body);
		assertEquals(400, app.post("/NormalizeAsync.action", "").status);
	}

	@Test
	public void analyticsStartsWithTheUserAndSpace() throws Exception {
		Response init = app.get("/mixpanel/init");
		assertTrue(init.body, init.body.startsWith("{\"distinctId\":") && init.body.contains("\"userProfile\":") && init.body.contains("\"spaceSuperProperties\":"));
		assertTrue(app.get("/GetActivatedLicence.action").body.contains("\"Activated Plan Type\""));
		assertTrue(app.get("/GetPlanAfterChange.action").body.startsWith("{"));
	}

	@Test
	public void theImageProxyRefusesStrangersHttpsAndLocalAddresses() throws Exception {
		assertEquals(403, app.request("GET", app.host(), "/proxy/http://example.com/a.png", null, new LinkedHashMap<>()).status);
		assertEquals(404, app.get("/proxy/https://example.com/a.png").status);
		assertEquals(404, app.get("/proxy/http://127.0.0.1:" + app.port + "/backlog/LoginDisplay.action").status);
		assertEquals(404, app.get("/proxy/http://localhost/a.png").status);
	}
}
