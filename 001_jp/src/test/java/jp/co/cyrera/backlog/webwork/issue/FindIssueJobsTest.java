/*
 * Drives the issue search actions over HTTP against one app shared by the whole class. A
 * class-level setup builds project ISS and two open issues assigned to dev. Each test then checks
 * search pages, JSON lists, printed tables, saved filters, bulk updates and exports by exact or
 * substring match. Nothing is reset between tests, so every test sees the seed issues and whatever
 * the others add. The counts of 2 hold because the two issues bulkEditTwoIssues adds are closed by
 * its first update, which takes them out of the open, dev-assigned set.
 */
package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Issue search in a project and across projects, saved conditions and filters, bulk edit and export. */
public class FindIssueJobsTest {

	/**
	 * A class rule, so every test here runs against the same app instance and database, with no
	 * reset between tests.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Built once in data(); it holds the project and user ids and the helpers that post with the
	 * session's CSRF token.
	 */
	static IssueData d;

	/**
	 * Keys of the two seed issues, matched inside listing bodies and JSON.
	 */
	static String first, second;

	@BeforeClass
	public static void data() throws Exception {
		// Must run before any issue is added: it creates ISS and dev and switches app.cookies to
		// the auto-login session whose token ajax() sends.
		d = new IssueData(app);
		// Both issues are added with priority 3 and dev as assignee, so they match the status 1
		// and assigner filters used below.
		first = d.addIssue("Printer jams");
		second = d.addIssue("Scanner slow");
	}

	@Test
	public void searchAcrossProjects() throws Exception {
		// The cross-project page embeds project data as JSON, hence the quoted projectKey match.
		Response page = app.get("/FindIssueAllOver.action");
		assertTrue(page.body, page.body.contains("\"projectKey\":\"ISS\"") && page.body.contains("Scanner slow"));
		assertTrue(app.get("/NewFindIssueAllOver.action").body.contains("Printer jams"));
		Response print = app.get("/FindIssueAllOverPrint.action");
		// The print view renders one table row per issue with key, summary and status, so the
		// whole row of the second issue is matched.
		assertTrue(print.body, print.body.contains("<td>" + second + "</td><td>Scanner slow</td><td>Open</td>"));
		// No issue ever gets status 3, so the list must be exactly the empty result with count 0.
		Response closed = app.get("/FindIssueAllOverGetIssues.action?condition.statusId=3");
		assertEquals("{\"count\":0,\"issues\":[]}", closed.body);
		Response open = app.get("/FindIssueAllOverGetIssues.action?condition.statusId=1&condition.assignerId=" + d.devId);
		// Count 2 means just the two seed issues, and the first key must be among them.
		assertTrue(open.body, open.body.startsWith("{\"count\":2,") && open.body.contains(first));
		// the keyword goes to the search index, which a scheduled job fills about a minute after an issue is saved
		assertEquals("{\"count\":0,\"issues\":[]}", app.get("/FindIssueAllOverGetIssues.action?condition.query=Nowhere").body);
		assertTrue(app.get("/FindIssueAllOverInitCondition.action").body.contains("<span class=\"status\">1</span>"));
		// With no saved cross-project filter, the names field is an empty string rather than
		// absent, and success is still true.
		assertEquals("{\"success\":true,\"names\":\"\"}", app.get("/FindIssueAllOverGetIssueFilterNames.action").body);
	}

	@Test
	public void searchInAProjectPrintCountAndSavedFilters() throws Exception {
		// The short project URL answers with a redirect instead of the list itself.
		Response redirect = app.get("/find/ISS");
		assertEquals(302, redirect.status);
		Response list = app.get(redirect.location.substring(redirect.location.indexOf("/backlog") + 8));
		// In the project list the key is a link text, followed by summary and status cells.
		assertTrue(list.body, list.body.contains(">" + second + "</a></td><td>Scanner slow</td><td>Open</td>"));
		assertTrue(app.get("/FindIssuePrint.action?projectKey=ISS&condition.statusId=1").body.contains("<td>Printer jams</td>"));
		// Without condition.statusId the print action answers 404.
		assertEquals(404, app.get("/FindIssuePrint.action?projectKey=ISS").status);
		Response page = app.get("/FindIssueGetIssues.action?projectKey=ISS&condition.statusId=1&condition.assignerId=" + d.devId);
		assertTrue(page.body, page.body.startsWith("{\"count\":2,"));
		// the cross-project search starts from its own condition, not the project list's
		app.get("/FindIssueGetIssues.action?projectKey=ISS&condition.statusId=3");
		// Had the cross-project list reused the status-3 condition just set, it would be empty and
		// the first key missing.
		assertTrue(app.get("/FindIssueAllOverGetIssues.action").body.contains(first));
		assertTrue(app.get("/IssueJson.action?projectKey=ISS&condition.statusId=1").body.contains("\"summary\":\"Scanner slow\""));
		// Posted with the CSRF token; the answer is just the number of matches, the two seed
		// issues.
		assertEquals("{\"issues\":2}", d.ajax("/CountIssue.action", "projectKey=ISS&condition.statusId=1&condition.assignerId=" + d.devId).body);
		assertTrue(app.get("/FindIssueInitCondition.action?projectKey=ISS").body.contains("id=\"condition\""));
		// saved conditions: by the list and by the condition page; an empty name is refused
		assertTrue(app.get("/FindIssueStoreCondition.action?projectKey=ISS&filterName=Mine").body.startsWith("{\"success\":true"));
		assertTrue(app.get("/IssueSearchConditionSave.action?projectKey=ISS&filterName=Other").body.startsWith("{\"success\":true"));
		assertTrue(app.get("/FindIssueStoreCondition.action?projectKey=ISS&filterName=").body.startsWith("{\"success\":false"));
		String names = app.get("/FindIssueGetIssueFilterNames.action").body;
		// Names come joined by a slash that the JSON escapes as \/; the regex accepts either
		// order.
		assertTrue(names, names.matches("\\{\"success\":true,\"names\":\"(Mine\\\\/Other|Other\\\\/Mine)\"\\}"));
		// The filter list HTML carries each filter's id in data-id; the id of Mine drives the
		// rename and delete below.
		String id = IssueData.find(app.get("/GetIssueFiltersHTML.action").body, "<li data-id=\"(\\d+)\">Mine</li>");
		assertEquals("{ \"success\": true }", app.get("/IssueFilterUpdate.action?id=" + id + "&name=Printers").body);
		assertTrue(d.ajax("/GetIssueFiltersJson.action", "").body.contains("\"name\": \"Printers\""));
		assertEquals("{ \"success\": true }", app.get("/IssueFilterDelete.action?id=" + id).body);
		// A non-numeric id is refused with 403, not 404.
		assertEquals(403, app.get("/IssueFilterDelete.action?id=x").status);
		// Mine was renamed to Printers and then deleted, so only Other is left.
		assertEquals("{\"success\":true,\"names\":\"Other\"}", app.get("/FindIssueGetIssueFilterNames.action").body);
	}

	@Test
	public void bulkEditTwoIssues() throws Exception {
		// Two fresh issues; their keys are turned into database ids because the bulk update takes
		// ids.
		String a = d.id(d.addIssue("Bulk one")), b = d.id(d.addIssue("Bulk two"));
		Response page = app.get("/MultipleIssue.action?projectKey=ISS&condition.statusId=1");
		// The bulk page lists assignable users and issue types as li items carrying data-id.
		assertTrue(page.body, page.body.contains("<li data-id=\"" + d.devId + "\">Dev</li>") && page.body.contains("<li data-id=\"" + d.type + "\">"));
		// Only the Ajax marker header is sent with the JSON posts below; d.ajax is not used
		// because it posts a form body.
		Map<String, String> h = Map.of("X-Requested-With", "XMLHttpRequest");
		// The properties apply to every listed issue: status 4, the owner as assignee, and one
		// comment.
		String json = "{\"issues\":[" + a + "," + b + "],\"properties\":{\"status\":4,\"assigner\":" + d.ownerId + ",\"comment\":\"all done\"},\"complete\":true}";
		Response r = app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json", json.getBytes("UTF-8"), h, app.cookies);
		// The answer starts with a tx_id and includes the updated issues.
		assertTrue(r.body, r.body.startsWith("{\"tx_id\":") && r.body.contains("\"summary\":\"Bulk two\""));
		assertEquals("2", app.one("SELECT count(*) FROM issue WHERE id IN (?, ?) AND status_id = 4", Integer.valueOf(a), Integer.valueOf(b)));
		// The second issue now has the owner as its assignee.
		assertEquals(d.ownerId, app.one("SELECT assigner_id FROM issue WHERE id = ?", Integer.valueOf(b)));
		// d.mail polls the captured mails for up to ten seconds, so a mail sent after the response
		// still counts.
		String mail = d.mail(IssueData.DEV, "Issues closed: 2");
		assertTrue(mail, mail.contains("Bulk one") && mail.contains("Bulk two") && mail.contains("all done"));
		// reassigned to dev, then commented: dev is told of both
		String again = "{\"issues\":[" + a + "," + b + "],\"properties\":{\"priority\":2,\"assigner\":" + d.devId + "},\"complete\":true}";
		// The status stays 4; only priority and assignee change here.
		assertEquals(200, app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json", again.getBytes("UTF-8"), h, app.cookies).status);
		assertTrue(d.mail(IssueData.DEV, "Issues assigned: 2").contains("Bulk one"));
		String note = "{\"issues\":[" + a + "," + b + "],\"properties\":{\"comment\":\"see log\"},\"complete\":true}";
		assertEquals(200, app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json", note.getBytes("UTF-8"), h, app.cookies).status);
		assertTrue(d.mail(IssueData.DEV, "Issues commented: 2").contains("see log"));
		// unassigned: both lose their assignee, and the update is in the project's activities
		String activities = app.one("SELECT count(*) FROM project_activity WHERE project_id = ?", Integer.valueOf(d.projectId));
		// Assigner -1 clears the assignee instead of naming a user.
		String clear = "{\"issues\":[" + a + "," + b + "],\"properties\":{\"assigner\":-1,\"priority\":3},\"complete\":true}";
		assertEquals(200, app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json", clear.getBytes("UTF-8"), h, app.cookies).status);
		assertEquals("0", app.one("SELECT count(*) FROM issue WHERE id IN (?, ?) AND assigner_id IS NOT NULL", Integer.valueOf(a), Integer.valueOf(b)));
		assertEquals(String.valueOf(Integer.parseInt(activities) + 1), app.one("SELECT count(*) FROM project_activity WHERE project_id = ?", Integer.valueOf(d.projectId)));
		// nothing to change is answered with a message, no issues with 404
		Response none = app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json",
				("{\"issues\":[" + a + "],\"properties\":{\"comment\":\"\"}}").getBytes("UTF-8"), h, app.cookies);
		// The only change is an empty comment, so the body carries errorMessage instead of a
		// tx_id.
		assertTrue(none.body, none.body.startsWith("{\"errorMessage\":"));
		// An empty issues list is answered with 404.
		assertEquals(404, app.send("POST", app.host(), "/MultipleIssueUpdate.action?projectKey=ISS", "application/json",
				"{\"issues\":[]}".getBytes("UTF-8"), h, app.cookies).status);
	}

	@Test
	public void exportIssuesAsCsvAndXls() throws Exception {
		// condition.projectId takes the numeric id, unlike projectKey elsewhere; status 1 and
		// assignee dev select the two seed issues.
		String query = "&condition.projectId=" + d.projectId + "&condition.statusId=1&condition.assignerId=" + d.devId;
		Response csv = app.get("/ExportIssue.action?choiceExport=csv" + query);
		// The CSV opens with a quoted header row.
		assertTrue(csv.body, csv.body.startsWith("\"ID\",\"Project ID\",\"Project\",\"Key ID\",\"Key\"") && csv.body.contains("\"Printer jams\""));
		Response xls = app.get("/ExportIssue.action?choiceExport=xls" + query);
		// WorkbookFactory reads the format from the bytes; try-with-resources closes the workbook.
		try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.ByteArrayInputStream(xls.bytes))) {
			// Column 13 holds the summary: row 0 is the header, rows 1 and 2 are the two issues,
			// joined into one string.
			String sheet = book.getSheetAt(0).getRow(0).getCell(13) + " " + book.getSheetAt(0).getRow(1).getCell(13) + " " + book.getSheetAt(0).getRow(2).getCell(13);
			// Both summaries are looked for anywhere in the string, so their row order does not
			// matter.
			assertTrue(sheet, sheet.startsWith("Summary ") && sheet.contains("Printer jams") && sheet.contains("Scanner slow"));
		}
		// An export with no matching issue answers 404.
		assertEquals(404, app.get("/ExportIssue.action?choiceExport=csv&condition.projectId=" + d.projectId + "&condition.statusId=3").status);
	}
}
