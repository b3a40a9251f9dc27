/*
 * Drives one user's own settings pages through HTTP requests to an app started once for the class,
 * checking both the rendered pages and the rows left in the users and user_profile tables. Class
 * setup adds pat, takes the password from the welcome mail and logs in, and every request then
 * goes through as() with pat's cookies. The password test rewrites the shared password and
 * session, so the other tests keep working whichever order JUnit runs them in.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** A user's own profile, password, quick profile edit, language and time zone, icon chooser. */
public class ProfileJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static String password;

	static Map<String, String> pat;

	@BeforeClass
	public static void addPat() throws Exception {
		password = addUser(app, "pat", 84);
		pat = login(app, "pat", password);
	}

	static Response as(String path, String body) throws Exception {
		// A null body makes a GET and any other body a POST, so as(path, null) fetches a form and
		// a form string submits it.
		return app.request(body == null ? "GET" : "POST", app.host(), path, body, pat);
	}

	@Test
	public void aUserEditsOwnProfileLanguageAndIcon() throws Exception {
		assertTrue(ok(as("/EditProfile.action", null)).body.contains("value=\"pat@example.com\""));
		Response icons = ok(as("/IconChooser.action", null));
		assertTrue(icons.body, icons.body.contains("data-icon=\"icons/1_blue.png\"") && icons.body.contains("data-icon=\"icons/2_green.png\""));
		// One post changes name, mail, icon and profile together; the queries below read each part
		// back from its own table.
		ok(as("/EditProfileUpdate.action", "userOriginalData.name=Pat+Lee&userOriginalData.mailAddress=pat%40example.com&userOriginalData.icon=icons%2F2_green.png"
				+ "&profile.location=Osaka&profile.biography=Hello&profileUrl=https%3A%2F%2Fexample.com%2Fpat&useShortcutKey=true"));
		String id = userRowId(app, "pat");
		assertEquals("Pat Lee", app.one("SELECT name FROM users WHERE id = ?", Integer.valueOf(id)));
		assertEquals("icons/2_green.png", app.one("SELECT icon FROM users WHERE id = ?", Integer.valueOf(id)));
		assertEquals("Osaka", app.one("SELECT location FROM user_profile WHERE user_id = ?", Integer.valueOf(id)));

		// profileUrl is posted twice, the second one empty, and the call must still succeed while
		// the location moves from Osaka to Kyoto. The JSON answer escapes slashes, hence the
		// backslashes in the expected URL.
		Response light = ok(as("/EditLightProfile.action", "profile.location=Kyoto&profile.biography=Hi+there&profileUrl=https%3A%2F%2Fexample.org%2F&profileUrl="));
		assertTrue(light.body, light.body.contains("\"biographyRender\"") && light.body.contains("https:\\/\\/example.org\\/"));
		assertEquals("Kyoto", app.one("SELECT location FROM user_profile WHERE user_id = ?", Integer.valueOf(id)));

		ok(as("/ChangeUserLocale.action", null));
		ok(as("/ChangeUserLocaleUpdate.action", "user.lang=ja&user.timezone=Asia%2FTokyo&forceUtf8=true"));
		// CONCAT joins both columns into one value, so a single query checks lang and timezone
		// together.
		assertEquals("ja Asia/Tokyo", app.one("SELECT CONCAT(lang, ' ', timezone) FROM users WHERE id = ?", Integer.valueOf(id)));
	}

	@Test
	public void theQuickProfileEditRefusesAUrlThatIsNone() throws Exception {
		Response bad = as("/EditLightProfile.action", "profile.location=Nara&profileUrl=not+a+url");
		// A bad URL gets status 400 and an error whose field is named profileUrl_0.
		assertEquals(bad.toString(), 400, bad.status);
		assertTrue(bad.body, bad.body.contains("\"fieldName\":\"profileUrl_0\""));
	}

	@Test
	public void aUserChangesOwnPasswordOnlyWithTheCurrentOne() throws Exception {
		assertTrue(ok(as("/EditProfileDisplayChangePassword.action", null)).body.contains("name=\"currentPassword\""));
		Response wrong = ok(as("/EditProfileUpdatePassword.action", "currentPassword=wrong&password=newpass1&confirmPassword=newpass1"));
		// A wrong current password still gives a 200 page; the refusal shows only as a field error
		// on currentPassword.
		assertTrue(wrong.body, wrong.body.contains("data-field=\"currentPassword\""));
		Response changed = ok(as("/EditProfileUpdatePassword.action", "currentPassword=" + WebApp.enc(password) + "&password=newpass1&confirmPassword=newpass1"));
		assertTrue(changed.body, changed.body.contains("id=\"changed\""));
		// Other tests read these statics, so they move to the new password and a fresh session.
		password = "newpass1";
		pat = login(app, "pat", "newpass1");
	}
}
