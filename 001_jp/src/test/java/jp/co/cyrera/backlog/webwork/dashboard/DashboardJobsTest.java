/*
 * Creates a project keyed PRJ with one milestone and two issues, once for the class, by posting to
 * the app's own form actions. It then calls the dashboard, global bar, notification and timeline
 * endpoints and checks their output against that data. Every test shares one running app and the
 * static ids that data() fills. So anything a test adds, such as a watch, a new issue or a read
 * mark, is still there for the tests after it. The public static helpers project, milestone and
 * issue each read the new row's id back from the database, and other test classes import them.
 */
package jp.co.cyrera.backlog.webwork.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The dashboard, the global bar, notifications and the activity timeline, on a project with a milestone
 * and two issues made through the app's own actions.
 */
public class DashboardJobsTest {

	/**
	 * A single app serves every test in the class, so rows and sessions made by one test stay
	 * visible to the next.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Numeric id of PRJ as the string app.one returns; it is set in data() before any test runs.
	 */
	static String projectId;

	/**
	 * Ids of Task 1 and Task 2, in the order they were created.
	 */
	static String[] issueIds = new String[2];

	@BeforeClass
	public static void data() throws Exception {
		projectId = project(app, "PRJ");
		String milestone = milestone(app, projectId, "M1", "2026/12/01", "2026/12/31");
		for (int i = 0; i < 2; i++) {
			// The days are built by appending a digit, so i = 0 gives start 2026/12/01 and due
			// 2026/12/21, and i = 1 gives 2026/12/02 and 2026/12/22. The pattern only holds while
			// i stays below 9.
			issueIds[i] = issue(app, projectId, "Task " + (i + 1), milestone, "2026/12/0" + (i + 1), "2026/12/2" + (i + 1));
		}
	}

	/** adds a project with charts by the project form's fields; its id */
	public static String project(WebApp app, String key) throws Exception {
		app.post("/EditProjectAdd.action", "project.key=" + key + "&project.name=Project+" + key + "&project.useChart=true");
		// The post's response is ignored, and the id is read back by space key and project key.
		return app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = ?", app.key, key);
	}

	/** adds a milestone by the version form's fields; its id */
	public static String milestone(WebApp app, String projectId, String name, String start, String end) throws Exception {
		app.post("/EditVersionAdd.action", "version.projectId=" + projectId + "&version.name=" + name + "&version.startDate=" + start
				+ "&version.referenceDate=" + end);
		// The name is the lookup key, so it should be unique among the project's milestones for
		// app.one to return the intended row.
		return app.one("SELECT id FROM version WHERE project_id = ? AND name = ?", Integer.valueOf(projectId), name);
	}

	/** adds an issue assigned to the owner, who is also notified, by the issue form's fields; its id */
	public static String issue(WebApp app, String projectId, String summary, String milestone, String start, String due) throws Exception {
		Integer project = Integer.valueOf(projectId);
		// Turns the owner's login id into the numeric user id that the assigner and notified-user
		// fields expect.
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key,
				app.owner);
		// Asks for a fresh upload session token because the add form sends one. No file is
		// attached with it.
		String token = new JSONObject(app.get("/EditAttachmentAsyncNewToken.action").body).getString("uploadSessionToken");
		// The summary doubles as the description. The issue type is the project's lowest type id,
		// the priority is 3 and the estimate is 4 hours. The owner is both the assigner and the
		// only notified user, which is why the owner ends up with one unread notification per
		// issue.
		app.post("/AddIssueAdd.action", "issue.projectId=" + projectId + "&issue.summary=" + WebApp.enc(summary) + "&issue.description=" + WebApp.enc(summary) + "&issue.issueTypeId="
				+ app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", project) + "&issue.priority=3&issue.assignerId=" + owner
				+ "&issue.fixedVersionIds=" + milestone + "&issue.startDate=" + start + "&issue.limitDate=" + due
				+ "&issue.estimatedHours=4&notifiedUserIds=" + owner + "&uploadSessionToken=" + token);
		// The issue is found again by summary, so summaries must differ within a project.
		return app.one("SELECT id FROM issue WHERE project_id = ? AND summary = ?", project, summary);
	}

	@Test
	public void dashboardShowsMyIssuesProjectsNoticeAndActivity() throws Exception {
		// Sets the space notice that the dashboard is expected to show below.
		app.post("/ChangeSpaceInformationUpdate.action", "information=Maintenance+on+Friday");
		Map<String, String> cookies = new LinkedHashMap<>();
		// ajaxSession fills the cookie map and returns the AJAX headers, including the
		// X-CSRF-Token header, that the later send calls must carry.
		Map<String, String> headers = app.ajaxSession(cookies);
		// Watches Task 1 through that AJAX session; the watching counts and lists checked below
		// depend on this step.
		Response watch = app.send("POST", app.host(), "/AddToWatchList.action", "application/x-www-form-urlencoded",
				("issueId=" + issueIds[0]).getBytes("UTF-8"), headers, cookies);
		assertEquals(watch.toString(), 200, watch.status);
		Response page = app.get("/dashboard");
		assertEquals(page.toString(), 200, page.status);
		// The dashboard shows 3 issues assigned to the owner and exactly 1 watched issue, the one
		// just added.
		assertTrue(page.body, page.body.contains("id=\"assignedCount\">3<") && page.body.contains("id=\"watchingCount\">1<"));
		assertTrue(page.body, page.body.contains("Maintenance on Friday") && page.body.contains("/projects/PRJ\">")
				&& page.body.contains("ISSUE_CREATED") && page.body.contains("class=\"trial\""));
		// The classic dashboard lists Task 1 under the key PRJ-2.
		Response classic = app.get("/ExecuteOld.action");
		assertTrue(classic.body, classic.body.contains("/view/PRJ-2\">PRJ-2</a></td><td>Task 1"));

		JSONArray assigned = new JSONArray(app.get("/GetMyIssuesJsonForAjax.action?myIssuesUserFilter=assigned").body);
		assertEquals(3, assigned.length());
		// Task 1 is the only watched issue, so it is the first and only entry in the watching
		// list.
		assertEquals("Task 1", new JSONArray(app.get("/GetMyIssuesJsonForAjax.action?myIssuesUserFilter=watching").body).getJSONObject(0)
				.getString("summary"));
		assertEquals("Task 2", new JSONObject(app.get("/GetMyIssueJsonForAjax.action?issueId=" + issueIds[1]).body).getString("summary"));
		// The activities endpoint needs both the AJAX headers and the session cookies. The newest
		// entry is the creation of Task 2, keyed PRJ-3.
		Response activities = app.send("GET", app.host(), "/DashboardActivities.action", null, null, headers, cookies);
		JSONObject latest = new JSONObject(activities.body).getJSONArray("activities").getJSONObject(0);
		assertEquals("Task 2", latest.getJSONObject("content").getString("summary"));
		assertEquals("PRJ-3", latest.getJSONObject("link").getString("text"));
	}

	@Test
	public void dashboardActivityKeepsASummaryEndingInAQuote() throws Exception {
		// unassigned and with no one notified, so the notification counts stay; JUnit's fixed order runs it after the cases
		// that read the latest activity and the recent issues
		String token = new JSONObject(app.get("/EditAttachmentAsyncNewToken.action").body).getString("uploadSessionToken");
		// No assigner and no notified user are sent here, unlike the issue helper. The quoted
		// summary is URL-encoded so the quotes arrive intact.
		app.post("/AddIssueAdd.action", "issue.projectId=" + projectId + "&issue.summary=" + WebApp.enc("Say \"hi\"") + "&issue.issueTypeId="
				+ app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", Integer.valueOf(projectId)) + "&issue.priority=3&uploadSessionToken=" + token);
		Map<String, String> cookies = new LinkedHashMap<>();
		Response activities = app.send("GET", app.host(), "/DashboardActivities.action", null, null, app.ajaxSession(cookies), cookies);
		JSONObject latest = new JSONObject(activities.body).getJSONArray("activities").getJSONObject(0);
		// The link title must keep the trailing quote, giving exactly Say "hi".
		assertEquals("Say \"hi\"", latest.getJSONObject("link").getString("title"));
	}

	@Test
	public void dashboardCallsRefuseAMissingIssueAndAjaxWithoutItsHeaders() throws Exception {
		// A missing issueId and an unknown one both answer 404.
		assertEquals(404, app.get("/GetMyIssueJsonForAjax.action").status);
		assertEquals(404, app.get("/GetMyIssueJsonForAjax.action?issueId=999999999").status);
		Map<String, String> cookies = new LinkedHashMap<>();
		Map<String, String> headers = app.ajaxSession(cookies);
		// Keeps the session but drops the CSRF header, which is enough for the activities call to
		// be refused with 400.
		headers.remove("X-CSRF-Token");
		assertEquals(400, app.send("GET", app.host(), "/DashboardActivities.action", null, null, headers, cookies).status);
		// With no AJAX headers at all, the timeline call is refused with 403 even though it sends
		// the session cookies.
		assertEquals(403, app.send("GET", app.host(), "/TimelineActivities.action", null, null, new LinkedHashMap<>(), cookies).status);
	}

	@Test
	public void globalBarListsRecentProjectsIssuesAndWikisAndThePollAnswers304() throws Exception {
		// The project link carries both the name and the key, as in Project PRJ (PRJ).
		assertTrue(app.get("/GetProjectsHTML.action").body.contains("/projects/PRJ\">Project PRJ (PRJ)</a>"));
		assertEquals("PRJ", new JSONObject(app.get("/GetProjectsJson.action").body).getJSONArray("projects").getJSONObject(0).getString("key"));
		String issues = app.get("/GetIssuesHTML.action").body;
		assertTrue(issues, issues.contains("PRJ-2 Task 1") && issues.contains("PRJ-3 Task 2"));
		// The recent issues JSON holds two entries, Task 1 and Task 2.
		assertEquals(2, new JSONObject(app.get("/GetIssuesJson.action").body).getJSONArray("issues").length());
		assertTrue(app.get("/GetWikisHTML.action").body.contains("<ul class=\"wikis\">"));
		// No wiki has been visited, so the wiki list is empty but still rendered.
		assertEquals(0, new JSONObject(app.get("/GetWikisJson.action").body).getJSONArray("wikis").length());

		Response poll = app.get("/GetContentsByTimer.action");
		// The two unread notifications are the ones the issue helper's notifiedUserIds created for
		// the owner.
		assertEquals(poll.toString(), 2, new JSONObject(poll.body).getJSONObject("notification").getInt("notReadCount"));
		Map<String, String> since = new LinkedHashMap<>();
		// Formats dates as HTTP headers need them, in English day and month names and GMT, for
		// example Tue, 01 Dec 2026 09:00:00 GMT.
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		since.put("If-Modified-Since", http.format(new Date()));
		// Nothing changed after now, so the poll answers 304 Not Modified.
		assertEquals(304, app.send("GET", app.host(), "/GetContentsByTimer.action", null, null, since, app.cookies).status);
		// A date 120000 ms, that is two minutes, back lies before data this run created, so the
		// poll answers with a full 200 response.
		since.put("If-Modified-Since", http.format(new Date(System.currentTimeMillis() - 120000)));
		assertEquals(200, app.send("GET", app.host(), "/GetContentsByTimer.action", null, null, since, app.cookies).status);
	}

	@Test
	public void notificationsAreListedCountedOpenedAndMarkedRead() throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		// Logs in on a separate cookie map, so this test reads and marks notifications in its own
		// session rather than app.cookies.
		app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), cookies);
		assertEquals(2, new JSONObject(app.request("GET", app.host(), "/GetNotReadCount.action", null, cookies).body).getInt("notReadCount"));
		JSONArray notifies = new JSONObject(app.request("GET", app.host(), "/GetNotifications.action", null, cookies).body).getJSONArray("notifies");
		assertEquals(2, notifies.length());
		// Opens the first listed notification, which leads to the view of PRJ-3, the issue made
		// last.
		Response open = app.request("GET", app.host(), "/NotificationsRedirect.action?id=" + notifies.getJSONObject(0).getLong("id"), null, cookies);
		assertTrue(open.body, open.body.contains("href=\"/backlog/view/PRJ-3"));
		assertEquals(404, app.request("GET", app.host(), "/NotificationsRedirect.action?id=999999999", null, cookies).status);
		// The exact body text is asserted, so any change in spacing breaks the check.
		assertEquals("{ \"success\": true }", app.request("POST", app.host(), "/MarkAsRead.action", "", cookies).body);
		// The mark-read response also sets the nrccd cookie on this session.
		assertTrue(cookies.containsKey("nrccd"));
		// After marking, the same session reads a count of 0.
		assertEquals(0, new JSONObject(app.request("GET", app.host(), "/GetNotReadCount.action", null, cookies).body).getInt("notReadCount"));
	}

	@Test
	public void timelineShowsAProjectsAUsersAndOnesOwnActivity() throws Exception {
		Map<String, String> cookies = new LinkedHashMap<>();
		Map<String, String> headers = app.ajaxSession(cookies);
		// Filters by project id, then by the owner's login id, then not at all. In each case the
		// newest activity belongs to PRJ.
		for (String query : new String[] { "?projectId=" + projectId, "?userId=owner", "" }) {
			Response r = app.send("GET", app.host(), "/TimelineActivities.action" + query, null, null, headers, cookies);
			JSONArray activities = new JSONObject(r.body).getJSONArray("activities");
			assertEquals(r.body, "PRJ", activities.getJSONObject(0).getJSONObject("project").getString("key"));
		}
		// An unknown project id and an unknown user id each answer 404 rather than an empty list.
		assertEquals(404, app.send("GET", app.host(), "/TimelineActivities.action?projectId=999999999", null, null, headers, cookies).status);
		assertEquals(404, app.send("GET", app.host(), "/TimelineActivities.action?userId=nobody", null, null, headers, cookies).status);
	}
}
