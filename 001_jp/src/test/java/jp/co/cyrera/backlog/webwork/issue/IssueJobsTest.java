package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Issues of a project made on its page: creation (page with confirm and back, Ajax), viewing, editing and status
 * changes, deletion. Ajax calls carry the CSRF token the app hands out when it logs a user in by the auto-login cookie.
 */
public class IssueJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static String projectId, ownerId, devId, type, csrf;

	/** the second member's mail address */
	static final String DEV = "dev@example.com";

	@BeforeClass
	public static void project() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=ISS&project.name=Issues&project.useParentChildIssue=true");
		projectId = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'ISS'", app.key);
		ownerId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		app.post("/EditUserAdd.action", "user.userId=dev&user.name=Dev&user.mailAddress=" + WebApp.enc(DEV) + "&user.roleType=94&user.mail.mail=true"
				+ "&user.icon=%2Fimages%2Fno_user_32.png&projectIds=" + projectId);
		devId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'dev'", app.key);
		csrf = ajaxSession(app);
		type = find(app.get("/add/ISS").body, "name=\"issue.issueTypeId\"><option value=\"(\\d+)\"");
	}

	/** logs the owner in with auto-login, starts a new session from that cookie and keeps it; returns its CSRF token */
	static String ajaxSession(WebApp app) throws Exception {
		Map<String, String> c = new LinkedHashMap<>();
		app.request("POST", app.host(), "/Login.action", "userId=owner&autoLogin=true&password=" + WebApp.enc(app.password), c);
		c.remove("JSESSIONID");
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + "/backlog/AddIssueProjectChooser.action").openConnection();
		h.setRequestProperty("Host", app.host() + ":" + app.port);
		StringBuilder sb = new StringBuilder();
		c.forEach((k, v) -> sb.append(k).append('=').append(v).append("; "));
		h.setRequestProperty("Cookie", sb.toString());
		assertEquals(200, h.getResponseCode());
		for (String s : h.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
			String pair = s.split(";", 2)[0];
			c.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		app.cookies.clear();
		app.cookies.putAll(c);
		return h.getHeaderField("X-CSRF-Token");
	}

	static Response ajax(WebApp app, String csrf, String path, String body) throws Exception {
		Map<String, String> h = new LinkedHashMap<>();
		h.put("X-Requested-With", "XMLHttpRequest");
		h.put("X-CSRF-Token", csrf);
		return app.send("POST", app.host(), path, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes("UTF-8"), h, app.cookies);
	}

	/** the text of a mail to an address whose subject holds a text (waits up to ten seconds for it) */
	static String mail(WebApp app, String to, String subject) throws Exception {
		for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
			for (MimeMessage m : app.mails()) {
				if (m.getSubject().contains(subject) && m.getAllRecipients()[0].toString().contains(to)) {
					return GreenMailUtil.getBody(m);
				}
			}
		}
		StringBuilder all = new StringBuilder();
		for (MimeMessage m : app.mails()) {
			all.append(m.getSubject()).append(" -> ").append(m.getAllRecipients()[0]).append('\n');
		}
		throw new AssertionError("no mail to " + to + " on " + subject + ":\n" + all);
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void createIssueOnThePageWithConfirmBackAndAttachmentAndByAjax() throws Exception {
		Response chooser = app.get("/AddIssueProjectChooser.action");
		assertTrue(chooser.body, chooser.body.contains("\"projectKey\":\"ISS\""));
		String token = find(app.get("/add/ISS").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
		Map<String, String> f = new LinkedHashMap<>();
		f.put("issue.projectId", projectId);
		f.put("issue.issueTypeId", type);
		f.put("issue.summary", "Printer jams");
		f.put("issue.priority", "2");
		f.put("issue.assignerId", devId);
		f.put("notifiedUserIds", devId);
		f.put("uploadSessionToken", token);
		Response confirm = app.upload("/AddConfirm.action", f, "Filedata", "jam.txt", "paper".getBytes(), new LinkedHashMap<>());
		assertTrue(confirm.body, confirm.body.contains("<li>jam.txt</li>") && confirm.body.contains("id=\"addConfirm\">Printer jams<"));
		String fields = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=Printer+jams&issue.priority=2&issue.assignerId="
				+ devId + "&notifiedUserIds=" + devId + "&uploadSessionToken=" + token;
		Response back = app.post("/AddIssueBacked.action?projectKey=ISS", fields);
		assertTrue(back.body, back.body.contains("name=\"issue.summary\" value=\"Printer jams\"") && back.body.contains("<li>jam.txt</li>"));
		Response added = app.post("/AddIssueAdd.action", fields);
		String key = find(added.body, "href=\"/backlog/view/(ISS-\\d+)\"");
		String issueId = app.one("SELECT id FROM issue WHERE project_id = ? AND key_id = ?", Integer.valueOf(projectId), Integer.valueOf(key.substring(4)));
		assertEquals("jam.txt", app.one("SELECT name FROM attachment WHERE issue_id = ?", Integer.valueOf(issueId)));
		assertEquals(devId, app.one("SELECT assigner_id FROM issue WHERE id = ?", Integer.valueOf(issueId)));
		Response complete = app.get("/AddIssueComplete.action?projectKey=ISS&key=" + key);
		assertTrue(complete.body, complete.body.contains(key));
		assertTrue(mail(app, DEV, key).contains("Owner added the issue [" + key + "] Printer jams"));

		String body = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=Toner+low&issue.priority=3&uploadSessionToken=" + token;
		Response ok = ajax(app, csrf, "/AddConfirmAjax.action", body);
		assertEquals("{\"success\":true}", ok.body);
		Response json = ajax(app, csrf, "/AddIssueAddAjax.action", body);
		assertTrue(json.body, json.body.contains("\"summary\":\"Toner low\"") && json.body.contains("\"uploadSessionToken\":\""));
		Response template = ajax(app, csrf, "/GetAddIssueTemplate.action", "projectId=" + projectId + "&issueTypeId=" + type);
		assertTrue(template.body, template.body.contains("\"issueType\":[{\"id\":" + type));
	}

	/** an issue added by Ajax; answers its key */
	static String addIssue(String summary) throws Exception {
		String token = find(ajax(app, csrf, "/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		Response r = ajax(app, csrf, "/AddIssueAddAjax.action", "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary="
				+ WebApp.enc(summary) + "&issue.priority=3&issue.assignerId=" + devId + "&uploadSessionToken=" + token);
		return find(r.body, "\"issueKey\":\"([^\"]+)\"");
	}

	static String id(String key) throws Exception {
		return app.one("SELECT id FROM issue WHERE project_id = ? AND key_id = ?", Integer.valueOf(projectId), Integer.valueOf(key.substring(4)));
	}

	@Test
	public void viewAnIssueItsJsonLimitsAndEmbeddedView() throws Exception {
		String key = addIssue("Screen flickers");
		String id = id(key);
		Response page = app.get("/view/" + key);
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains(key + " Screen flickers") && page.body.contains(">Open<"));
		Response json = app.get("/ViewIssueJson.action?key=" + key);
		assertTrue(json.body, json.body.contains("\"thisIssue\":{\"id\":" + id) && json.body.contains("\"watch\""));
		Response limit = app.get("/GetAttachmentLimitAjax.action?issueId=" + id);
		assertTrue(limit.body, limit.body.startsWith("{\"issueId\":" + id + ",\"limitReached\":false,\"attachmentsCount\":0"));
		Response issue = ajax(app, csrf, "/GetIssue.action", "projectId=" + projectId + "&issueKey=" + key);
		assertTrue(issue.body, issue.body.contains("\"summary\":\"Screen flickers\""));
		Response embed = app.get("/view/embed/" + key);
		assertTrue(embed.body, embed.body.contains("Screen flickers"));
		assertEquals(400, app.get("/ReadCommentNotify.action").status);
		assertEquals(404, app.get("/view/ISS-999").status);
		assertEquals(400, app.get("/ViewIssueJson.action").status);
	}

	@Test
	public void editAnIssueOnItsPageByAjaxAndSwitchItsStatus() throws Exception {
		String key = addIssue("Fan noisy");
		String id = id(key);
		Response form = app.get("/EditIssue.action?issue.id=" + id);
		String updated = find(form.body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		String fields = "issue.id=" + id + "&issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.priority=2&issue.assignerId=" + devId + "&issue.updated="
				+ WebApp.enc(updated) + "&issue.summary=";
		Response edited = app.post("/EditIssueUpdate.action", fields + "Fan+very+noisy&comment.content=louder");
		assertTrue(edited.body, edited.body.contains(key + "</a> Fan very noisy"));
		assertEquals("2", app.one("SELECT priority FROM issue WHERE id = ?", Integer.valueOf(id)));
		// the form read before that update is stale now
		Response stale = app.post("/EditIssueUpdate.action", fields + "Fan+quiet&comment.content=");
		assertTrue(stale.body, stale.body.contains("<title>Error</title>"));
		assertEquals("Fan very noisy", app.one("SELECT summary FROM issue WHERE id = ?", Integer.valueOf(id)));

		updated = find(app.get("/EditIssue.action?issue.id=" + id).body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		Response ajax = ajax(app, csrf, "/UpdateAjax.action", fields.replaceFirst("issue.updated=[^&]*", "issue.updated=" + WebApp.enc(updated)) + "Fan+fixed&comment.content=");
		assertTrue(ajax.body, ajax.body.contains("\"summary\":\"Fan fixed\""));
		assertTrue(ajax(app, csrf, "/GetEditIssueTemplate.action", "projectId=" + projectId + "&issueId=" + id).body.contains("\"userId\":\"dev\""));
		Response template = ajax(app, csrf, "/GetSwitchStatusTemplate.action", "projectId=" + projectId + "&issueId=" + id + "&statusId=2");
		assertTrue(template.body, template.body.startsWith("{\"availableStatus\":[{\"id\":2,"));
		updated = find(app.get("/EditIssue.action?issue.id=" + id).body, "name=\"issue.updated\" value=\"([^\"]+)\"");
		Response sw = ajax(app, csrf, "/SwitchStatusAjax.action", "switchStatusIssue.id=" + id + "&switchStatusIssue.statusId=2&switchStatusIssue.assignerId=" + devId
				+ "&switchStatusIssue.updated=" + WebApp.enc(updated) + "&comment.content=working");
		assertTrue(sw.body, sw.body.contains("\"status\":{\"id\":2,\"name\":\"In Progress\"}"));
		assertEquals("2", app.one("SELECT status_id FROM issue WHERE id = ?", Integer.valueOf(id)));
		assertEquals("working", app.one("SELECT content FROM comment WHERE issue_id = ? ORDER BY id DESC", Integer.valueOf(id)));
	}

	@Test
	public void anEmptySummaryIsRefused() throws Exception {
		String token = find(app.get("/add/ISS").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
		String body = "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary=&issue.priority=3&uploadSessionToken=" + token;
		String before = app.one("SELECT count(*) FROM issue WHERE project_id = ?", Integer.valueOf(projectId));
		Response page = app.post("/AddIssueAdd.action", body);
		assertTrue(page.body, page.body.contains("data-field=\"issue.summary\"") && page.body.contains("name=\"issue.summary\" value=\"\""));
		Response ajax = ajax(app, csrf, "/AddIssueAddAjax.action", body);
		assertEquals(400, ajax.status);
		assertEquals("{\"errors\":[{\"fieldName\":\"issue.summary\",\"message\":\"Required summary.\"}]}", ajax.body);
		assertEquals(before, app.one("SELECT count(*) FROM issue WHERE project_id = ?", Integer.valueOf(projectId)));
	}
}
