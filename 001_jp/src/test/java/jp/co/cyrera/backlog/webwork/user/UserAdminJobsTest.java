/*
 * Tests the administrator's user pages and supplies the helpers the other user tests import
 * statically: making a project over XML-RPC, adding a user and reading the password from the
 * welcome mail, finding a user's row id, logging in, and requiring status 200. Each helper takes
 * the WebApp as a parameter, so every test class passes its own app. Most checks pair the HTML or
 * JSON answer with a direct SQL query scoped to the app's space.
 */
package jp.co.cyrera.backlog.webwork.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The administrator's user list, add (with its mail), onboarding add, edit, password, delete; revoked admin rights. */
public class UserAdminJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Appended to add-user form bodies so they carry the default image path as user.icon.
	 */
	static final String ICON = "&user.icon=%2Fimages%2Fno_user_32.png";

	/** a project made over the XML-RPC admin API, as a client of the app makes one; answers its id */
	public static String addProject(WebApp app, String key) throws Exception {
		String call = "<?xml version=\"1.0\"?><methodCall><methodName>backlog.admin.addProject</methodName><params><param><value><struct>"
				+ "<member><name>key</name><value><string>" + key + "</string></value></member>"
				+ "<member><name>name</name><value><string>" + key + "</string></value></member>"
				+ "</struct></value></param></params></methodCall>";
		Map<String, String> headers = new LinkedHashMap<>();
		// The call authenticates with HTTP Basic as the app's owner; ok() fails the test on any
		// status but 200.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((app.owner + ":" + app.password).getBytes(StandardCharsets.UTF_8)));
		ok(app.send("POST", app.host(), "/XML-RPC", "text/xml", call.getBytes(StandardCharsets.UTF_8), headers, new LinkedHashMap<>()));
		// The id is read from the database, scoped to this app's space key, rather than parsed
		// from the XML-RPC answer.
		return app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = ?", app.key, key);
	}

	/** a user added on the administrator's page; answers the password of the welcome mail */
	public static String addUser(WebApp app, String userId, int roleType) throws Exception {
		ok(app.post("/EditUserAdd.action", "user.userId=" + userId + "&user.name=" + userId + "&user.mailAddress=" + userId + "%40example.com&user.roleType="
				+ roleType + ICON));
		// The regex takes the first run of non-blank characters after "Password:" and its spaces,
		// so a mail line "Password:  k3y9" yields k3y9.
		return find(app.mailTo(userId + "@example.com"), "Password: +(\\S+)");
	}

	public static String userRowId(WebApp app, String userId) throws Exception {
		// Scoping by space_key matches only the user with this login id in this app's space.
		return app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key, userId);
	}

	public static Map<String, String> login(WebApp app, String userId, String password) throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		// A good login answers 302 and its session lands in the returned cookie map; any other
		// status fails the test here.
		assertEquals(302, app.request("POST", app.host(), "/Login.action", "userId=" + userId + "&password=" + WebApp.enc(password), cookies).status);
		return cookies;
	}

	public static Response ok(Response r) {
		// The response's toString becomes the failure message, so a failed check shows the
		// response.
		assertEquals(r.toString(), 200, r.status);
		return r;
	}

	public static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// With no match the searched text becomes the failure message; with a match, group 1 of
		// the first match is returned.
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void theAdministratorListsAddsEditsAndDeletesUsers() throws Exception {
		assertTrue(ok(app.get("/EditUser.action")).body.contains("EditUserListUserAsync.action"));
		assertTrue(ok(app.get("/EditUserDisplayAddInput.action")).body.contains("name=\"user.userId\""));
		Response added = ok(app.post("/EditUserAdd.action", "user.userId=alice&user.name=Alice&user.mailAddress=alice%40example.com&user.roleType=94" + ICON));
		assertTrue(added.body, added.body.contains("alice (Alice, alice@example.com)"));
		String mail = app.mailTo("alice@example.com");
		assertTrue(mail, mail.contains("Login ID:  alice"));
		String id = userRowId(app, "alice");
		// no mail setting posted: the new user keeps mail on
		assertEquals("1", app.one("SELECT mail + 0 FROM mail WHERE user_id = ?", Integer.valueOf(id)));
		Response list = ok(app.get("/EditUserListUserAsync.action?q.limit=20&q.offset=0"));
		assertTrue(list.body, list.body.contains("\"userId\":\"alice\""));

		assertTrue(ok(app.get("/EditUserDisplayUpdateInput.action?user.id=" + id)).body.contains("value=\"alice@example.com\""));
		ok(app.post("/EditUserUpdate.action", "user.id=" + id + "&userOriginalData.name=Alice+B&userOriginalData.mailAddress=alice%40example.com"
				+ "&userOriginalData.icon=%2Fimages%2Fno_user_32.png&user.roleType=84"));
		assertEquals("Alice B", app.one("SELECT name FROM users WHERE id = ?", Integer.valueOf(id)));
		assertEquals("84", app.one("SELECT role_type FROM users WHERE id = ?", Integer.valueOf(id)));
		String updatedBy = app.one("SELECT updated_user_id FROM users WHERE id = ?", Integer.valueOf(id));
		// (?s) lets .* cross line breaks and [^}]* keeps the search inside alice's JSON object, so
		// updatedUserId must sit in her row and equal the column just read.
		assertTrue(ok(app.get("/EditUserListUserAsync.action?q.limit=20&q.offset=0")).body
				.matches("(?s).*\"userId\":\"alice\"[^}]*\"updatedUserId\":" + updatedBy + ",.*"));

		ok(app.get("/EditUserDisplayChangePassword.action?user.id=" + id));
		assertTrue(ok(app.post("/EditUserUpdatePassword.action", "user.id=" + id + "&user.password=secret123&confirmPassword=secret123")).body
				.contains("<p id=\"saved\">alice ("));
		// login() asserts the 302, so this line proves the new password works.
		login(app, "alice", "secret123");

		ok(app.post("/EditUserDelete.action", "user.id=" + id));
		// Deletion keeps the row with disabled set to 1, and alice drops out of the list.
		assertEquals("1", app.one("SELECT disabled FROM users WHERE id = ?", Integer.valueOf(id)));
		assertFalse(ok(app.get("/EditUserListUserAsync.action?q.limit=20&q.offset=0")).body.contains("\"userId\":\"alice\""));
		// A disabled user's login answers 200 rather than the 302 of a good login.
		assertEquals(200, app.request("POST", app.host(), "/Login.action", "userId=alice&password=secret123", new LinkedHashMap<>()).status);
	}

	@Test
	public void aUserAddedFromAProjectsOnboardingJoinsTheProject() throws Exception {
		String project = addProject(app, "ONB");
		// The onboarding form carries the project id in a myProjectId field, posted back below
		// together with projectIds.
		assertTrue(ok(app.get("/DisplayAddInputForOnboarding.action?projectId=" + project)).body.contains("name=\"myProjectId\" value=\"" + project + "\""));
		ok(app.post("/EditUserAdd.action", "user.userId=bob&user.name=Bob&user.mailAddress=bob%40example.com&user.roleType=94&projectIds=" + project
				+ "&myProjectId=" + project + ICON));
		assertTrue(app.mailTo("bob@example.com").contains("Login ID:  bob"));
		assertEquals("1", app.one("SELECT COUNT(*) FROM project_user WHERE project_id = ? AND user_id = ?", Integer.valueOf(project),
				Integer.valueOf(userRowId(app, "bob"))));
	}

	@Test
	public void aDuplicateLoginIdEmptyFieldsOrAnUnknownRoleAreRefused() throws Exception {
		addUser(app, "dave", 94);
		Response dup = ok(app.post("/EditUserAdd.action", "user.userId=dave&user.name=Other&user.mailAddress=other%40example.com&user.roleType=94" + ICON));
		// A repeated login id is a field error on a 200 page, and the count of dave stays 1.
		assertTrue(dup.body, dup.body.contains("data-field=\"user.userId\""));
		assertEquals("1", app.one("SELECT COUNT(*) FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'dave'", app.key));
		// An empty id and name, a mail address without a domain and role -1 must each give their
		// own field error.
		Response empty = ok(app.post("/EditUserAdd.action", "user.userId=&user.name=&user.mailAddress=nobody&user.roleType=-1" + ICON));
		for (String field : new String[] { "user.userId", "user.name", "user.mailAddress", "user.roleType" }) {
			assertTrue(empty.body, empty.body.contains("data-field=\"" + field + "\""));
		}
	}

	@Test
	public void anAdministratorWhoDropsOwnAdminRightsLeavesTheAdministration() throws Exception {
		// carol, added with role 255, edits her own row to role 94 in her own session; the answer
		// marks the rights as revoked and the admin list then answers 404 for her.
		Map<String, String> carol = login(app, "carol", addUser(app, "carol", 255));
		String id = userRowId(app, "carol");
		Response revoked = ok(app.request("POST", app.host(), "/EditUserUpdate.action", "user.id=" + id + "&userOriginalData.name=Carol"
				+ "&userOriginalData.mailAddress=carol%40example.com&userOriginalData.icon=%2Fimages%2Fno_user_32.png&user.roleType=94", carol));
		assertTrue(revoked.body, revoked.body.contains("id=\"adminRevoked\""));
		assertEquals(404, app.request("GET", app.host(), "/EditUser.action", null, carol).status);
	}
}
