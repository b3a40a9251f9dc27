/*
 * Exercises the issue pages of project ISS over HTTP. It covers adding by form (with confirm, back
 * and an attachment upload) and by Ajax, viewing as page, JSON and embed, editing, switching
 * status, deleting, and refusing an empty summary. One app and one IssueData serve the whole
 * class, so issues pile up across tests. Each test therefore works only on issues it adds itself,
 * found by key and then by database id. Results are checked in response bodies, directly in the
 * database through app.one, and in mails through d.mail.
 */
package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Issues of a project made on its page: creation (page with confirm and back, Ajax), viewing, editing and status
 * changes, deletion.
 */
public class IssueJobsTest {

	/**
	 * A class rule, so every test shares one app and database with no reset in between.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static IssueData d;

	/**
	 * Copies of the IssueData ids, kept so the form strings below read shorter.
	 */
	static String projectId, devId, type;

	@BeforeClass
	public static void project() throws Exception {
		// Creates ISS and dev and installs the owner's Ajax session before any test runs.
		d = new IssueData(app);
		projectId = d.projectId;
		devId = d.devId;
		type = d.type;
	}

	@Test
	public void createIssueOnThePageWithConfirmBackAndAttachmentAndByAjax() throws Exception {
		Response chooser = app.get("/AddIssueProjectChooser.action");
		assertTrue(chooser.body, chooser.body.contains("\"projectKey\":\"ISS\""));
		// With no project given, AddIssue redirects to the project chooser.
		assertTrue(app.get("/AddIssue.action").location.endsWith("/backlog/AddIssueProjectChooser.action"));
		// The add form hands out an upload session token; the file upload and the final add use
		// the same token, and that is how jam.txt ends up on the issue.
		String token = IssueData.find(app.get("/add/ISS").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
		Map<String, String> f = new LinkedHashMap<>();
		f.put("issue.projectId", projectId);
		f.put("issue.issueTypeId", type);
		f.put("issue.summary", "Printer jams");
		f.put("issue.priority", "2");
		f.put("issue.assignerId", devId);
		// dev is both assignee and notified user, which the mail check at the end relies on.
		f.put("notifiedUserIds", devId);
		f.put("uploadSessionToken", token);
		// A multipart post with the file in field Filedata; the confirm page lists the file name
		// and shows the summary.
		Response confirm = app.upload("/AddConfirm.action", f, "Filedata", "jam.txt", "paper".getBytes(), new LinkedHashMap<>());
		assertTrue(confirm.body, confirm.body.contains("<li>jam.txt</li>") && confirm.body.contains("id=\"addConfirm\">Printer jams<"));
		// The same fields encoded by hand, with a space as +, for the plain posts that follow; the
		// file is not sent again, only its token.
		String fields = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=Printer+jams&issue.priority=2&issue.assignerId="
				+ devId + "&notifiedUserIds=" + devId + "&uploadSessionToken=" + token;
		// Going back re-renders the form filled in and still lists the uploaded file.
		Response back = app.post("/AddIssueBacked.action?projectKey=ISS", fields);
		assertTrue(back.body, back.body.contains("name=\"issue.summary\" value=\"Printer jams\"") && back.body.contains("<li>jam.txt</li>"));
		Response added = app.post("/AddIssueAdd.action", fields);
		// The finished page links to /backlog/view/ISS-n, and the key is taken from that link.
		String key = IssueData.find(added.body, "href=\"/backlog/view/(ISS-\\d+)\"");
		// Keys have the form ISS-n, so substring(4) leaves n, the key_id column.
		String issueId = app.one("SELECT id FROM issue WHERE project_id = ? AND key_id = ?", Integer.valueOf(projectId), Integer.valueOf(key.substring(4)));
		assertEquals("jam.txt", app.one("SELECT name FROM attachment WHERE issue_id = ?", Integer.valueOf(issueId)));
		assertEquals(devId, app.one("SELECT assigner_id FROM issue WHERE id = ?", Integer.valueOf(issueId)));
		Response complete = app.get("/AddIssueComplete.action?projectKey=ISS&key=" + key);
		assertTrue(complete.body, complete.body.contains(key));
		// d.mail waits up to ten seconds for the mail to dev that names the key.
		assertTrue(d.mail(IssueData.DEV, key).contains("Owner added the issue [" + key + "] Printer jams"));
		// the form opened to copy the issue starts from it
		Response copy = app.get("/add/ISS?copyIssueId=" + issueId);
		// The copy form also preselects the copied issue's assignee.
		assertTrue(copy.body, copy.body.contains("name=\"issue.summary\" value=\"Printer jams\"") && copy.body.contains("<option value=\"" + devId + "\" selected>"));

		// No assignee or notified users this time, and the earlier token is reused.
		String body = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=Toner+low&issue.priority=3&uploadSessionToken=" + token;
		Response ok = d.ajax("/AddConfirmAjax.action", body);
		// When the fields pass, the Ajax confirm answers nothing but success true.
		assertEquals("{\"success\":true}", ok.body);
		Response json = d.ajax("/AddIssueAddAjax.action", body);
		// The Ajax add answers the issue as JSON, including an uploadSessionToken field.
		assertTrue(json.body, json.body.contains("\"summary\":\"Toner low\"") && json.body.contains("\"uploadSessionToken\":\""));
		// the Typetalk hand-off: the issue is added and its page hands the state on
		token = IssueData.find(app.get("/add/ISS").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
		// The summary is swapped and a token from a newly loaded form is put in; replaceFirst with
		// .* drops everything after uploadSessionToken=, the last field, before state=s1 is
		// appended.
		Response handOff = app.post("/AddIssueAdd.action", body.replace("Toner+low", "Handed+on").replaceFirst("uploadSessionToken=.*", "uploadSessionToken=" + token) + "&state=s1");
		// The page returns the state value inside its JSON.
		assertTrue(handOff.toString(), handOff.status == 200 && handOff.body.contains("\"state\": \"s1\""));
		Response template = d.ajax("/GetAddIssueTemplate.action", "projectId=" + projectId + "&issueTypeId=" + type);
		// The add template lists issue types and starts with the project's type.
		assertTrue(template.body, template.body.contains("\"issueType\":[{\"id\":" + type));
	}

	@Test
	public void viewAnIssueItsJsonLimitsAndEmbeddedView() throws Exception {
		String key = d.addIssue("Screen flickers");
		String id = d.id(key);
		// A comment added by a plain form post, so the issue page shows it.
		app.post("/AddComment.action", "comment.issueId=" + id + "&comment.content=Seen+twice");
		Response page = app.get("/view/" + key);
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains(key + " Screen flickers") && page.body.contains(">Open<") && page.body.contains("Seen twice"));
		Response json = app.get("/ViewIssueJson.action?key=" + key);
		// thisIssue holds the issue by its id, and a watch field is present.
		assertTrue(json.body, json.body.contains("\"thisIssue\":{\"id\":" + id) && json.body.contains("\"watch\""));
		Response limit = app.get("/GetAttachmentLimitAjax.action?issueId=" + id);
		// No attachments yet, so the limit is not reached and the count is 0.
		assertTrue(limit.body, limit.body.startsWith("{\"issueId\":" + id + ",\"limitReached\":false,\"attachmentsCount\":0"));
		Response issue = d.ajax("/GetIssue.action", "projectId=" + projectId + "&issueKey=" + key);
		assertTrue(issue.body, issue.body.contains("\"summary\":\"Screen flickers\""));
		Response embed = app.get("/view/embed/" + key);
		assertTrue(embed.body, embed.body.contains("Screen flickers"));
		// Called without parameters, ReadCommentNotify answers 400.
		assertEquals(400, app.get("/ReadCommentNotify.action").status);
		// the issue page again after a refused status switch, with the reason
		Response conflict = app.get("/FallbackNotSingleRowUpdate.action?switchStatusIssue.id=" + id);
		// The conflict page shows the reason text together with the issue itself.
		assertTrue(conflict.body, conflict.body.contains("Issue update conflicted: someone else has updated this issue in the meantime.") && conflict.body.contains(key + " Screen flickers"));
		assertTrue(app.get("/FallbackInvalidToken.action?switchStatusIssue.id=" + id).body.contains("The form was submitted twice or has expired."));
		assertTrue(app.get("/PreExecute.action").body.contains("<p id=\"preExecute\"></p>"));
		// PreExecute renders an empty placeholder without a query and echoes the query when one is
		// given.
		assertTrue(app.get("/PreExecute.action?condition.query=flicker").body.contains("<span class=\"query\">flicker</span>"));
		// A key with no issue gets 404, as does the JSON view without a key.
		assertEquals(404, app.get("/view/ISS-999").status);
		assertEquals(400, app.get("/ViewIssueJson.action").status);
	}

	@Test
	public void editAnIssueOnItsPageByAjaxAndSwitchItsStatus() throws Exception {
		String key = d.addIssue("Fan noisy");
		String id = d.id(key);
		// A second issue that serves as the parent.
		String parent = d.id(d.addIssue("Cooling"));
		// Limit date and parent are set directly in the database, outside the form, so the test
		// can check that an update leaves them alone.
		app.update("UPDATE issue SET limit_date = '2030-01-31', parent_issue_id = ? WHERE id = ?", Integer.valueOf(parent), Integer.valueOf(id));
		Response form = app.get("/EditIssue.action?issue.id=" + id);
		// The hidden issue.updated is the stamp an update must send back; it is read again before
		// each later write.
		String updated = IssueData.find(form.body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		// fields ends with issue.summary=, so each call appends the summary and comment text.
		String fields = "issue.id=" + id + "&issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.priority=2&issue.assignerId=" + devId + "&issue.updated="
				+ WebApp.enc(updated) + "&issue.summary=";
		Response edited = app.post("/EditIssueUpdate.action", fields + "Fan+very+noisy&comment.content=louder");
		assertTrue(edited.body, edited.body.contains(key + "</a> Fan very noisy"));
		// Priority moved from 3, set by addIssue, to 2.
		assertEquals("2", app.one("SELECT priority FROM issue WHERE id = ?", Integer.valueOf(id)));
		// what the request does not carry is kept
		assertEquals("2030-01-31 " + parent, app.one("SELECT CONCAT(limit_date, ' ', parent_issue_id) FROM issue WHERE id = ?", Integer.valueOf(id)));
		// a form read before another update carries an older time than the issue's
		Response stale = app.post("/EditIssueUpdate.action", fields.replace(WebApp.enc(updated), WebApp.enc("2000-01-01 00:00:00.0")) + "Fan+quiet&comment.content=");
		assertTrue(stale.body, stale.body.contains("<title>Error</title>"));
		// The refused update left the summary from the accepted edit.
		assertEquals("Fan very noisy", app.one("SELECT summary FROM issue WHERE id = ?", Integer.valueOf(id)));

		// Read again because the edit changed the stamp; the old value would now be refused like
		// the stale one.
		updated = IssueData.find(app.get("/EditIssue.action?issue.id=" + id).body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		// fields still carries the first stamp, so replaceFirst swaps in the new one.
		Response ajax = d.ajax("/UpdateAjax.action", fields.replaceFirst("issue.updated=[^&]*", "issue.updated=" + WebApp.enc(updated)) + "Fan+fixed&comment.content=");
		assertTrue(ajax.body, ajax.body.contains("\"summary\":\"Fan fixed\""));
		assertTrue(d.ajax("/GetEditIssueTemplate.action", "projectId=" + projectId + "&issueId=" + id).body.contains("\"userId\":\"dev\""));
		Response template = d.ajax("/GetSwitchStatusTemplate.action", "projectId=" + projectId + "&issueId=" + id + "&statusId=2");
		// For statusId 2, the available statuses start with status 2.
		assertTrue(template.body, template.body.startsWith("{\"availableStatus\":[{\"id\":2,"));
		updated = IssueData.find(app.get("/EditIssue.action?issue.id=" + id).body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		Response sw = d.ajax("/SwitchStatusAjax.action", "switchStatusIssue.id=" + id + "&switchStatusIssue.statusId=2&switchStatusIssue.assignerId=" + devId
				+ "&switchStatusIssue.updated=" + WebApp.enc(updated) + "&comment.content=working");
		// Status 2 is answered with the name In Progress.
		assertTrue(sw.body, sw.body.contains("\"status\":{\"id\":2,\"name\":\"In Progress\"}"));
		assertEquals("2", app.one("SELECT status_id FROM issue WHERE id = ?", Integer.valueOf(id)));
		// ORDER BY id DESC puts the newest comment in the first row, the one just added with the
		// switch.
		assertEquals("working", app.one("SELECT content FROM comment WHERE issue_id = ? ORDER BY id DESC", Integer.valueOf(id)));
		// closing it mails the members
		updated = app.one("SELECT updated FROM issue WHERE id = ?", Integer.valueOf(id));
		d.ajax("/SwitchStatusAjax.action", "switchStatusIssue.id=" + id + "&switchStatusIssue.statusId=4&switchStatusIssue.assignerId=" + devId
				+ "&switchStatusIssue.updated=" + WebApp.enc(updated) + "&comment.content=done");
		assertEquals("4", app.one("SELECT status_id FROM issue WHERE id = ?", Integer.valueOf(id)));
		// Closing mails dev, whose mail names the issue and its current summary.
		assertTrue(d.mail(IssueData.DEV, "Owner closed the issue").contains("[" + key + "] Fan fixed"));
	}

	@Test
	public void deleteAnIssue() throws Exception {
		String key = d.addIssue("Old request");
		String id = d.id(key);
		app.post("/AddComment.action", "comment.issueId=" + id + "&comment.content=soon");
		// The comment exists before deletion, so the count of 0 below shows that it went with the
		// issue.
		assertEquals("1", app.one("SELECT count(*) FROM comment WHERE issue_id = ? AND content = 'soon'", Integer.valueOf(id)));
		Response deleted = app.post("/DeleteIssue.action", "issue.id=" + id);
		// The completion page is matched by the element that carries its message.
		assertTrue(deleted.body, deleted.body.contains("id=\"deleted\">Delete issue completed.<"));
		// app.one gives null when no row matches.
		assertEquals(null, app.one("SELECT id FROM issue WHERE id = ?", Integer.valueOf(id)));
		// the database takes the issue's comments along
		assertEquals("0", app.one("SELECT count(*) FROM comment WHERE issue_id = ?", Integer.valueOf(id)));
		// After deletion, viewing, deleting again and copying the issue all answer 404.
		assertEquals(404, app.get("/view/" + key).status);
		assertEquals(404, app.post("/DeleteIssue.action", "issue.id=" + id).status);
		assertEquals(404, app.get("/add/ISS?copyIssueId=" + id).status);
	}

	@Test
	public void anEmptySummaryIsRefused() throws Exception {
		String token = IssueData.find(app.get("/add/ISS").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
		String body = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=&issue.priority=3&uploadSessionToken=" + token;
		// Counted first, to show that neither refused add writes a row.
		String before = app.one("SELECT count(*) FROM issue WHERE project_id = ?", Integer.valueOf(projectId));
		Response page = app.post("/AddIssueAdd.action", body);
		// The page form comes back with the error marker on the summary field, the empty value
		// kept, and the project name.
		assertTrue(page.body, page.body.contains("data-field=\"issue.summary\"") && page.body.contains("name=\"issue.summary\" value=\"\"")
				&& page.body.contains("Issues (ISS)"));
		Response ajax = d.ajax("/AddIssueAddAjax.action", body);
		assertEquals(400, ajax.status);
		// The Ajax add answers 400 with a list of field errors.
		assertEquals("{\"errors\":[{\"fieldName\":\"issue.summary\",\"message\":\"Required summary.\"}]}", ajax.body);
		assertEquals(before, app.one("SELECT count(*) FROM issue WHERE project_id = ?", Integer.valueOf(projectId)));
		// the edit form
		String id = d.id(d.addIssue("Kept"));
		// Taken from the row, since the edit form is not loaded here.
		String updated = app.one("SELECT updated FROM issue WHERE id = ?", Integer.valueOf(id));
		Response edit = app.post("/EditIssueUpdate.action", "issue.id=" + id + "&issue.projectId=" + projectId + "&issue.issueTypeId=" + type
				+ "&issue.priority=3&issue.summary=&comment.content=&issue.updated=" + WebApp.enc(updated));
		assertTrue(edit.body, edit.body.contains("data-field=\"issue.summary\""));
		// The refused edit leaves the stored summary as it was.
		assertEquals("Kept", app.one("SELECT summary FROM issue WHERE id = ?", Integer.valueOf(id)));
	}
}
