/*
 * Covers user import from CSV: the template download, the preview that parses an uploaded file
 * into rows with per-row errors, and the upload that takes those rows back as JSON. rows() turns a
 * preview answer into the upload body, so each upload posts exactly what the preview produced. The
 * second test checks that one bad row keeps every user of the file out of the database.
 */
package jp.co.cyrera.backlog.webwork.user;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Users imported from a CSV file: template, preview, upload; bad rows and files reported. */
public class UploadUsersJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static Response preview(String csv) throws Exception {
		// The CSV goes as a multipart file part named file, and the preview must answer 200 even
		// when rows hold errors.
		return ok(app.upload("/UploadUsersPreviewAjax.action", new LinkedHashMap<>(), "file", "users.csv", csv.getBytes(StandardCharsets.UTF_8),
				new LinkedHashMap<>()));
	}

	static Response upload(JSONArray users) throws Exception {
		return app.send("POST", app.host(), "/UploadAjax.action", "application/json; charset=UTF-8",
				new JSONObject().put("users", users).toString().getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(), app.cookies);
	}

	/** the preview's rows as the page sends them back */
	static JSONArray rows(Response preview) throws Exception {
		JSONArray users = new JSONObject(preview.body).getJSONArray("users");
		JSONArray rows = new JSONArray();
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			// lineNumber and roleType arrive as numbers in the preview and are put back as
			// strings.
			rows.put(new JSONObject().put("lineNumber", String.valueOf(u.getInt("lineNumber"))).put("userId", u.getString("userId"))
					.put("name", u.getString("name")).put("mailAddress", u.getString("mailAddress")).put("roleType", String.valueOf(u.getInt("roleType"))));
		}
		return rows;
	}

	@Test
	public void anAdministratorImportsTwoUsersFromTheTemplatesFormat() throws Exception {
		ok(app.get("/UploadUsers.action"));
		String template = ok(app.get("/DownloadCsv.action")).body;
		assertTrue(template, template.startsWith("USER_ID,NAME,MAIL_ADDRESS,ROLE_TYPE"));
		Response preview = preview("USER_ID,NAME,MAIL_ADDRESS,ROLE_TYPE\nrita,Rita,rita@example.com,normal-user\nsam,Sam,sam@example.com,viewer\n");
		assertTrue(preview.body, preview.body.contains("\"lineNumber\":3") && preview.body.contains("\"errors\":[]"));
		assertEquals("{\"result\":\"success\"}", ok(upload(rows(preview))).body);
		assertEquals("2", app.one("SELECT COUNT(*) FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id IN ('rita', 'sam')", app.key));
		assertTrue(app.mailTo("sam@example.com").contains("Login ID:  sam"));
	}

	@Test
	public void aRepeatedLoginIdABadRowOrAWrongColumnCountIsReportedAndNothingIsAdded() throws Exception {
		Response preview = preview("USER_ID,NAME,MAIL_ADDRESS,ROLE_TYPE\ntom,Tom,tom@example.com,admin\ntom,Tom Two,tom2@example.com,viewer\n");
		JSONObject second = new JSONObject(preview.body).getJSONArray("users").getJSONObject(1);
		// The second tom row, at index 1, must carry user.userId as its first error.
		assertEquals(preview.body, "user.userId", second.getJSONArray("errors").getJSONObject(0).getString("fieldName"));
		Response refused = ok(upload(rows(preview)));
		assertTrue(refused.body, refused.body.contains("\"lineNumber\":3"));
		assertEquals("0", app.one("SELECT COUNT(*) FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'tom'", app.key));
		// Two columns instead of four gives an error on the file itself, not on a row.
		assertTrue(preview("USER_ID,NAME\numa,Uma\n").body.contains("\"fieldName\":\"file\""));
		String bad = preview("USER_ID,NAME,MAIL_ADDRESS,ROLE_TYPE\n,,not-an-address,chief\n").body;
		assertTrue(bad, bad.contains("\"fieldName\":\"user.userId\"") && bad.contains("\"fieldName\":\"user.roleType\""));
	}
}
