/*
 * Walks the whole password reset in one cookie map: ask for a reminder, read the link out of the
 * mail the app recorded, open it, set a new password, then log in. The reminder answers an unknown
 * login id with the same sent notice as a real one, and only the real one adds a mail. Afterwards
 * the link is spent, the session held in app's own cookies no longer reaches the dashboard, and
 * only the new password works.
 */
package jp.co.cyrera.backlog.webwork.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The password reminder mail, its link, the new password; the owner's other sessions end and the old password is refused. */
public class PasswordResetJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void theMailedLinkSetsANewPasswordAndEndsOtherSessions() throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		assertEquals(200, app.request("GET", app.host(), "/PasswordReminderDisplay.action", null, cookies).status);
		// The mail count before both posts, so that exactly one new mail can be asserted after
		// them.
		int mails = app.mails().length;
		Response unknown = app.request("POST", app.host(), "/PasswordReminder.action", "userId=nobody", cookies);
		assertTrue(unknown.body, unknown.body.contains("id=\"sent\""));
		// The unknown id got the same notice but no mail; only the owner's request raises the
		// count by one.
		Response sent = app.request("POST", app.host(), "/PasswordReminder.action", "userId=owner", cookies);
		assertTrue(sent.body, sent.body.contains("id=\"sent\""));
		assertEquals(mails + 1, app.mails().length);
		// The owner's mail address is built from the login id and the space key.
		String mail = app.mailTo(app.owner + "@" + app.key + ".example");
		// The verification id is the run of word characters after id= in the mailed link.
		String id = LoginJobsTest.find(mail, "/DoVerification\\.action\\?id=(\\w+)");
		assertTrue(mail, mail.contains("http://" + app.host() + ":" + app.port + "/backlog/DoVerification.action?id="));

		Response wrongLink = app.request("GET", app.host(), "/DoVerification.action?id=nope", null, cookies);
		assertTrue(wrongLink.body, wrongLink.body.contains("<title>Error</title>"));
		Response form = app.request("GET", app.host(), "/DoVerification.action?id=" + id, null, cookies);
		// A valid link shows the form with the owner's login id.
		assertTrue(form.body, form.body.contains("<span id=\"loginId\">owner</span>"));
		// a confirmation that differs is refused and leaves the link usable
		Response mismatch = app.request("POST", app.host(), "/ChangePassword.action", "id=" + id + "&password=n3wSecret&confirmPassword=other",
				cookies);
		// The mismatch is marked on the confirmPassword field and shows no changed notice.
		assertTrue(mismatch.body, mismatch.body.contains("data-field=\"confirmPassword\"") && !mismatch.body.contains("id=\"changed\""));
		Response changed = app.request("POST", app.host(), "/ChangePassword.action", "id=" + id + "&password=n3wSecret&confirmPassword=n3wSecret",
				cookies);
		assertTrue(changed.body, changed.body.contains("id=\"changed\""));
		// the link is used up, the session that was logged in before ends, the old password is refused
		assertEquals(404, app.request("POST", app.host(), "/ChangePassword.action", "id=" + id + "&password=x&confirmPassword=x",
				cookies).status);
		// app.get uses app's own session, logged in before the change, and now gets a redirect.
		assertEquals(302, app.get("/dashboard").status);
		Response old = app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), cookies);
		assertTrue(old.body, old.body.contains("The login ID or password is incorrect."));
		// The new password logs in, and the cookie map used throughout then reaches the dashboard.
		assertEquals(302, app.request("POST", app.host(), "/Login.action", "userId=owner&password=n3wSecret", cookies).status);
		assertEquals(200, app.request("GET", app.host(), "/dashboard", null, cookies).status);
	}
}
