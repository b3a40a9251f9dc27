/*
 * Creates a project keyed PLAN with milestones M1 and M2 and two issues on M1, using the helpers
 * from DashboardJobsTest. It then checks release notes, burndown images, project and user Gantt
 * charts with their XLS exports, iCalendar feeds and the RSS feed. Every test shares one app, and
 * several tests add their own projects (BURN, TREE, HIGH), which stay for the rest of the class.
 * reader() sends a request with optional Basic credentials and no session. summaries() reads one
 * column of an exported sheet, starting at row index 4.
 */
package jp.co.cyrera.backlog.webwork.gantt;

import static jp.co.cyrera.backlog.webwork.dashboard.DashboardJobsTest.issue;
import static jp.co.cyrera.backlog.webwork.dashboard.DashboardJobsTest.milestone;
import static jp.co.cyrera.backlog.webwork.dashboard.DashboardJobsTest.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

/**
 * Release note, burndown chart, project and user Gantt charts, calendar and RSS feeds, on a project with
 * two milestones and two issues made through the app's own actions.
 */
public class PlanningJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Ids of M1 and M2. Every issue from data() goes on M1, so M2 stays empty.
	 */
	static String[] milestones = new String[2];

	static String[] issueIds = new String[2];

	@BeforeClass
	public static void data() throws Exception {
		String projectId = project(app, "PLAN");
		milestones[0] = milestone(app, projectId, "M1", "2026/12/01", "2026/12/31");
		milestones[1] = milestone(app, projectId, "M2", "2027/01/01", "2027/01/31");
		for (int i = 0; i < 2; i++) {
			issueIds[i] = issue(app, projectId, "Task " + (i + 1), milestones[0], "2026/12/0" + (i + 1), "2026/12/2" + (i + 1));
		}
	}

	/** a request as a calendar or feed reader sends it: Basic credentials of the owner, or none */
	static Response reader(String path, String password) throws Exception {
		Map<String, String> headers = new LinkedHashMap<>();
		if (password != null) {
			// The credentials are the base64 of owner:password encoded in UTF-8. With a fresh
			// cookie map, this header is the only thing that can authenticate the request.
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((app.owner + ":" + password).getBytes("UTF-8")));
		}
		return app.send("GET", app.host(), path, null, null, headers, new LinkedHashMap<>());
	}

	/** the summary column of an exported Gantt sheet */
	static List<String> summaries(Response xls, int column) throws Exception {
		assertEquals(xls.toString(), 200, xls.status);
		List<String> summaries = new ArrayList<>();
		// The workbook is opened from the response bytes, so any status other than 200 fails above
		// before parsing starts.
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls.bytes))) {
			HSSFSheet sheet = book.getSheetAt(0);
			// Rows before index 4 are skipped. From there to the last row, each row must have a
			// string cell in the given column.
			for (int r = 4; r <= sheet.getLastRowNum(); r++) {
				summaries.add(sheet.getRow(r).getCell(column).getStringCellValue());
			}
		}
		return summaries;
	}

	@Test
	public void releaseNoteListsAMilestonesIssuesByType() throws Exception {
		// Both actions must render the same milestone page.
		for (String action : new String[] { "/ReleaseNote.action", "/MilestoneIssue.action" }) {
			Response note = app.get(action + "?milestoneId=" + milestones[0]);
			assertTrue(note.body, note.body.contains("<h1 id=\"milestone\">M1</h1>") && note.body.contains("<h2>Bug</h2>")
					&& note.body.contains("PLAN-2</a> Task 1") && note.body.contains("PLAN-3</a> Task 2"));
		}
		// M2 has no issues, so its heading is followed directly by a paragraph with no type
		// heading in between.
		assertTrue(app.get("/ReleaseNote.action?milestoneId=" + milestones[1]).body.contains("<h1 id=\"milestone\">M2</h1>\n<p>"));
		assertEquals(404, app.get("/ReleaseNote.action?milestoneId=999999999").status);
	}

	@Test
	public void burndownChartIsASmallAndABigPicture() throws Exception {
		Response small = app.get("/BurndownChart.action?milestoneId=" + milestones[0]);
		Response big = app.get("/BurndownChart.action?size=big&milestoneId=" + milestones[0]);
		assertEquals("image/png", small.contentType);
		int smallWidth = ImageIO.read(new ByteArrayInputStream(small.bytes)).getWidth();
		// Both responses must decode as images, and the big one must be wider than the small one.
		assertTrue(smallWidth > 0 && ImageIO.read(new ByteArrayInputStream(big.bytes)).getWidth() > smallWidth);
		assertEquals(404, app.get("/BurndownChart.action?milestoneId=999999999").status);
		// A new project's milestone with no issues still renders as a PNG.
		String current = milestone(app, project(app, "BURN"), "M3", "2026/12/01", "2026/12/31");
		assertEquals("image/png", app.get("/BurndownChart.action?milestoneId=" + current).contentType);
	}

	@Test
	public void projectGanttShowsGroupsUpdatesDatesExportsAndShowsACard() throws Exception {
		Response page = app.get("/gantt/PLAN");
		assertTrue(page.body, page.body.contains("id=\"gantt\"") && page.body.contains("/ExportXls.action?projectKey=PLAN"));
		JSONObject groups = new JSONObject(app.get("/GetGanttGroups.action?projectKey=PLAN").body);
		assertEquals(2, groups.getJSONArray("milestones").length());
		JSONObject item = groups.getJSONArray("ganttGroups").getJSONObject(0).getJSONArray("items").getJSONObject(0);
		// The issue helper sets the description to the summary, so key and description join to
		// PLAN-2 Task 1.
		assertEquals("PLAN-2 Task 1", item.getString("key") + " " + item.getJSONObject("issue").getString("description"));
		// The same data splits into 2 groups with grouping 2 and into 1 group with grouping 3.
		assertEquals(2, new JSONObject(app.get("/GetGanttGroups.action?projectKey=PLAN&condition.grouping=2").body).getJSONArray("ganttGroups").length());
		assertEquals(1, new JSONObject(app.get("/GetGanttGroups.action?projectKey=PLAN&condition.grouping=3").body).getJSONArray("ganttGroups").length());
		// a child that has a child of its own, as the edit form takes it, is one item of the chart
		app.post("/EditProjectAdd.action", "project.key=TREE&project.name=Tree&project.useChart=true&project.useParentChildIssue=true");
		String tree = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'TREE'", app.key);
		String type = app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", Integer.valueOf(tree));
		String[] levels = new String[3];
		for (int i = 0; i < 3; i++) {
			// Three issues with no milestone (empty fixedVersionIds), named Level 0 to Level 2.
			levels[i] = issue(app, tree, "Level " + i, "", "2026/12/01", "2026/12/20");
		}
		// Runs with i = 2 and then i = 1, naming TREE-2 and then TREE-1 as the parent. Each post
		// sends back the issue's current updated value, read from the database just before.
		for (int i = 2; i > 0; i--) {
			app.post("/EditIssueUpdate.action", "issue.id=" + levels[i] + "&issue.projectId=" + tree + "&issue.issueTypeId=" + type + "&issue.priority=3&issue.summary=Level+" + i
					+ "&comment.content=&parentIssueName=TREE-" + i + "&issue.updated=" + WebApp.enc(app.one("SELECT updated FROM issue WHERE id = ?", Integer.valueOf(levels[i]))));
		}
		// GROUP_CONCAT skips null parents, so exactly two parents are set: Level 0 is Level 1's
		// parent and Level 1 is Level 2's, in issue id order.
		assertEquals(levels[0] + "," + levels[1], app.one("SELECT GROUP_CONCAT(parent_issue_id ORDER BY id) FROM issue WHERE project_id = ?", Integer.valueOf(tree)));
		String items = new JSONObject(app.get("/GetGanttGroups.action?projectKey=TREE").body).getJSONArray("ganttGroups").getJSONObject(0).getJSONArray("items").toString();
		// A limit of -1 keeps trailing empty parts, so n matches give n + 1 parts. One match gives
		// 2 parts, a count of 1, meaning TREE-2 is listed once.
		assertEquals(items, 1, items.split("\"key\":\"TREE-2\"", -1).length - 1);
		// Fields are named per issue, as in startDate_<id>. An empty assignerId clears the
		// assignee, which the next checks read back as null.
		Response update = app.post("/ViewProjectGanttUpdate.action", "projectKey=PLAN&startDate_" + issueIds[0] + "=2026/12/05&limitDate_"
				+ issueIds[1] + "=2026/12/30&assignerId_" + issueIds[1] + "=");
		assertTrue(update.body, update.body.contains("id=\"updated\""));
		// Dates are posted as yyyy/MM/dd but read back from the database as yyyy-MM-dd.
		assertEquals("2026-12-05", app.one("SELECT start_date FROM issue WHERE id = ?", Integer.valueOf(issueIds[0])));
		assertEquals("2026-12-30", app.one("SELECT limit_date FROM issue WHERE id = ?", Integer.valueOf(issueIds[1])));
		assertEquals(null, app.one("SELECT assigner_id FROM issue WHERE id = ?", Integer.valueOf(issueIds[1])));
		// Column 2 of the export holds the summaries, and the start date is set so both December
		// tasks fall inside the range.
		assertTrue(summaries(app.get("/ExportXls.action?projectKey=PLAN&condition.startDate=2026/11/25"), 2).containsAll(List.of("Task 1", "Task 2")));
		assertTrue(app.get("/IssueCard.action?issueId=" + issueIds[0]).body.contains("PLAN-2</a> Task 1"));
		assertEquals(404, app.get("/gantt/NONE").status);
		// The card needs an issueId; without one it answers 404, just as an unknown project key
		// does for the chart.
		assertEquals(404, app.get("/IssueCard.action").status);
	}

	@Test
	public void userGanttShowsAndExportsTheUsersIssues() throws Exception {
		Response page = app.get("/ViewUserGantt.action?userId=owner&condition.startDate=2026/11/25");
		// The page links to an export file named after the user's login id.
		assertTrue(page.body, page.body.contains("PLAN-2</a> Task 1") && page.body.contains("Backlog-GanttChart-owner.xls"));
		assertTrue(summaries(app.get("/ExportUserGanttXls.action?userId=owner&condition.startDate=2026/11/25"), 2).contains("Task 1"));
		// Without a userId, the user Gantt answers 404.
		assertEquals(404, app.get("/ViewUserGantt.action").status);
	}

	@Test
	public void calendarsHoldMyIssuesAndTheProjectsMilestonesAsEvents() throws Exception {
		String high = issue(app, project(app, "HIGH"), "Urgent", "", "2026/12/01", "2026/12/02");
		// Sets priority 2 directly in the database, bypassing the form, so this one issue differs
		// from the others, which have priority 3.
		app.update("UPDATE issue SET priority = 2 WHERE id = ?", Integer.valueOf(high));
		Response mine = reader("/ical/myissues.ics", app.password);
		assertTrue(mine.contentType, mine.contentType.startsWith("text/calendar"));
		Calendar issues = new CalendarBuilder().build(new StringReader(mine.body));
		assertTrue(mine.body, issues.getComponents(Component.VEVENT).toString().contains("Task 2"));
		for (Object event : issues.getComponents(Component.VEVENT)) {
			Component e = (Component) event;
			// In the feed, priority 2 is written as PRIORITY 1 and priority 3 as PRIORITY 5. For
			// example, Urgent must carry 1 and Task 1 must carry 5.
			assertEquals(e.toString(), e.getProperty(Property.SUMMARY).getValue().endsWith("Urgent") ? "1" : "5", e.getProperty(Property.PRIORITY).getValue());
		}
		Calendar planned = new CalendarBuilder().build(new StringReader(reader("/ical/PLAN/milestones.ics", app.password).body));
		// Each of PLAN's two milestones becomes one event.
		assertEquals(2, planned.getComponents(Component.VEVENT).size());
		// Missing credentials and a wrong password both get 401; an unknown project with valid
		// credentials gets 404.
		assertEquals(401, reader("/ical/myissues.ics", null).status);
		assertEquals(401, reader("/ical/myissues.ics", "wrong").status);
		assertEquals(404, reader("/ical/NONE/milestones.ics", app.password).status);
	}

	@Test
	public void rssFeedListsTheProjectsUpdates() throws Exception {
		Response feed = reader("/LastUpdatedItemsFeed.action?projectKey=PLAN", app.password);
		// The feed links to the view pages of both PLAN issues.
		assertTrue(feed.body, feed.body.contains("<rss") && feed.body.contains("/view/PLAN-2</link>") && feed.body.contains("/view/PLAN-3</link>"));
		assertEquals(401, reader("/LastUpdatedItemsFeed.action?projectKey=PLAN", null).status);
		// Authentication is checked before the project is looked up, so the unknown key only
		// yields 404 when the credentials are valid.
		assertEquals(404, reader("/LastUpdatedItemsFeed.action?projectKey=NONE", app.password).status);
	}
}
