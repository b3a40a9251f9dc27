package jp.co.cyrera.backlog.webwork.globalbar;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Jobs 71, 57 (keywords), 24 and 89: the global search on the search server of .ci/servers (localhost:8983/solr), fed by
 * the indexing workers; the keyword search of the issue list on the local index, and the operator's reindex.
 */
public class SearchJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** a word that only this run's items hold */
	static String word;

	static String project;

	@BeforeClass
	public static void items() throws Exception {
		// the settings indexing.* of a server that searches its indexes
		Field f = Backlog.class.getDeclaredField("ENV_PROPERTIES");
		f.setAccessible(true);
		Properties env = (Properties) f.get(null);
		for (String k : new String[] { "issue", "issue.deltaImport", "page", "sharedFile", "pullRequest" }) {
			env.setProperty("indexing." + k, "true");
		}
		word = "w" + app.key;
		app.post("/EditProjectAdd.action", "project.key=SRCH&project.name=Search");
		project = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'SRCH'",
				app.key);
		for (String n : new String[] { "Alpha", "Beta" }) {
			app.post("/AddIssueAdd.action", "issue.projectId=" + project + "&issue.summary=" + n + "+" + word + "&issue.issueTypeId="
					+ app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", Integer.valueOf(project)) + "&issue.priority=3");
			app.post("/EditWikiAdd.action", "projectKey=SRCH&page.name=" + n + "&page.content=About+" + word);
			assertEquals(302, app.upload("/AddSharedFile.action", Map.of("projectKey", "SRCH", "dir", "/"), "Filedata", word + "-" + n + ".txt",
					n.getBytes(), new LinkedHashMap<>()).status);
			addUser(app, word + n.charAt(0), 2);
			app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + userRowId(app, word + n.charAt(0)));
		}
	}

	private static JSONObject search(String query) throws Exception {
		Response r = app.get("/Search.action?query=" + WebApp.enc(query));
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body);
	}

	private static int issuesFound(String query) throws Exception {
		Response r = app.get("/FindIssueGetIssues.action?projectKey=SRCH&condition.query=" + WebApp.enc(query));
		assertEquals(r.body, 200, r.status);
		return r.body.split("\"keyId\"", -1).length - 1;
	}

	@Test(timeout = 240000)
	public void globalSearchFindsTheIssuesWikiPagesFilesAndUsersThatHoldAWord() throws Exception {
		JSONObject results;
		do {
			Thread.sleep(3000);
			results = search(word).getJSONObject("results");
		} while (results.getJSONArray("issues").length() < 2 || results.getJSONArray("wikis").length() < 2
				|| results.getJSONArray("shared_files").length() < 2);
		assertEquals(results.toString(), 2, results.getJSONArray("issues").length());
		assertTrue(results.getJSONArray("issues").getJSONObject(0).getString("summary").endsWith(word));
		assertEquals(2, results.getJSONArray("wikis").length());
		assertEquals(2, results.getJSONArray("shared_files").length());
		assertEquals(0, results.getJSONArray("pull_requests").length());
		assertEquals(2, results.getJSONArray("users").length());
		assertEquals("{}", search(" ").toString());
	}

	@Test(timeout = 60000)
	public void issueListKeywordSearchReadsTheLocalIndexAndTheOperatorsReindexFillsItAgain() throws Exception {
		while (issuesFound(word) < 2) {
			Thread.sleep(1000);
		}
		assertEquals(0, issuesFound("nosuchword" + app.key));
		File index = new File(Backlog.getEnvProperty("data.lucene"), app.one("SELECT id FROM space WHERE space_key = ?", app.key));
		FileUtils.deleteDirectory(index);
		assertEquals(0, issuesFound(word));
		Response r = app.get("/IndexingSpace.action");
		assertEquals(r.body, 200, r.status);
		while (issuesFound(word) < 2) {
			Thread.sleep(1000);
		}
	}
}
