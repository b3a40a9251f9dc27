/*
 * Sets the owner's profile icon, creates project MEM, and adds ivy as its member and jack with no
 * project. The member list and the project user lookup are then checked from the owner's side and
 * from jack's. Jack's password is read from his welcome mail and used to sign in as him.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The members one works with, and the users of a project as JSON. */
public class MemberJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * This holds the id of project MEM, shared by the setup and both tests.
	 */
	static String project;

	@BeforeClass
	public static void addMembers() throws Exception {
		// the signed-up owner has no icon until one is chosen on the profile page
		ok(app.post("/EditProfileUpdate.action", "userOriginalData.name=Owner&userOriginalData.mailAddress=" + WebApp.enc(app.owner + "@" + app.key + ".example")
				+ "&userOriginalData.icon=icons%2F1_blue.png"));
		// Ivy is added to MEM through projectIds. Jack gets none, so he shares no project with the
		// owner.
		project = addProject(app, "MEM");
		for (String userId : new String[] { "ivy", "jack" }) {
			ok(app.post("/EditUserAdd.action", "user.userId=" + userId + "&user.name=" + userId + "&user.mailAddress=" + userId
					+ "%40example.com&user.roleType=84&user.icon=%2Fimages%2Fno_user_32.png" + (userId.equals("ivy") ? "&projectIds=" + project : "")));
		}
	}

	@Test
	public void aMemberSeesTheUsersOfTheirProjects() throws Exception {
		Response members = ok(app.get("/ListMember.action"));
		// The owner is listed before ivy, and jack does not appear.
		assertTrue(members.body, members.body.indexOf("data-user-id=\"owner\"") < members.body.indexOf("data-user-id=\"ivy\"")
				&& !members.body.contains("data-user-id=\"jack\""));
		Response byKey = ok(app.get("/GetUsers.action?projectKey=MEM"));
		assertTrue(byKey.body, byKey.body.contains("\"ivy\"") && !byKey.body.contains("\"jack\""));
		// Looking up by projectId returns the same body as by projectKey.
		assertEquals(byKey.body, ok(app.get("/GetUsers.action?projectId=" + project)).body);
	}

	@Test
	public void theUserLookupAnswersNotFoundForAnUnknownOrUnreadableProject() throws Exception {
		// An unknown key and a lookup with neither parameter both answer 404.
		assertEquals(404, app.get("/GetUsers.action?projectKey=NOPE").status);
		assertEquals(404, app.get("/GetUsers.action").status);
		String password = UserAdminJobsTest.find(app.mailTo("jack@example.com"), "Password: +(\\S+)");
		Map<String, String> jack = login(app, "jack", password);
		// Jack is not in MEM, so the lookup answers 404 for him, the same as for an unknown key.
		assertEquals(404, app.request("GET", app.host(), "/GetUsers.action?projectKey=MEM", null, jack).status);
	}
}
