/*
 * Runs the shared sign-up against PostgreSQL with plan 5, then checks that the owner's session and
 * a fresh log-in with the mailed password both reach the dashboard. It also checks that deleting
 * an issue also removes its comments. Both tests use the one space set up by the class rule.
 */
package jp.co.cyrera.backlog.webwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Sign-up on a shipped plan, the welcome mail's password, log-in and the dashboard; a deleted issue's comments; on PostgreSQL. */
public class WebAppPostgreTest {

	@ClassRule
	public static WebApp app = new WebApp(true, 5);

	@Test
	public void theSignedUpOwnerLogsInWithTheMailedPasswordAndSeesTheDashboard() throws Exception {
		// The space's licence type is the plan passed to the rule, so the sign-up form kept the
		// requested plan.
		assertEquals("5", app.one("SELECT l.licence_type_id FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key));
		Response dashboard = app.get("/dashboard");
		assertEquals(dashboard.toString(), 200, dashboard.status);
		assertTrue(dashboard.body.contains("id=\"dashboard\"") && dashboard.body.contains("Web Test"));

		// A new cookie map makes this log-in a separate session from the owner's session in
		// app.cookies.
		Map<String, String> cookies = new LinkedHashMap<>();
		Response login = app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), cookies);
		assertEquals(login.toString(), 302, login.status);
		assertTrue(login.location, login.location.contains("/backlog/dashboard"));
		assertEquals(200, app.request("GET", app.host(), "/dashboard", null, cookies).status);
	}

	@Test
	public void aDeletedIssueTakesItsCommentsAlong() throws Exception {
		// The test relies on the new project PG holding an issue after creation; Integer.valueOf
		// below fails if the query finds none.
		app.post("/EditProjectAdd.action", "project.key=PG&project.name=Postgre");
		String id = app.one("SELECT i.id FROM issue i JOIN project p ON p.id = i.project_id JOIN space s ON s.id = p.space_id"
				+ " WHERE s.space_key = ? AND p.project_key = 'PG'", app.key);
		app.post("/AddComment.action", "comment.issueId=" + id + "&comment.content=soon");
		// The comment must be stored before the delete, or the zero count below would prove
		// nothing.
		assertEquals("1", app.one("SELECT count(*) FROM comment WHERE issue_id = ? AND content = 'soon'", Integer.valueOf(id)));
		assertTrue(app.post("/DeleteIssue.action", "issue.id=" + id).body.contains("id=\"deleted\""));
		assertEquals("0", app.one("SELECT count(*) FROM comment WHERE issue_id = ?", Integer.valueOf(id)));
	}
}
