/*
 * Checks that a project leader, and no plain member, can add a new user to a project through a
 * JSON endpoint. Setup makes the project LEAD over the admin API, adds nora, makes her a project
 * user and then a leader with the app's default session, and logs her in. The tests post JSON with
 * her cookies or with those of an ordinary user, and check success in the answer, the welcome mail
 * and the project_user table.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** A project leader adds a user to the project. */
public class ProjectLeaderAddsUserJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static String project;

	static Map<String, String> leader;

	@BeforeClass
	public static void makeALeader() throws Exception {
		project = addProject(app, "LEAD");
		String password = addUser(app, "nora", 94);
		String nora = userRowId(app, "nora");
		ok(app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + nora));
		ok(app.post("/AddProjectLeader.action", "projectId=" + project + "&modifiedUserIds=" + nora));
		leader = login(app, "nora", password);
	}

	static Response save(Map<String, String> session, String json) throws Exception {
		// The body goes as UTF-8 JSON with no extra headers, and the session map passed in decides
		// whose request it is.
		return app.send("POST", app.host(), "/AddUserByProjectLeaderSaveAjax.action", "application/json; charset=UTF-8",
				json.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(), session);
	}

	static String user(String userId) {
		return "{\"projectId\":" + project + ",\"userId\":\"" + userId + "\",\"name\":\"" + userId + "\",\"mailAddress\":\"" + userId
				+ "@example.com\",\"roleType\":\"84\",\"icon\":\"/images/no_user_32.png\"}";
	}

	@Test
	public void aProjectLeaderAddsAUserToTheProject() throws Exception {
		Response page = ok(app.request("GET", app.host(), "/AddUserByProjectLeader.action?projectId=" + project, null, leader));
		assertTrue(page.body, page.body.contains("userIconItems"));
		assertEquals("{\"result\":\"success\"}", ok(save(leader, user("olga"))).body);
		assertTrue(app.mailTo("olga@example.com").contains("Login ID:  olga"));
		assertEquals("1", app.one("SELECT COUNT(*) FROM project_user WHERE project_id = ? AND user_id = ?", Integer.valueOf(project),
				Integer.valueOf(userRowId(app, "olga"))));
	}

	@Test
	public void aBadFormIsAnsweredFieldByFieldAndOnlyLeadersMayAdd() throws Exception {
		// nora already exists and the name is blanked, so errors on both user.userId and user.name
		// must appear, inside a 200 answer.
		Response errors = ok(save(leader, user("nora").replace("\"name\":\"nora\"", "\"name\":\"\"")));
		assertTrue(errors.body, errors.body.contains("\"fieldName\":\"user.userId\"") && errors.body.contains("\"fieldName\":\"user.name\""));
		Map<String, String> member = login(app, "pete", addUser(app, "pete", 94));
		// pete is a space user who is not a leader of the project; both the save and the form page
		// answer 404 for him.
		assertEquals(404, save(member, user("quinn")).status);
		assertEquals(404, app.request("GET", app.host(), "/AddUserByProjectLeader.action?projectId=" + project, null, member).status);
	}
}
