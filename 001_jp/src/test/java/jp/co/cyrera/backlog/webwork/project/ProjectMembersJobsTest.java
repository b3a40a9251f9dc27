/*
 * Tests adding and removing project members and leaders, both users and groups, and the settings
 * menu each role then sees. addUser makes space users through an XML-RPC call authorised as the
 * owner, so the tests get users with known passwords. Each login keeps its cookies in a map of its
 * own, apart from the app's session. Projects come from ProjectJobsTest.addProject.
 */
package jp.co.cyrera.backlog.webwork.project;

import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Members and leaders of a project; the users come from the administrators' XML-RPC call. */
public class ProjectMembersJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** adds a user of the space through backlog.admin.addUser; returns its id */
	static String addUser(WebApp app, String userId) throws Exception {
		// The call takes the password's MD5 as lowercase hex, zero-padded to 32 digits by %032x.
		// The password is pw- followed by the user id, so ann's is pw-ann, the same text the
		// logins below post.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("pw-" + userId).getBytes(StandardCharsets.UTF_8))));
		StringBuilder members = new StringBuilder();
		// Names and values alternate in the array, so the loop takes them two at a time into
		// struct members. The values go in unescaped.
		String[] fields = { "user_id", userId, "password_md5", md5, "name", userId, "mail_address", userId + "." + app.key + "@example.com", "role", "normal-user" };
		for (int i = 0; i < fields.length; i += 2) {
			members.append("<member><name>").append(fields[i]).append("</name><value><string>").append(fields[i + 1]).append("</string></value></member>");
		}
		String call = "<?xml version=\"1.0\"?><methodCall><methodName>backlog.admin.addUser</methodName><params><param><value><struct>" + members
				+ "</struct></value></param></params></methodCall>";
		Map<String, String> auth = new LinkedHashMap<>();
		// Basic authorisation is the Base64 of owner:password.
		auth.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((app.owner + ":" + app.password).getBytes(StandardCharsets.UTF_8)));
		Response r = app.send("POST", app.host(), "/XML-RPC", "text/xml", call.getBytes(StandardCharsets.UTF_8), auth, new LinkedHashMap<>());
		// The reply's struct holds the new user's id as either an i4 or an int value, and both
		// tags are matched.
		return find(r.body, "<name>id</name>\\s*<value>\\s*<(?:i4|int)>(\\d+)<");
	}

	@Test
	public void usersAndLeadersAreAddedListedAndRemoved() throws Exception {
		String project = addProject(app, "MEM", "Members");
		String ann = addUser(app, "ann");
		String bob = addUser(app, "bob");
		// A space user not yet in the project is offered as an option on the permission page.
		assertTrue(app.get("/Permission.action?projectId=" + project).body.contains("<option value=\"" + ann + "\">"));

		// Several users are added in one post by repeating modifiedUserIds, and the reply lists
		// each one by id.
		Response added = app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + ann + "&modifiedUserIds=" + bob);
		assertTrue(added.body, added.body.contains("\"id\":" + ann) && added.body.contains("\"id\":" + bob));
		Response leader = app.post("/AddProjectLeader.action", "projectId=" + project + "&modifiedUserIds=" + ann);
		// A new leader appears with created as - and isProjectLeader true, in that order in the
		// JSON.
		assertTrue(leader.body, leader.body.contains("\"id\":" + ann + ",\"created\":\"-\",\"isProjectLeader\":true"));
		// the settings menu by role: a project leader and a developer
		Map<String, String> annSession = new LinkedHashMap<>();
		// 302 is the redirect after a good login, and annSession keeps the cookies it sets.
		assertEquals(302, app.request("POST", app.host(), "/Login.action", "userId=ann&password=pw-ann", annSession).status);
		assertTrue(app.request("GET", app.host(), "/EditProjectMenu.action?project.id=" + project, null, annSession).body.contains("data-role=\"projectLeader\""));
		Map<String, String> bobSession = new LinkedHashMap<>();
		app.request("POST", app.host(), "/Login.action", "userId=bob&password=pw-bob", bobSession);
		assertTrue(app.request("GET", app.host(), "/EditProjectMenu.action?project.id=" + project, null, bobSession).body.contains("data-role=\"developer\""));
		String page = app.get("/Permission.action?projectId=" + project).body;
		assertTrue(page, page.contains("data-id=\"" + ann + "\"><td>ann</td><td>ann</td><td>leader</td>"));
		Response list = app.get("/ListProjectUserAsync.action?projectId=" + project + "&q.projectId=" + project);
		// Three members: the owner, who was added with the project, plus ann and bob.
		assertTrue(list.body, list.body.startsWith("{\"count\":3,"));

		// Removing leadership keeps the member. After bob leaves, two rows remain and none of them
		// is a leader.
		assertEquals(204, app.post("/RemoveProjectLeader.action", "projectId=" + project + "&modifiedUserIds=" + ann).status);
		assertEquals(204, app.post("/RemoveProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + bob).status);
		assertEquals("2", app.one("SELECT COUNT(*) FROM project_user WHERE project_id = ?", project));
		assertEquals("0", app.one("SELECT COUNT(*) FROM project_user WHERE project_id = ? AND project_leader = TRUE", project));
		// the owner leaves (the sign-up gives the owner no icon, which the home page's member list needs)
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key, app.owner);
		// After the owner leaves, the home member list holds ann alone. count=all asks for the
		// whole list.
		assertEquals(204, app.post("/RemoveProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + owner).status);
		Response home = app.get("/ProjectUsersAjax.action?projectKey=MEM&count=all");
		assertTrue(home.body, home.body.startsWith("{\"totalCount\":1,") && home.body.contains("\"userId\":\"ann\""));
	}

	@Test
	public void withoutGroupsInTheLicenceTheMembersPageOpensToo() throws Exception {
		String project = addProject(app, "SOLO", "Solo");
		// The subquery picks this app's space, so the licences of other spaces are untouched.
		String space = "(SELECT id FROM space WHERE space_key = ?)";
		app.update("UPDATE licence SET project_group = FALSE WHERE space_id = " + space, app.key);
		// The licence is set back in finally because the class's other tests share the space.
		try {
			assertTrue(app.get("/Permission.action?projectId=" + project).body.contains("id=\"members\""));
		} finally {
			app.update("UPDATE licence SET project_group = TRUE WHERE space_id = " + space, app.key);
		}
	}

	@Test
	public void addingNoOneIsNotFound() throws Exception {
		String project = addProject(app, "NONE", "Nobody");
		// A post with no user or group ids is 404 for members and for leaders alike.
		assertEquals(404, app.post("/AddProjectUser.action", "projectId=" + project).status);
		assertEquals(404, app.post("/AddProjectLeader.action", "projectId=" + project).status);
	}

	@Test
	public void groupsJoinAndLeaveAndLeadAProject() throws Exception {
		String project = addProject(app, "GRP", "Groups");
		String cid = addUser(app, "cid");
		Map<String, String> session = new LinkedHashMap<>();
		Map<String, String> ajax = app.ajaxSession(session);
		// The group is made by an ajax form post holding cid, and its reply carries the group id.
		Response group = app.send("POST", app.host(), "/EditPartyAsyncAdd.action", "application/x-www-form-urlencoded", ("name=Team&userIds=" + cid).getBytes(StandardCharsets.UTF_8), ajax, session);
		String team = find(group.body, "\"id\":(\\d+)");
		app.get("/Permission.action?projectId=" + project);
		// Groups are added through modifiedPartyIds on the same action as users and appear as type
		// ProjectParty.
		Response joined = app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedPartyIds=" + team);
		assertTrue(joined.body, joined.body.contains("\"type\":\"ProjectParty\",\"id\":" + team));
		String home = app.get("/projects/GRP").body;
		// The home page must show the group-added activity and no ERROR_ERROR marker.
		assertTrue(home, home.contains("PROJECT_PARTY_ADDED") && !home.contains("ERROR_ERROR"));
		Response leads = app.post("/AddProjectLeader.action", "projectId=" + project + "&modifiedPartyIds=" + team);
		assertTrue(leads.body, leads.body.contains("\"isProjectLeader\":true"));
		// Groups have their own actions for dropping leadership and membership. After both, the
		// project has no group rows.
		assertEquals(204, app.post("/RemoveProjectLeaderParty.action", "projectId=" + project + "&modifiedPartyIds=" + team).status);
		assertEquals(204, app.post("/RemoveProjectParty.action", "projectId=" + project + "&modifiedPartyIds=" + team).status);
		assertEquals("0", app.one("SELECT COUNT(*) FROM project_party WHERE project_id = ?", project));
	}
}
