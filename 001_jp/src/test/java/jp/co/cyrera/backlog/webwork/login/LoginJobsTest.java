/*
 * Logs the owner in through form posts and checks the redirects and cookies that follow, with a
 * fresh cookie map for each scenario so that sessions do not mix. Removing JSESSIONID from a map
 * stands for an ended session and leaves only the autoid remember-me cookie to sign the caller in.
 * login() posts the owner's credentials with any extra form fields appended; find() returns the
 * first group of a regex match and is reused by the password reset test.
 */
package jp.co.cyrera.backlog.webwork.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Password log-in with remember-me, log-out and its quiet variant, the URL asked before log-in, the auth-key log-in. */
public class LoginJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * form must start with & because it is appended straight after the password field.
	 */
	private Response login(Map<String, String> cookies, String form) throws Exception {
		return app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password) + form, cookies);
	}

	@Test
	public void rememberMeLogsInAgainAfterTheSessionEndsUntilLogout() throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		Response login = login(cookies, "&autoLogin=true");
		assertEquals(login.toString(), 302, login.status);
		// autoLogin=true is what makes the answer set the autoid cookie.
		assertTrue(cookies.toString(), cookies.containsKey("autoid"));
		cookies.remove("JSESSIONID");
		// With no session left the dashboard still answers 200, so the autoid cookie alone signed
		// the owner in.
		Response dashboard = app.request("GET", app.host(), "/dashboard", null, cookies);
		assertEquals(dashboard.toString(), 200, dashboard.status);
		cookies.remove("JSESSIONID");
		// The log-in form itself redirects a signed-in caller to the dashboard.
		Response display = app.request("GET", app.host(), "/LoginDisplay.action", null, cookies);
		assertEquals(display.toString(), 302, display.status);
		assertTrue(display.location, display.location.contains("/backlog/dashboard"));

		// Kept before the quiet log-out so the same value can be replayed afterwards.
		String autoId = cookies.get("autoid");
		Response quiet = app.request("GET", app.host(), "/LogoutQuietly.action", null, cookies);
		// The quiet variant answers 200 with an empty body instead of a redirect.
		assertEquals(quiet.toString(), 200, quiet.status);
		assertEquals("", quiet.body);
		Map<String, String> copied = new LinkedHashMap<>();
		copied.put("autoid", autoId);
		// Replaying the old autoid in a fresh map gets a redirect, so log-out voided the stored
		// login, not just the cookie.
		assertEquals(302, app.request("GET", app.host(), "/dashboard", null, copied).status);
	}

	@Test
	public void theUrlAskedBeforeLoginIsRestored() throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		Response asked = app.request("GET", app.host(), "/EditProfile.action?x=a%26b", null, cookies);
		assertEquals(asked.toString(), 302, asked.status);
		// The redirect points at the log-in form; the path after /backlog, which is 8 characters,
		// is requested again with any ;jsessionid path parameter stripped up to the query.
		Response form = app.request("GET", app.host(), asked.location.substring(asked.location.indexOf("/backlog") + 8).replaceAll(";jsessionid=[^?]*", ""), null, cookies);
		// The form's hidden url field holds the asked address HTML-escaped, so &amp; is turned
		// back into & before it is form-encoded into the post.
		Response login = app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password) + "&url="
				+ WebApp.enc(find(form.body, "name=\"url\" value=\"([^\"]*)\"").replace("&amp;", "&")), cookies);
		assertEquals(login.toString(), 302, login.status);
		// The encoded %26 in the query survives the round trip unchanged.
		assertEquals("http://" + app.host() + ":" + app.port + "/backlog/EditProfile.action?x=a%26b", login.location);
		// an address of another host is not followed
		Response other = login(new LinkedHashMap<>(), "&url=" + WebApp.enc("//example.org/x"));
		// A protocol-relative address falls back to the dashboard, which the check expects to be
		// followed by a ; path parameter.
		assertTrue(other.location, other.location.contains("/backlog/dashboard;"));
	}

	@Test
	public void theAuthKeyOfTheSpaceOrderLogsTheOwnerIn() throws Exception {
		// The auth key is read from this space's space_order row.
		String authKey = app.one("SELECT auth_key FROM space_order WHERE space_key = ?", app.key);
		Map<String, String> cookies = new LinkedHashMap<>();
		// A wrong key renders a page with 200 and leaves the caller logged out, as the dashboard
		// redirect shows.
		Response wrong = app.request("GET", app.host(), "/AuthKeyLogin.action?authKey=nope", null, cookies);
		assertEquals(wrong.toString(), 200, wrong.status);
		assertEquals(302, app.request("GET", app.host(), "/dashboard", null, cookies).status);
		Response ok = app.request("GET", app.host(), "/AuthKeyLogin.action?authKey=" + authKey, null, cookies);
		// The right key redirects to the dashboard, and the same cookies then reach it with 200.
		assertEquals(ok.toString(), 302, ok.status);
		assertTrue(ok.location, ok.location.contains("/backlog/dashboard"));
		assertEquals(200, app.request("GET", app.host(), "/dashboard", null, cookies).status);
	}

	/**
	 * Fails with the whole text as message if the pattern does not match; the regex must have a
	 * group 1.
	 */
	static String find(String text, String regex) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
