/*
 * Tests the rules that turn incoming mail into issues of a project, and the log of handled mail.
 * rule builds a rule's JSON and save posts it, so each test composes the two. receive puts a mail
 * straight into the job tables, and receiveUntil polls the database with has until the job's
 * effect shows. Projects come from ProjectJobsTest.addProject, each test under its own key.
 */
package jp.co.cyrera.backlog.webwork.project;

import static org.junit.Assert.assertEquals;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Mail-to-issue rules and their log. */
public class ProjectMailJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Posts the JSON as UTF-8 with the app's cookies and no extra headers. The body is the
	 * action's JSON reply, either success or field errors.
	 */
	static Response save(String json) throws Exception {
		Map<String, String> headers = new LinkedHashMap<>();
		return app.send("POST", app.host(), "/EditIssuePostMailRuleSaveAjax.action", "application/json", json.getBytes("UTF-8"), headers, app.cookies);
	}

	/**
	 * A null id makes a new rule, and an id edits that rule. For example, rule("7", null, "Bugs",
	 * "a@x", "3") starts {"projectId":7,"ruleName":"Bugs","mailAddress":"a@x". Name and address go
	 * in unescaped, so they must not hold quotes. issueType goes in as a raw number, and every
	 * other field is fixed.
	 */
	static String rule(String project, String id, String name, String address, String issueType) {
		return "{\"projectId\":" + project + (id == null ? "" : ",\"id\":" + id) + ",\"ruleName\":\"" + name + "\",\"mailAddress\":\"" + address
				+ "\",\"summary\":{\"values\":[\"1\"]},\"createdUser\":{\"type\":\"2\"},\"issueType\":" + issueType
				+ ",\"priority\":3,\"startDate\":{\"values\":[\"1\"]},\"limitDate\":{\"values\":[\"1\"]},\"exceptReply\":{\"values\":[\"1\"]}}";
	}

	@Test
	public void rulesAreMadeFromTheTemplateEditedListedAndRemovedAndTheLogIsShown() throws Exception {
		String project = addProject(app, "MAIL", "Mail");
		Map<String, String> session = new LinkedHashMap<>();
		// ajax holds the headers and session the cookie map for these calls, both set up through
		// ajaxSession.
		Map<String, String> ajax = app.ajaxSession(session);
		String template = app.send("GET", app.host(), "/GetIssuePostMailRuleTemplate.action?projectId=" + project, null, null, ajax, session).body;
		// The template lists form fields as JSON, and the issueType field's initialValue gives the
		// type used in both rules.
		String issueType = find(template, "\"name\":\"issueType\",[^}]*\"initialValue\":(\\d+)");
		String[] addresses = new String[2];
		// Two addresses are fetched, one per rule, each starting issue-MAIL-. The rules must not
		// share one, since the next test shows a reused address is refused.
		for (int i = 0; i < 2; i++) {
			String json = app.send("GET", app.host(), "/GetUniqueMailAddress.action?projectKey=MAIL", null, null, ajax, session).body;
			addresses[i] = find(json, "\"mailAddress\":\"(issue-MAIL-[^\"]+)\"");
		}
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "Bugs", addresses[0], issueType)).body);
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "Tasks", addresses[1], issueType)).body);
		String list = app.get("/EditIssuePostMailRule.action?projectKey=MAIL").body;
		// The list row pairs the rule's id with its name and address. The address is quoted
		// because it holds regex characters such as dots.
		String bugs = find(list, "data-id=\"(\\d+)\"><td>Bugs</td><td>" + java.util.regex.Pattern.quote(addresses[0]));
		assertTrue(list, list.contains("<td>Tasks</td>"));
		// another project's template does not take the rule
		String other = addProject(app, "SPARE", "Spare");
		// Another project's template with this rule's id is 404, so a rule is found only through
		// its own project.
		assertEquals(404, app.send("GET", app.host(), "/GetIssuePostMailRuleTemplate.action?projectId=" + other + "&issuePostMailRuleId=" + bugs, null, null, ajax, session).status);
		assertTrue(app.get("/EditIssuePostMailRuleEdit.action?projectKey=MAIL&issuePostMailRuleId=" + bugs).body.contains("data-rule-id=\"" + bugs + "\""));
		// Saving with the id renames the rule in place rather than adding a row.
		assertEquals("{\"result\":\"success\"}", save(rule(project, bugs, "Defects", addresses[0], issueType)).body);
		assertEquals("Defects", app.one("SELECT rule_name FROM issue_post_mail_rule WHERE id = ?", bugs));
		// Removal answers 204 and deletes the row outright.
		assertEquals(204, app.post("/EditIssuePostMailRuleRemove.action", "projectKey=MAIL&issuePostMailRuleId=" + bugs).status);
		assertEquals("0", app.one("SELECT COUNT(*) FROM issue_post_mail_rule WHERE id = ?", bugs));

		// The log is embedded in the page as JSON. With no mail received it is an empty list, and
		// an unknown log id is 404.
		Response log = app.get("/ViewIssuePostMailLog.action?projectId=" + project + "&condition.offset=0");
		assertTrue(log.body, log.body.contains("id=\"logs\">{\"issuePostMailLogs\":[]}"));
		assertEquals(404, app.get("/ViewIssuePostMailLogView.action?projectId=" + project + "&issuePostMailLogId=999999999").status);
	}

	@Test
	public void aRuleWithoutANameOrWithAnAddressInUseIsRefused() throws Exception {
		String project = addProject(app, "DUP", "Dup");
		// MIN(id) picks one of the project's own issue types without reading the template.
		String issueType = app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", project);
		// Addresses carry app.key so they cannot clash with rules in other spaces. A missing name,
		// or an address another rule holds, returns an error naming that field, and only the valid
		// rule is stored.
		String refused = save(rule(project, null, "", "a-" + app.key + "@localhost", issueType)).body;
		assertTrue(refused, refused.contains("\"fieldName\":\"issuePostMailRule.ruleName\""));
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "First", "b-" + app.key + "@localhost", issueType)).body);
		assertTrue(save(rule(project, null, "Again", "b-" + app.key + "@localhost", issueType)).body.contains("\"fieldName\":\"issuePostMailRule.mailAddress\""));
		assertEquals("1", app.one("SELECT COUNT(*) FROM issue_post_mail_rule WHERE project_id = ?", project));
	}

	/** queues a mail source as the mail receiver does: a job of IssuePostMailJob with the envelope recipient and the source */
	static void receive(String recipient, String source) throws Exception {
		// One connection, closed by the try, carries all three inserts. The job row goes in first
		// with status 0, and its generated key ties both the text parameter and the blob parameter
		// to it.
		try (java.sql.Connection c = app.connect()) {
			java.sql.PreparedStatement q = c.prepareStatement("INSERT INTO job_queue (job_name, status, created, updated) VALUES (?, 0, NOW(), NOW())",
					java.sql.Statement.RETURN_GENERATED_KEYS);
			// The job name picks the class that handles the queued row.
			q.setString(1, "jp.co.cyrera.backlog.job.IssuePostMailJob");
			q.executeUpdate();
			java.sql.ResultSet keys = q.getGeneratedKeys();
			keys.next();
			long id = keys.getLong(1);
			java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO job_parameter (job_queue_id, name, value, created) VALUES (?, 'envelopeRecipientAddress', ?, NOW())");
			p.setLong(1, id);
			p.setString(2, recipient);
			p.executeUpdate();
			java.sql.PreparedStatement b = c.prepareStatement("INSERT INTO job_blob_parameter (job_queue_id, name, data, created) VALUES (?, 'mailSource', ?, NOW())");
			b.setLong(1, id);
			// The mail source is stored as its UTF-8 bytes.
			b.setBytes(2, source.getBytes("UTF-8"));
			b.executeUpdate();
		}
	}

	/**
	 * queues the mail and waits for the check to hold; the queue is shared by every app started on the database, so a
	 * mail taken by another one is queued again (up to four times)
	 */
	static void receiveUntil(String recipient, String source, java.util.concurrent.Callable<Boolean> check) throws Exception {
		// At most four queuings, each polled 250 times at 100 ms. That is about 25 seconds per
		// queuing and 100 seconds in all before the AssertionError.
		for (int attempt = 0; attempt < 4; attempt++) {
			receive(recipient, source);
			for (int i = 0; i < 250; i++) {
				// The check runs before each sleep, so a mail handled at once returns without
				// waiting.
				if (check.call()) {
					return;
				}
				Thread.sleep(100);
			}
		}
		throw new AssertionError("mail to " + recipient + " not handled");
	}

	/**
	 * True when the query gives a value that is neither null nor the string 0, such as a non-zero
	 * COUNT.
	 */
	static boolean has(String sql, Object... params) throws Exception {
		String value = app.one(sql, params);
		return value != null && !value.equals("0");
	}

	@Test
	public void aReceivedMailBecomesAnIssueAndItsLogShowsItAndItsSource() throws Exception {
		String project = addProject(app, "INBOX", "Inbox");
		String issueType = app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", project);
		String address = "inbox-" + app.key + "@localhost";
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "Inbox", address, issueType)).body);
		String owner = app.owner + "@" + app.key + ".example";
		// The mail is plain text with CRLF line ends. The check waits for an issue in this project
		// whose summary is the mail's subject.
		receiveUntil(address, "From: Owner <" + owner + ">\r\nTo: " + address + "\r\nSubject: Printer is broken\r\nMessage-ID: <1." + app.key + "@localhost>\r\n"
				+ "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nIt jams on every page.\r\n",
				() -> has("SELECT COUNT(*) FROM issue WHERE project_id = ? AND summary = 'Printer is broken'", project));
		String log = app.get("/ViewIssuePostMailLog.action?projectId=" + project + "&condition.offset=0").body;
		// The log lists the entry by rule name and subject, and that id opens both the view and
		// the raw source.
		String entry = find(log, "\"id\":(\\d+),\"ruleName\":\"Inbox\",\"subject\":\"Printer is broken\"");
		Response view = app.get("/ViewIssuePostMailLogView.action?projectId=" + project + "&issuePostMailLogId=" + entry);
		assertTrue(view.toString(), view.body.contains("Printer is broken"));
		// another project's page does not show it
		String other = addProject(app, "OUTBOX", "Outbox");
		// Both the view and the source are 404 under another project's id.
		assertEquals(404, app.get("/ViewIssuePostMailLogView.action?projectId=" + other + "&issuePostMailLogId=" + entry).status);
		Response source = app.get("/ViewIssuePostMailLogOutput.action?projectId=" + project + "&issuePostMailLogId=" + entry);
		assertTrue(source.toString(), source.body.contains("It jams on every page."));
		assertEquals(404, app.get("/ViewIssuePostMailLogOutput.action?projectId=" + other + "&issuePostMailLogId=" + entry).status);
	}
}
