/*
 * Exercises the browsing of a pushed repository. It checks the page before any push, then pushes a
 * working copy built by workingCopy and reads it back through the tree, blob, history, commit,
 * diff, compare, network, branch, tag, raw, download and image pages and their Ajax variants.
 * Expected values are hashes taken with git rev-parse. git runs the git command in a folder and
 * fails the test on a non-zero exit; PullRequestTest also uses git, workingCopy and has. get sends
 * Ajax GETs with the app's cookies, while app.get is used for the pages.
 */
package jp.co.cyrera.backlog.webwork.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The code of a repository pushed with the git command as a user pushes it (into the git server stand-in's
 * bare repository): first-push page, tree, blob, history, commit, diffs, compare, network, branches and tags, raw,
 * download and image, by the /git/PRJ/repo/… routes and the Ajax calls of those pages.
 */
public class ViewGitRepositoryTest {

	public static WebApp app = new WebApp(false, 5);

	@ClassRule
	public static TestRule chain = EditGitTest.gitRoot(app);

	/**
	 * Immutable, so get copies it into a new map for each call.
	 */
	static final Map<String, String> AJAX = Map.of("X-Requested-With", "XMLHttpRequest");

	/** runs git in a folder and returns its output */
	public static String git(File dir, String... args) throws Exception {
		// Puts git before the arguments: git(dir, "rev-parse", "master") runs "git rev-parse
		// master" in dir.
		String[] cmd = new String[args.length + 1];
		cmd[0] = "git";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Errors are merged into the output, so a failing command's message shows in the
		// assertion.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the process cannot stall on a full pipe while the
		// test waits.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test with the output as message.
		assertEquals(out, 0, p.waitFor());
		// Trimmed, so rev-parse gives a bare hash with no trailing newline.
		return out.trim();
	}

	/** a working copy committed as the space owner: README and Main on master (two commits), a branch and a tag */
	public static File workingCopy(WebApp app) throws Exception {
		File dir = Files.createTempDirectory("work").toFile();
		git(dir, "init", "-q", "-b", "master");
		// The identity is set in this repository only, so commits carry the space owner's address,
		// built the same way as in PullRequestTest's mail check.
		git(dir, "config", "user.email", app.owner + "@" + app.key + ".example");
		git(dir, "config", "user.name", "Owner");
		Files.writeString(new File(dir, "README.md").toPath(), "# Shop\n\nThe *shop* code.\n");
		new File(dir, "src").mkdir();
		Files.writeString(new File(dir, "src/Main.java").toPath(), "class Main {\n}\n");
		// A nine-byte logo.png; the image view below must return exactly 9 bytes.
		Files.write(new File(dir, "logo.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0 });
		git(dir, "add", "-A");
		git(dir, "commit", "-q", "-m", "First commit");
		// v1 marks the first commit; firstRevision resolves it later.
		git(dir, "tag", "v1");
		Files.writeString(new File(dir, "src/Main.java").toPath(), "class Main {\n  void run() {}\n}\n");
		// -am commits the change to the tracked Main.java without another add.
		git(dir, "commit", "-q", "-am", "Run method");
		// feature starts at the second commit and adds Feature.txt, so master...feature shows one
		// commit and one file.
		git(dir, "checkout", "-q", "-b", "feature");
		Files.writeString(new File(dir, "Feature.txt").toPath(), "feature\n");
		git(dir, "add", "-A");
		git(dir, "commit", "-q", "-m", "Feature file");
		// Back on master, so the folder is returned with master checked out and later commits
		// there go to master.
		git(dir, "checkout", "-q", "master");
		return dir;
	}

	@Test
	public void pushedCodeIsBrowsed() throws Exception {
		EditGitTest.gitProject(app, "CODE");
		EditGitTest.addRepository(app, "CODE", "app");
		Response first = app.get("/git/CODE/app");
		// Before any push the page shows the not-pushed block with the clone path.
		assertTrue(first.body, first.body.contains("id=\"repoNotPushed\"") && first.body.contains("/git/CODE/app.git"));

		File work = workingCopy(app);
		// Pushes master, feature and the tag v1 into the bare folder by its path.
		git(work, "push", "-q", new File(EditGitTest.root(), app.key + "/CODE/app.git").getPath(), "master", "feature", "v1");
		String head = git(work, "rev-parse", "master");
		String firstRevision = git(work, "rev-parse", "v1");
		// Three commits were pushed in all, so three revision rows exist for repository app of
		// project CODE in this space.
		assertEquals("3", app.one("SELECT COUNT(*) FROM revision r JOIN repository p ON p.id = r.repository_id WHERE p.name = 'app'"
				+ " AND p.project_id = (SELECT id FROM project WHERE project_key = 'CODE' AND space_id = (SELECT id FROM space WHERE space_key = ?))", app.key));

		has(app.get("/git/CODE/app").body, "data-tree-top=\"master\"");
		has(app.get("/ViewGitRepositoryPushed.action?projectKey=CODE&repoName=app").body, "Coding!!");
		String tree = app.get("/git/CODE/app/tree/master").body;
		// The tree lists src as a folder link and README.md as a blob link, and renders README's
		// markdown, *shop* becoming <em>shop</em>.
		assertTrue(tree, tree.contains("/tree/master/src\">src/</a>") && tree.contains("/blob/master/README.md\"") && tree.contains("<em>shop</em>"));
		has(app.get("/git/CODE/app/blob/master/src/Main.java").body, "  void run() {}");
		String history = app.get("/git/CODE/app/history/master/src/Main.java").body;
		// Main.java changed in both master commits, so its history holds head and v1's commit.
		assertTrue(history, history.contains("data-revision=\"" + head + "\"") && history.contains("data-revision=\"" + firstRevision + "\""));
		// With offset=1 the history answer still holds the first revision.
		has(get("/HistoryAsync.action?projectKey=CODE&repoName=app&path=master&offset=1").body, "data-revision=\"" + firstRevision + "\"");
		has(get("/BlobAsync.action?projectKey=CODE&repoName=app&path=master/src/Main.java").body, head);

		String commit = app.get("/git/CODE/app/commit/" + head).body;
		// The head commit modified Main.java, type M, and its parent is v1's commit.
		assertTrue(commit, commit.contains("data-type=\"M\">src/Main.java") && commit.contains("class=\"parent\">" + firstRevision));
		has(get("/ChangeSetOfCommitJSON.action?projectKey=CODE&repoName=app&revision=" + head).body, "\"path\":\"src/Main.java\"");
		// path is the revision followed by the file path.
		String diff = get("/CommitAsync.action?projectKey=CODE&repoName=app&changeType=M&path=" + head + "/src/Main.java").body;
		assertTrue(diff, diff.contains("  void run() {}"));
		has(get("/CommitJsonAsync.action?projectKey=CODE&repoName=app&changeType=M&path=" + head + "/src/Main.java").body, "void run()");
		String prev = app.get("/PrevDiff.action?projectKey=CODE&repoName=app&path=" + head + "/src/Main.java").body;
		// The previous-diff action answers with a link from v1's commit to head, three dots
		// between them.
		assertTrue(prev, prev.contains("/diff/" + firstRevision + "..." + head + "/src/Main.java"));
		// That diff page shows the right side with the added method.
		String both = app.get("/git/CODE/app/diff/" + firstRevision + "..." + head + "/src/Main.java").body;
		assertTrue(both, both.contains("id=\"right\"") && both.contains("void run()"));

		String compare = app.get("/git/CODE/app/compare/master...feature").body;
		// Compare master...feature shows feature's commit message and its file.
		assertTrue(compare, compare.contains("Feature file") && compare.contains("Feature.txt"));
		has(get("/CompareAsync.action?projectKey=CODE&repoName=app&path=master...feature").body, "Feature.txt");
		has(get("/CompareHistoryAsync.action?projectKey=CODE&repoName=app&path=master...feature").body, "data-revision");
		has(app.get("/git/CODE/app/network").body, "id=\"network\"");
		has(get("/NetworkAsync.action?projectKey=CODE&repoName=app").body, head);
		has(get("/RevisionAsync.action?projectKey=CODE&repoName=app&revision=" + head).body, "Run method");
		has(app.get("/git/CODE/app/branches").body, "id=\"branches\"");
		String branches = get("/BranchesAsync.action?projectKey=CODE&repoName=app").body;
		assertTrue(branches, branches.contains("feature") && branches.contains("master"));
		has(app.get("/git/CODE/app/tags").body, "id=\"tags\"");
		has(get("/TagsAsync.action?projectKey=CODE&repoName=app").body, "v1");
		// After a push the activity id is a positive number, unlike the -1 EditGitTest gets before
		// any push.
		assertTrue(app.get("/RepositoryActivityIdAsync.action?projectKey=CODE&repoName=app").body.matches("\\{\"id\":[1-9]\\d*\\}"));

		Response raw = app.get("/git/CODE/app/raw/master/src/Main.java");
		// raw answers text/plain with the file's text.
		assertTrue(raw.contentType, raw.contentType.startsWith("text/plain") && raw.body.contains("void run()"));
		Response download = app.get("/ViewGitRepositoryDownload.action?projectKey=CODE&repoName=app&path=master/README.md");
		// The download is sent as application/octet-stream and starts with README's first line.
		assertTrue(download.contentType.startsWith("application/octet-stream") && download.body.startsWith("# Shop"));
		Response image = app.get("/ViewGitRepositoryImage.action?projectKey=CODE&repoName=app&path=master/logo.png");
		assertEquals("image/png", image.contentType);
		// The image view returns logo.png's nine bytes as image/png.
		assertEquals(9, image.bytes.length);

		// forceDeleteBranch=true deletes feature; the answer contains true and the branch list no
		// longer has it.
		String deleted = get("/DeleteBranchAsync.action?projectKey=CODE&repoName=app&path=feature&forceDeleteBranch=true").body;
		assertTrue(deleted, deleted.contains("true"));
		assertFalse(get("/BranchesAsync.action?projectKey=CODE&repoName=app").body.contains("feature"));

		// A further commit on master, pushed alone, to check pages for a commit whose author
		// address matches no user of the space.
		Files.writeString(new File(work, "Guest.txt").toPath(), "guest\n");
		git(work, "add", "-A");
		git(work, "-c", "user.email=guest@example.com", "commit", "-q", "-m", "Guest file"); // an author who is no user of the space
		git(work, "push", "-q", new File(EditGitTest.root(), app.key + "/CODE/app.git").getPath(), "master");
		// The new head, whose revision and blob answers must both show it.
		String guest = git(work, "rev-parse", "master");
		has(get("/RevisionAsync.action?projectKey=CODE&repoName=app&revision=" + guest).body, "Guest file");
		has(get("/BlobAsync.action?projectKey=CODE&repoName=app&path=master/Guest.txt").body, guest);
	}

	@Test
	public void unknownPathsAndRepositoriesAreNotFound() throws Exception {
		EditGitTest.gitProject(app, "MISS");
		EditGitTest.addRepository(app, "MISS", "lib");
		// A repository that was added but never pushed answers 404 for the network.
		assertEquals(404, get("/NetworkAsync.action?projectKey=MISS&repoName=lib").status);
		// Project MISS has no repository named none.
		assertEquals(404, app.get("/git/MISS/none").status);
		// After pushing only master, a missing file, an unknown hash and the previous diff of
		// README.md, which changed only in the first commit, all answer 404.
		git(workingCopy(app), "push", "-q", new File(EditGitTest.root(), app.key + "/MISS/lib.git").getPath(), "master");
		assertEquals(404, app.get("/git/MISS/lib/blob/master/nothing.txt").status);
		assertEquals(404, app.get("/git/MISS/lib/commit/0123456789abcdef").status);
		assertEquals(404, app.get("/PrevDiff.action?projectKey=MISS&repoName=lib&path=master/README.md").status);
	}

	/**
	 * Asserts each part is in the body; a failure prints the whole body.
	 */
	static void has(String body, String... parts) {
		for (String part : parts) {
			assertTrue(body, body.contains(part));
		}
	}

	static Response get(String path) throws Exception {
		return app.send("GET", app.host(), path, null, null, new LinkedHashMap<>(AJAX), app.cookies);
	}
}
