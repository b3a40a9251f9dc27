package jp.co.cyrera.backlog.webwork.project;

import static org.junit.Assert.assertEquals;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Mail-to-issue rules and their log (job 44). */
public class ProjectMailJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** the owner's session opened by the auto-login cookie [0], and the Ajax headers with the CSRF token it hands out [1] */
	@SuppressWarnings("unchecked")
	static Map<String, String>[] ajaxSession(WebApp app) throws Exception {
		Map<String, String> session = new LinkedHashMap<>();
		assertEquals(302, app.request("POST", app.host(), "/Login.action", "userId=owner&autoLogin=true&password=" + WebApp.enc(app.password), session).status);
		session.remove("JSESSIONID");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + "/backlog/dashboard").openConnection();
		c.setRequestProperty("Host", app.host() + ":" + app.port);
		StringBuilder cookie = new StringBuilder();
		session.forEach((k, v) -> cookie.append(k).append('=').append(v).append("; "));
		c.setRequestProperty("Cookie", cookie.toString());
		assertEquals(200, c.getResponseCode());
		for (String s : c.getHeaderFields().get("Set-Cookie")) {
			String pair = s.split(";", 2)[0];
			session.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		Map<String, String> ajax = new LinkedHashMap<>();
		ajax.put("X-Requested-With", "XMLHttpRequest");
		ajax.put("X-CSRF-Token", c.getHeaderField("X-CSRF-Token"));
		assertNotNull(ajax.get("X-CSRF-Token"));
		return new Map[] { session, ajax };
	}

	static Response save(String json) throws Exception {
		Map<String, String> headers = new LinkedHashMap<>();
		return app.send("POST", app.host(), "/EditIssuePostMailRuleSaveAjax.action", "application/json", json.getBytes("UTF-8"), headers, app.cookies);
	}

	static String rule(String project, String id, String name, String address, String issueType) {
		return "{\"projectId\":" + project + (id == null ? "" : ",\"id\":" + id) + ",\"ruleName\":\"" + name + "\",\"mailAddress\":\"" + address
				+ "\",\"summary\":{\"values\":[\"1\"]},\"createdUser\":{\"type\":\"2\"},\"issueType\":" + issueType
				+ ",\"priority\":3,\"startDate\":{\"values\":[\"1\"]},\"limitDate\":{\"values\":[\"1\"]},\"exceptReply\":{\"values\":[\"1\"]}}";
	}

	@Test
	public void rulesAreMadeFromTheTemplateEditedListedAndRemovedAndTheLogIsShown() throws Exception {
		String project = addProject(app, "MAIL", "Mail");
		Map<String, String>[] ajax = ajaxSession(app);
		String template = app.send("GET", app.host(), "/GetIssuePostMailRuleTemplate.action?projectId=" + project, null, null, ajax[1], ajax[0]).body;
		String issueType = find(template, "\"name\":\"issueType\",[^}]*\"initialValue\":(\\d+)");
		String[] addresses = new String[2];
		for (int i = 0; i < 2; i++) {
			String json = app.send("GET", app.host(), "/GetUniqueMailAddress.action?projectKey=MAIL", null, null, ajax[1], ajax[0]).body;
			addresses[i] = find(json, "\"mailAddress\":\"(issue-MAIL-[^\"]+)\"");
		}
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "Bugs", addresses[0], issueType)).body);
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "Tasks", addresses[1], issueType)).body);
		String list = app.get("/EditIssuePostMailRule.action?projectKey=MAIL").body;
		String bugs = find(list, "data-id=\"(\\d+)\"><td>Bugs</td><td>" + java.util.regex.Pattern.quote(addresses[0]));
		assertTrue(list, list.contains("<td>Tasks</td>"));
		assertTrue(app.get("/EditIssuePostMailRuleEdit.action?projectKey=MAIL&issuePostMailRuleId=" + bugs).body.contains("data-rule-id=\"" + bugs + "\""));
		assertEquals("{\"result\":\"success\"}", save(rule(project, bugs, "Defects", addresses[0], issueType)).body);
		assertEquals("Defects", app.one("SELECT rule_name FROM issue_post_mail_rule WHERE id = ?", bugs));
		assertEquals(204, app.post("/EditIssuePostMailRuleRemove.action", "projectKey=MAIL&issuePostMailRuleId=" + bugs).status);
		assertEquals("0", app.one("SELECT COUNT(*) FROM issue_post_mail_rule WHERE id = ?", bugs));

		Response log = app.get("/ViewIssuePostMailLog.action?projectId=" + project + "&condition.offset=0");
		assertTrue(log.body, log.body.contains("id=\"logs\">{\"issuePostMailLogs\":[]}"));
		assertEquals(404, app.get("/ViewIssuePostMailLogView.action?projectId=" + project + "&issuePostMailLogId=999999999").status);
	}

	@Test
	public void aRuleWithoutANameOrWithAnAddressInUseIsRefused() throws Exception {
		String project = addProject(app, "DUP", "Dup");
		String issueType = app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", project);
		String refused = save(rule(project, null, "", "a-" + app.key + "@localhost", issueType)).body;
		assertTrue(refused, refused.contains("\"fieldName\":\"issuePostMailRule.ruleName\""));
		assertEquals("{\"result\":\"success\"}", save(rule(project, null, "First", "b-" + app.key + "@localhost", issueType)).body);
		assertTrue(save(rule(project, null, "Again", "b-" + app.key + "@localhost", issueType)).body.contains("\"fieldName\":\"issuePostMailRule.mailAddress\""));
		assertEquals("1", app.one("SELECT COUNT(*) FROM issue_post_mail_rule WHERE project_id = ?", project));
	}
}
