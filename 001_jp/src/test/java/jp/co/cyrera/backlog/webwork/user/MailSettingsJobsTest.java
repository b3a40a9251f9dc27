/*
 * Saves notification mail settings as one JSON body: a global "mail" object and a "projectMails"
 * list with one entry per project. It then checks the mail and project_mail rows of the owner. The
 * second test shows that a missing list or a missing flag in "mail" gets 400.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Notification mail settings, for all projects and for one. */
public class MailSettingsJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Every flag the global settings take is given here. Dropping any of them makes the save a bad
	 * request, as the last test shows.
	 */
	static final String MAIL = "{\"mail\":true,\"myReport\":false,\"htmlMail\":true,\"excludeMailTypeInSubject\":false,\"announcement\":true,"
			+ "\"issue\":true,\"comment\":false,\"allIssue\":false,\"assignedIssue\":true,\"createdIssue\":true,\"wiki\":false,\"notified\":true,"
			+ "\"summary\":false,\"subversion\":false}";

	static Response save(String json) throws Exception {
		// The JSON goes as the raw request body with the session cookies in app.cookies.
		return app.send("POST", app.host(), "/EditMailSaveAjax.action", "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8),
				new LinkedHashMap<>(), app.cookies);
	}

	@Test
	public void aUserSavesMailSettingsForAllProjectsAndForOne() throws Exception {
		String project = addProject(app, "MAIL");
		Response page = ok(app.get("/EditMail.action"));
		// The settings page embeds the projects as HTML-escaped JSON, so the new project's id
		// shows up as &quot;id&quot;.
		assertTrue(page.body, page.body.contains("&quot;project&quot;:{&quot;id&quot;:" + project));
		String projectMail = "{\"projectId\":" + project + ",\"issue\":false,\"comment\":true,\"allIssue\":true,\"assignedIssue\":false,"
				+ "\"createdIssue\":false,\"wiki\":true,\"notified\":false,\"summary\":true,\"subversion\":true}";
		assertTrue(ok(save("{\"mail\":" + MAIL + ",\"projectMails\":[" + projectMail + "]}")).body.contains("\"result\":\"success\""));
		String user = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		// Adding + 0 turns each bit column into a number. "1 0 1" matches htmlMail true, comment
		// false and assignedIssue true in MAIL.
		assertEquals("1 0 1", app.one("SELECT CONCAT(html_mail + 0, ' ', comment + 0, ' ', assigned_issue + 0) FROM mail WHERE user_id = ?", Integer.valueOf(user)));
		// The project row follows the project entry, where comment and wiki are true, and not the
		// global MAIL values.
		assertEquals("1 1 1", app.one("SELECT CONCAT(comment + 0, ' ', wiki + 0, ' ', git + 0) FROM project_mail WHERE user_id = ? AND project_id = ?",
				Integer.valueOf(user), Integer.valueOf(project)));
	}

	@Test
	public void settingsWithoutTheProjectListOrWithAMissingFlagAreABadRequest() throws Exception {
		assertEquals(400, save("{\"mail\":" + MAIL + "}").status);
		// A "mail" object holding only the "mail" flag is refused, even with an empty project
		// list.
		assertEquals(400, save("{\"mail\":{\"mail\":true},\"projectMails\":[]}").status);
	}
}
