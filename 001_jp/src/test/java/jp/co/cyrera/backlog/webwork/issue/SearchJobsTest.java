package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The global search on the search server of .ci/servers (localhost:8983/solr) that
 * the indexing workers and its data import fill; the issue list's keyword search on the local index, and the operator's
 * reindex that fills that index again.
 */
public class SearchJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5).with(Map.of("env.properties", "indexing.issue=true\nindexing.issue.deltaImport=true\n"
			+ "indexing.page=true\nindexing.sharedFile=true\nindexing.pullRequest=true\nindexing.useHazelcast=true\n"));

	static IssueData d;

	/** a word that only this run's items hold */
	static String word;

	@BeforeClass
	public static void items() throws Exception {
		d = new IssueData(app);
		word = "w" + app.key;
		for (String n : new String[] { "Alpha", "Beta" }) {
			d.addIssue(n + " " + word);
			app.post("/EditWikiAdd.action", "projectKey=ISS&page.name=" + n + "&page.content=About+" + word);
			assertEquals(302, app.upload("/AddSharedFile.action", Map.of("projectKey", "ISS", "dir", "/"), "Filedata", word + "-" + n + ".txt",
					n.getBytes(), new LinkedHashMap<>()).status);
			app.post("/EditUserAdd.action", "user.userId=" + word + n.charAt(0) + "&user.name=" + n + "&user.mailAddress=" + n + app.key
					+ "%40example.com&user.roleType=94&user.icon=%2Fimages%2Fno_user_32.png&projectIds=" + d.projectId);
		}
	}

	private static JSONObject search(String query) throws Exception {
		Response r = app.get("/Search.action?query=" + WebApp.enc(query));
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body);
	}

	private static int issuesFound(String query) throws Exception {
		Response r = app.get("/FindIssueGetIssues.action?projectKey=ISS&condition.query=" + WebApp.enc(query));
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body).getInt("count");
	}

	@Test(timeout = 180000)
	public void globalSearchFindsTheIssuesWikiPagesFilesAndUsersThatHoldAWord() throws Exception {
		// shared files reach their core by the worker, from the rows the file store queues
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

	@Test(timeout = 300000)
	public void issueListKeywordSearchReadsTheLocalIndexAndTheOperatorsReindexFillsItAgain() throws Exception {
		while (issuesFound(word) < 2) {
			Thread.sleep(1000);
		}
		assertEquals(0, issuesFound("nosuchword"));
		File index = new File(Backlog.getEnvProperty("data.lucene"), app.one("SELECT id FROM space WHERE space_key = ?", app.key));
		// the writer that added the second issue has committed, but may still be closing and deleting its own files
		while (new File(index, "write.lock").exists()) {
			Thread.sleep(100);
		}
		FileUtils.deleteDirectory(index);
		assertEquals(0, issuesFound(word));
		assertEquals(200, app.get("/IndexingSpace.action").status);
		while (issuesFound(word) < 2) {
			Thread.sleep(1000);
		}
	}
}
