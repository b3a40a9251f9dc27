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

import com.icegreen.greenmail.util.GreenMailUtil;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * What the issue tests share: project ISS made on its page, a second member "dev" added on the user page, the owner's
 * session with the CSRF token the app hands out when it logs a user in by the auto-login cookie, issues added by Ajax.
 */
class IssueData {

	static final String DEV = "dev@example.com";

	final WebApp app;

	final String projectId, ownerId, devId, type, csrf;

	IssueData(WebApp app) throws Exception {
		this.app = app;
		app.post("/EditProjectAdd.action", "project.key=ISS&project.name=Issues&project.useParentChildIssue=true");
		projectId = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'ISS'", app.key);
		ownerId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		app.post("/EditUserAdd.action", "user.userId=dev&user.name=Dev&user.mailAddress=" + WebApp.enc(DEV) + "&user.roleType=94&user.mail.mail=true"
				+ "&user.icon=%2Fimages%2Fno_user_32.png&projectIds=" + projectId);
		devId = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'dev'", app.key);
		csrf = ajaxSession();
		type = find(app.get("/add/ISS").body, "name=\"issue.issueTypeId\"><option value=\"(\\d+)\"");
	}

	/** logs the owner in with auto-login, starts a new session from that cookie and keeps it; returns its CSRF token */
	private String ajaxSession() throws Exception {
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

	/** an Ajax post with the session's CSRF token */
	Response ajax(String path, String body) throws Exception {
		Map<String, String> h = new LinkedHashMap<>();
		h.put("X-Requested-With", "XMLHttpRequest");
		h.put("X-CSRF-Token", csrf);
		return app.send("POST", app.host(), path, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes("UTF-8"), h, app.cookies);
	}

	/** an issue added by Ajax, assigned to dev; answers its key */
	String addIssue(String summary) throws Exception {
		String token = find(ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		Response r = ajax("/AddIssueAddAjax.action", "issue.projectId=" + projectId + "&issue.issueTypeId=" + type + "&issue.summary="
				+ WebApp.enc(summary) + "&issue.priority=3&issue.assignerId=" + devId + "&uploadSessionToken=" + token);
		return find(r.body, "\"issueKey\":\"([^\"]+)\"");
	}

	/** the id of an issue of ISS by its key */
	String id(String key) throws Exception {
		return app.one("SELECT id FROM issue WHERE project_id = ? AND key_id = ?", Integer.valueOf(projectId), Integer.valueOf(key.substring(4)));
	}

	/** the subject and text of a mail to an address that holds a text (waits up to ten seconds for it) */
	String mail(String to, String text) throws Exception {
		for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
			for (MimeMessage m : app.mails()) {
				String mail = m.getSubject() + "\n" + GreenMailUtil.getBody(m);
				if (mail.contains(text) && m.getAllRecipients()[0].toString().contains(to)) {
					return mail;
				}
			}
		}
		throw new AssertionError("no mail to " + to + " with " + text);
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
