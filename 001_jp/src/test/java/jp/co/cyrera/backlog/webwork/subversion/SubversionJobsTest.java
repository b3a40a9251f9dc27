package jp.co.cyrera.backlog.webwork.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The Subversion jobs over HTTP against a repository of two commits made here with the svn tools and served by
 * svnserve on a free localhost port, set up in the project as its external repository.
 */
public class SubversionJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	private static Process svnserve;

	private static int port;

	/**
	 * Standard error is merged into standard output and read to the end before waitFor, so a
	 * chatty command cannot block on a full pipe. On a non-zero exit the failure message shows the
	 * command and everything it printed.
	 */
	private static void run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", command) + "\n" + out, 0, p.waitFor());
	}

	@BeforeClass
	public static void repository() throws Exception {
		Assume.assumeTrue("svnserve is installed by .ci/servers", new File("/usr/bin/svnserve").exists());
		File root = Files.createTempDirectory("svn").toFile();
		run(root, "svnadmin", "create", "repo");
		File wc = new File(root, "wc");
		run(root, "svn", "checkout", "-q", "file://" + root + "/repo", "wc");
		Files.writeString(new File(wc, "README.md").toPath(), "# Readme\nfirst\n");
		Files.createDirectories(new File(wc, "src").toPath());
		Files.writeString(new File(wc, "src/Main.java").toPath(), "class Main {}\n");
		// Adding the directory src also adds Main.java inside it.
		run(wc, "svn", "add", "-q", "README.md", "src");
		// This commit becomes revision 1 by user "owner", the author the history page is expected
		// to show.
		run(wc, "svn", "commit", "-q", "-m", "first", "--username", "owner");
		// Changing the second line of README.md makes revision 2, so the diff and the raw outputs
		// differ between r1 and r2.
		Files.writeString(new File(wc, "README.md").toPath(), "# Readme\nsecond\n");
		run(wc, "svn", "commit", "-q", "-m", "second", "--username", "owner");
		// Binding port 0 picks a free port. The socket is closed before svnserve binds it, so
		// another process could take the port in between.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// With -r set to the root, the URL path /repo names the repository directory made above.
		svnserve = new ProcessBuilder("svnserve", "--foreground", "-d", "-r", root.getPath(), "--listen-host", "127.0.0.1", "--listen-port",
				String.valueOf(port)).start();
		// A fixed half-second wait gives svnserve time to listen. There is no readiness check.
		Thread.sleep(500);
		app.post("/EditProjectAdd.action", "project.key=SVN&project.name=Svn");
	}

	@AfterClass
	public static void stop() {
		if (svnserve != null) {
			svnserve.destroy();
		}
	}

	private static Response rpc(String method, String params) throws Exception {
		// The project id is looked up per call and placed first in params, so callers pass the
		// rest with a leading comma. For example, rpc("getRevision", ",1") sends the params
		// [id,1].
		String project = app.one("SELECT id FROM project WHERE project_key = 'SVN' AND space_id = (SELECT id FROM space WHERE space_key = ?)", app.key);
		return app.send("POST", app.host(), "/JSON-RPC", "application/json",
				("{\"id\":1,\"method\":\"subversionRpcService." + method + "\",\"params\":[" + project + params + "]}").getBytes(),
				new LinkedHashMap<>(), app.cookies);
	}

	@Test
	public void anExternalRepositoryIsConfiguredOnlyWhenItAnswers() throws Exception {
		// Nothing answers on port 1, so the save is refused with the error on subversion.url. An
		// empty URL is refused the same way.
		Response unreachable = app.post("/EditSubversionUpdate.action",
				"projectKey=SVN&subversion.type=3&subversion.url=" + WebApp.enc("svn://127.0.0.1:1/none"));
		assertTrue(unreachable.body, unreachable.body.contains("data-field=\"subversion.url\""));
		Response empty = app.post("/EditSubversionUpdate.action", "projectKey=SVN&subversion.type=3&subversion.url=");
		assertTrue(empty.body, empty.body.contains("data-field=\"subversion.url\""));
		configure();
		// Type 3 is stored only after the reachable URL is saved.
		assertEquals("3", app.one("SELECT s.type FROM subversion s JOIN project p ON p.id = s.project_id JOIN space x ON x.id = p.space_id"
				+ " WHERE x.space_key = ?", app.key));
	}

	private static void configure() throws Exception {
		Response saved = app.post("/EditSubversionUpdate.action",
				"projectKey=SVN&subversion.type=3&subversion.url=" + WebApp.enc("svn://127.0.0.1:" + port + "/repo"));
		// A saved configuration shows the link to the project's repository browser.
		assertTrue(saved.body, saved.body.contains("/backlog/subversion/SVN"));
	}

	@Test
	public void theRepositoryIsBrowsedFileByFileAndRevisionByRevision() throws Exception {
		configure();
		Response root = app.get("/subversion/SVN");
		// The root listing shows the src directory, a README link pinned to r=2, and the text
		// "second" in a paragraph.
		assertTrue(root.body, root.body.contains(">src/</a>") && root.body.contains("path=%2FREADME.md&amp;r=2") && root.body.contains("<p>second</p>"));
		assertTrue(app.get("/subversion/SVN/src").body.contains(">Main.java</a>"));
		Response file = app.get("/ViewRepositoryFile.action?projectKey=SVN&path=/README.md&r=2");
		assertTrue(file.body, file.body.contains("<h1 id=\"loom-header-1\">Readme</h1>"));
		// The raw output returns the file's exact r2 bytes, and the next request checks they are
		// sent inline under the file's name.
		assertEquals("# Readme\nsecond\n", app.get("/OutputRawText.action?projectKey=SVN&path=/README.md&r=2").body);
		assertTrue(app.get("/OutputRawText.action?projectKey=SVN&path=/README.md&r=2").headers.toString().contains("inline; filename=\"README.md\""));
		// A revision past the last one yields a "not found" message rather than content.
		Response missing = app.get("/OutputRawText.action?projectKey=SVN&path=/README.md&r=99");
		assertTrue(missing.toString(), missing.body.contains("The revision was not found"));
		assertEquals("# Readme\nfirst\n", app.get("/ViewRepositoryFileDownload.action?projectKey=SVN&path=/README.md&r=1").body);
		Response diff = app.get("/ViewRepositoryFileDiff.action?projectKey=SVN&path=/README.md&fromRevision=1&toRevision=2");
		assertTrue(diff.body, diff.body.contains("<tr class=\"DELETED\"><td>2</td><td><pre>first") && diff.body.contains("<pre>second</pre>"));
		Response history = app.get("/ViewRepositoryFileHistory.action?projectKey=SVN&path=/README.md&r=2");
		// The history lists both revisions with their author and message.
		assertTrue(history.body, history.body.contains("r2</a> owner second") && history.body.contains("r1</a> owner first"));
		Response revision = app.get("/rev/SVN/2");
		assertTrue(revision.body, revision.body.contains("<li>M README.md</li>") && revision.body.contains("/rev/SVN/1"));

		// "getEnties" is the method name the RPC service is called with.
		assertTrue(rpc("getEnties", ",\"/\"").body.contains("\"path\":\"/src\""));
		assertTrue(rpc("getLatestRevisions", ",5").body.contains("\"message\":\"second\""));
		assertTrue(rpc("getRevision", ",1").body.contains("\"message\":\"first\""));
		// Revision 0 must render without leaving a raw "$webwork" template expression in the page.
		assertFalse(app.get("/rev/SVN/0").body.contains("$webwork"));
		assertEquals(404, app.get("/rev/SVN/99").status);
		assertTrue(rpc("getRevision", ",99").body.contains("\"error\""));
	}
}
