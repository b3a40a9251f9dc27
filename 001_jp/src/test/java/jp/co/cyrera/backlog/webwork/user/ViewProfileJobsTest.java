/*
 * Checks the profile page and its activity feed for the app's owner, and that an unknown or absent
 * userId answers 404.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** A user's profile page and the activities the user made. */
public class ViewProfileJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void aProfileShowsTheUserAndTheirActivities() throws Exception {
		String project = addProject(app, "ACT");
		// Adding kim to the project ACT gives the owner an activity naming kim, which the feed
		// below must contain.
		ok(app.post("/EditUserAdd.action", "user.userId=kim&user.name=Kim&user.mailAddress=kim%40example.com&user.roleType=84"
				+ "&user.icon=%2Fimages%2Fno_user_32.png&projectIds=" + project));
		ok(app.post("/EditLightProfile.action", "profile.location=Sapporo&profile.biography=Runs+the+space&profileUrl=https%3A%2F%2Fexample.com%2Fowner"));
		Response page = ok(app.get("/ViewProfile.action?userId=owner"));
		assertTrue(page.body, page.body.contains("id=\"profile\">Owner<") && page.body.contains("Sapporo") && page.body.contains("https://example.com/owner"));
		Response activities = ok(app.get("/ViewProfileActivities.action?userId=owner"));
		// The opening brace after the bracket shows that the activities array is not empty.
		assertTrue(activities.body, activities.body.startsWith("{ \"activities\": [{") && activities.body.contains("kim"));
	}

	@Test
	public void anUnknownOrMissingUserIsNotFound() throws Exception {
		assertEquals(404, app.get("/ViewProfile.action?userId=nobody").status);
		assertEquals(404, app.get("/ViewProfile.action").status);
		assertEquals(404, app.get("/ViewProfileActivities.action?userId=nobody").status);
	}
}
