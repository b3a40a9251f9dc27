/*
 * Drives the project pages over HTTP against one running app and checks both the returned HTML and
 * the database rows behind it. addProject posts the add form and takes the new id out of the reply
 * with find. The other project test classes import both helpers. Each test here makes projects
 * under keys of its own, so the tests do not rely on one another's rows, though they share the app
 * and its space.
 */
package jp.co.cyrera.backlog.webwork.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Projects: add, edit, delete and the settings menu; the project home. */
public class ProjectJobsTest {

	/**
	 * Started once for the class and shared by every test in it, so rows added by one test stay
	 * for the others.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** adds a project through its form; returns its id */
	static String addProject(WebApp app, String key, String name) throws Exception {
		// useChart is set on every project made here. The reply must be 200, or the whole response
		// becomes the failure message, and it must carry the new id in the data-id of the element
		// whose id is project.
		Response r = app.post("/EditProjectAdd.action", "project.key=" + key + "&project.name=" + name + "&project.useChart=true");
		assertEquals(r.toString(), 200, r.status);
		return find(r.body, "id=\"project\" data-id=\"(\\d+)\"");
	}

	/**
	 * Returns the first capture group of the first match in text. A missing match fails the
	 * assertion with the whole text as its message, so callers never get null. The regex must hold
	 * a group, or group(1) throws.
	 */
	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void projectIsAddedEditedAndDeletedThroughItsPages() throws Exception {
		// The add form must offer the key field before anything is posted.
		assertTrue(app.get("/EditProjectDisplayAddInput.action").body.contains("name=\"project.key\""));
		String alpha = addProject(app, "ALPHA", "Alpha");
		String beta = addProject(app, "BETA", "Beta");
		// Adding a project also makes a Home wiki page, at least one issue type and exactly one
		// member, checked here one table at a time.
		assertEquals("Alpha", app.one("SELECT name FROM project WHERE id = ? AND project_key = 'ALPHA' AND disabled = 0", alpha));
		assertEquals("Home", app.one("SELECT name FROM page WHERE project_id = ?", alpha));
		assertNotEquals("0", app.one("SELECT COUNT(*) FROM issue_type WHERE project_id = ?", beta));
		assertEquals("1", app.one("SELECT COUNT(*) FROM project_user WHERE project_id = ?", beta));
		String list = app.get("/EditProject.action").body;
		assertTrue(list, list.contains("<td>ALPHA</td>") && list.contains("<td>BETA</td>"));

		// The settings menu marks the current user's role, which for this app's session is admin.
		assertTrue(app.get("/EditProjectMenu.action?project.id=" + alpha).body.contains("data-role=\"admin\""));
		assertTrue(app.get("/EditProjectEdit.action?project.id=" + alpha).body.contains("value=\"ALPHA\""));
		// The update changes the key and the text formatting rule, and the reply is the form again
		// showing the new key.
		Response saved = app.post("/EditProjectUpdate.action", "project.id=" + alpha + "&project.key=GAMMA&project.name=Gamma&project.textFormattingRule=markdown");
		assertTrue(saved.body, saved.body.contains("value=\"GAMMA\""));
		assertEquals("Gamma markdown", app.one("SELECT CONCAT(name, ' ', text_formatting_rule) FROM project WHERE id = ?", alpha));

		// Deleting answers 204 and only marks the project disabled. It queues a DeleteProjectJob
		// with projectId as its parameter, and the list then leaves the project out.
		Response deleted = app.post("/DeleteAjax.action", "project.id=" + beta);
		assertEquals(deleted.toString(), 204, deleted.status);
		assertNotEquals("0", app.one("SELECT disabled FROM project WHERE id = ?", beta));
		assertEquals("1", app.one("SELECT COUNT(*) FROM job_parameter p JOIN job_queue q ON q.id = p.job_queue_id"
				+ " WHERE q.job_name LIKE '%.DeleteProjectJob' AND p.name = 'projectId' AND p.value = ?", beta));
		assertTrue(app.get("/EditProject.action").body.contains("<td>GAMMA</td>"));
		assertTrue(!app.get("/EditProject.action").body.contains("<td>BETA</td>"));
	}

	@Test
	public void aKeyInUseIsRefusedOnAddAndUpdateAndAMissingProjectIsNotFound() throws Exception {
		// A key in use is turned back with the form and an error, both on add and on update, and
		// nothing is stored.
		String one = addProject(app, "ONE", "One");
		addProject(app, "TWO", "Two");
		Response again = app.post("/EditProjectAdd.action", "project.key=ONE&project.name=Again");
		assertTrue(again.body, again.body.contains("class=\"error\"") && again.body.contains("name=\"project.key\""));
		// app.key names this app's space, so counting by it keeps other spaces' ONE projects out
		// of the count.
		assertEquals("1", app.one("SELECT COUNT(*) FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'ONE'", app.key));
		Response taken = app.post("/EditProjectUpdate.action", "project.id=" + one + "&project.key=TWO&project.name=One");
		assertTrue(taken.body, taken.body.contains("class=\"error\""));
		assertEquals("ONE", app.one("SELECT project_key FROM project WHERE id = ?", one));
		// An id that no project has gives 404 rather than an empty form.
		assertEquals(404, app.get("/EditProjectEdit.action?project.id=999999999").status);
	}

	@Test
	public void projectHomeShowsCountsMembersAndUpdatesAndItsAsyncParts() throws Exception {
		addProject(app, "HOME", "Home");
		// The home page is reached by key and carries the counts block and the member list. The
		// activities element holds a JSON array as text, so its text starts with [.
		Response home = app.get("/projects/HOME");
		assertTrue(home.toString(), home.status == 200 && home.body.contains("id=\"counts\"") && home.body.contains("<li>Owner</li>"));
		assertTrue(home.body, find(home.body, "id=\"activities\">([^<]*)<").startsWith("["));
		assertTrue(app.get("/DisplayProjectStats.action?projectKey=HOME").body.contains("id=\"stats\""));
		// Enabling types 0 and 5 leaves the stored disabled list as 1,2,3,4, comma-joined in the
		// user's setting row.
		assertTrue(app.post("/ChangeLastUpdatedNumAndType.action", "enableTypes=0&enableTypes=5").body.contains("id=\"done\""));
		assertEquals("1,2,3,4", app.one("SELECT s.last_updated_disabled_types FROM user_setting s JOIN users u ON u.id = s.user_id"
				+ " JOIN space p ON p.id = u.space_id WHERE p.space_key = ?", app.key));
		// This ajax action reads a JSON body. An empty object is refused with 400, while a
		// resource of none still answers success.
		Map<String, String> json = new LinkedHashMap<>();
		json.put("Content-Type", "application/json");
		assertEquals(400, app.send("POST", app.host(), "/ReadProjectUserNotifyAjax.action", "application/json", "{}".getBytes(), json, app.cookies).status);
		Response read = app.send("POST", app.host(), "/ReadProjectUserNotifyAjax.action", "application/json", "{\"resource\":\"none\"}".getBytes(), json, app.cookies);
		assertTrue(read.body, read.body.contains("\"success\""));
		// An unknown project key is 404.
		assertEquals(404, app.get("/projects/NOSUCH").status);
	}

	@Test
	public void shortUrlsAndAliasesLeadToTheirPages() throws Exception {
		String project = addProject(app, "ALIAS", "Alias");
		String base = "http://" + app.host() + ":" + app.port + "/backlog";
		// ForFindIssue takes a full URL under this app's base and answers JSON whose url is an
		// alias path with a generated key. Opening that path gives a page linking back to the
		// original target.
		Response find = app.post("/ForFindIssue.action", "projectId=" + project + "&url=" + WebApp.enc(base + "/find/ALIAS?condition.statusId=1"));
		// The JSON writes slashes as \/, so they are turned back before matching, and the base is
		// quoted because it holds dots and colons.
		String shortFind = find(find.body.replace("\\/", "/"), "\"url\":\"" + Pattern.quote(base) + "(/alias/find/ALIAS/\\w+)\"");
		assertTrue(app.get(shortFind).body.contains("id=\"location\" href=\"/backlog/find/ALIAS?condition.statusId=1\""));
		Response issues = app.post("/ForMultipleIssue.action", "projectId=" + project + "&url=" + WebApp.enc(base + "/MultipleIssue.action?issueIds=1"));
		String shortIssues = find(issues.body.replace("\\/", "/"), "\"url\":\"" + Pattern.quote(base) + "(/alias/issues/ALIAS/\\w+)\"");
		assertTrue(app.get(shortIssues).body.contains("href=\"/backlog/MultipleIssue.action?issueIds=1\""));
		// Wiki aliases go by page id, with no generated key.
		String home = app.one("SELECT id FROM page WHERE project_id = ?", project);
		assertTrue(app.get("/alias/wiki/" + home).body.contains("href=\"/backlog/wiki/ALIAS/Home\""));

		// An unknown alias key is 404, and so is a URL outside this app's base.
		assertEquals(404, app.get("/alias/find/ALIAS/nosuchkey").status);
		assertEquals(404, app.post("/ForFindIssue.action", "projectId=" + project + "&url=" + WebApp.enc("http://elsewhere/find/ALIAS")).status);
	}
}
