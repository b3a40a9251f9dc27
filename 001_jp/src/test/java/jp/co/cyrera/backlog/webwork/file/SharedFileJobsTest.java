/*
 * Creates a project keyed FILES once, then works with its shared files and folders over HTTP. It
 * covers the list and view pages, uploads, JSON-RPC renames and moves, deletes, downloads and
 * links to issues and wiki pages. Every test shares one app, so files left by one test stay in the
 * space. The helper id() looks files up by folder and name across the whole space, so those pairs
 * must stay unique there. upload() makes a file through the form action and returns its id through
 * id(). rpc() wraps a sharedFileRpcService call and always sends the space id as the first
 * parameter.
 */
package jp.co.cyrera.backlog.webwork.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The shared-file jobs over HTTP: browse and download, upload and arrange, links to issues and wiki pages. */
public class SharedFileJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * The space's numeric id, as the string app.one returns. It scopes the lookups in id() and
	 * leads every RPC parameter list.
	 */
	private static String space;

	@BeforeClass
	public static void project() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=FILES&project.name=Files");
		// The project post's response is ignored; only the space id is kept.
		space = app.one("SELECT id FROM space WHERE space_key = ?", app.key);
	}

	private static String upload(String dir, String name, byte[] content) throws Exception {
		// A multipart upload with the file in the Filedata field. The empty cookie map means the
		// upload's own cookies are not kept.
		Response r = app.upload("/AddSharedFile.action", Map.of("projectKey", "FILES", "dir", dir), "Filedata", name, content, new LinkedHashMap<>());
		// A successful form upload redirects, so any status other than 302 fails the test before
		// the lookup runs.
		assertEquals(r.toString(), 302, r.status);
		return id(dir, name);
	}

	private static String id(String dir, String name) throws Exception {
		// The result is null when no row matches, which later tests rely on to prove a deletion.
		// dir is stored with a trailing slash, as in /work/.
		return app.one("SELECT f.id FROM shared_file f JOIN project p ON p.id = f.project_id WHERE p.space_id = ? AND f.dir = ? AND f.name = ?",
				space, dir, name);
	}

	private static Response rpc(String method, String params, Map<String, String> cookies) throws Exception {
		// For example, method updateName with params 12,"renamed.txt" sends
		// {"id":1,"method":"sharedFileRpcService.updateName","params":[<space>,12,"renamed.txt"]}.
		// An empty cookie map makes the call anonymous.
		return app.send("POST", app.host(), "/JSON-RPC", "application/json",
				("{\"id\":1,\"method\":\"sharedFileRpcService." + method + "\",\"params\":[" + space + "," + params + "]}").getBytes(),
				new LinkedHashMap<>(), cookies);
	}

	@Test
	public void filesAreBrowsedViewedFoundAndDownloaded() throws Exception {
		app.post("/AddSharedDir.action", "projectKey=FILES&dir=/&name=browse");
		String text = upload("/browse/", "notes.txt", "hello".getBytes());
		// These decoded bytes are uploaded as dot.png and later compared by length with the inline
		// output.
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4z8AAAAMBAQBl7dZCAAAAAElFTkSuQmCC");
		String image = upload("/browse/", "dot.png", png);

		assertTrue(app.get("/file/FILES").body.contains("href=\"/backlog/ListSharedFileList.action?projectKey=FILES"));
		Response root = app.get("/ListSharedFile.action?projectKey=FILES&dir=/");
		assertTrue(root.toString(), root.status == 200 && root.body.contains("id=\"latest\""));
		Response folder = app.get("/file/FILES/browse/");
		assertTrue(folder.body, folder.body.contains("name=\"dir\" value=\"/browse/\""));
		Response list = app.get("/ListSharedFileList.action?projectKey=FILES&dir=/browse/");
		assertTrue(list.body, list.body.contains(">notes.txt</a>") && list.body.contains(">dot.png</a>"));

		Response view = app.get("/ViewSharedFile.action?projectKey=FILES&sharedFileId=" + image);
		assertTrue(view.body, view.body.contains("id=\"image\""));
		Response inline = app.get("/ViewSharedFileOutputImage.action?projectKey=FILES&sharedFileId=" + image);
		// The inline image action returns the stored bytes in full, so the lengths match.
		assertEquals(png.length, inline.bytes.length);
		assertEquals("hello", app.get("/DownloadSharedFile.action?projectKey=FILES&sharedFileId=" + text).body);

		// The search needs the project id, which is read from the file's row. The query notes must
		// match notes.txt but not dot.png.
		Response found = app.get("/FindSharedFile.action?projectId=" + app.one("SELECT project_id FROM shared_file WHERE id = ?", text) + "&query=notes");
		assertTrue(found.body, found.body.contains("/browse/notes.txt") && !found.body.contains("dot.png"));

		// Passing the folder's own id archives the folder along with what it contains.
		Response zip = app.get("/DownloadArchivedSharedFile.action?projectKey=FILES&sharedFileIds=" + id("/", "browse"));
		int entries = 0;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
			while (in.getNextEntry() != null) {
				entries++;
			}
		}
		assertEquals(3, entries); // the folder and its two files
	}

	@Test
	public void filesAreUploadedRenamedMovedAndDeleted() throws Exception {
		app.post("/AddSharedDir.action", "projectKey=FILES&dir=/&name=work");
		String first = upload("/", "first.txt", "one".getBytes());
		Response async = app.upload("/AddSharedFileAsync.action", Map.of("projectKey", "FILES", "dir", "/work/"), "Filedata", "second.txt",
				"two".getBytes(), new LinkedHashMap<>());
		// The async upload answers with JSON naming the file instead of redirecting, so it is
		// looked up by id() rather than through upload().
		assertEquals("{\"name\":\"second.txt\"}", async.body);
		String second = id("/work/", "second.txt");

		assertTrue(rpc("updateName", second + ",\"renamed.txt\"", app.cookies).body.contains("\"name\":\"renamed.txt\""));
		assertEquals("renamed.txt", app.one("SELECT name FROM shared_file WHERE id = ?", second));
		assertTrue(rpc("getMovableDirectories", "[" + first + "]", app.cookies).body.contains("\"/work/\""));
		// The target is given without a trailing slash, yet it is stored as /work/, as the next
		// line checks.
		rpc("move", first + ",\"/work\"", app.cookies);
		assertEquals("/work/", app.one("SELECT dir FROM shared_file WHERE id = ?", first));
		// The two files hold one and two, 3 bytes each, so the total is 6; the rename does not
		// change the size.
		assertTrue(rpc("totalFileSize", "[" + first + "," + second + "]", app.cookies).body.contains("\"result\":6"));
		// The same RPC without session cookies returns a JSON-RPC error instead of a result.
		Response anonymous = rpc("totalFileSize", "[" + first + "]", new LinkedHashMap<>());
		assertTrue(anonymous.body, anonymous.body.contains("\"error\""));

		String third = upload("/work/", "third.txt", "3".getBytes());
		// A single delete names the file by folder and name and redirects back to that folder's
		// view.
		Response deleted = app.post("/DeleteSharedFile.action", "projectKey=FILES&dir=/work/&name=third.txt");
		assertTrue(deleted.location, deleted.location.endsWith("/file/FILES/work/"));
		assertNull(app.one("SELECT id FROM shared_file WHERE id = ?", third));
		// Several files are deleted by repeating the sharedFileId parameter.
		app.post("/DeleteMultiSharedFile.action", "projectKey=FILES&dir=/work/&sharedFileId=" + first + "&sharedFileId=" + second);
		assertNull(app.one("SELECT id FROM shared_file WHERE id IN (?, ?)", first, second));
		// With nothing ticked, the request deletes nothing and answers 200 with a page that holds
		// a back link instead of redirecting.
		Response noneTicked = app.post("/DeleteMultiSharedFile.action", "projectKey=FILES&dir=/work/");
		assertTrue(noneTicked.toString(), noneTicked.status == 200 && noneTicked.body.contains("id=\"back\""));
		app.post("/AddSharedDir.action", "projectKey=FILES&dir=/work/&name=old");
		// Pulls the back link's path out of the page, with (?s) so that . also spans newlines, and
		// drops the /backlog prefix to match the form of the other app.get paths.
		String back = app.post("/DeleteSharedDir.action", "projectKey=FILES&dir=/work/&name=old").body.replaceFirst("(?s).*id=\"back\" href=\"/backlog([^\"]*)\".*", "$1");
		assertTrue(back, app.get(back).body.contains("name=\"dir\" value=\"/work/\""));
		app.post("/DeleteSharedDir.action", "projectKey=FILES&dir=/&name=work");
		// Deleting the work folder removes its row, so id() returns null.
		assertNull(id("/", "work"));
	}

	@Test
	public void aNewProjectsFilesAreListedAndKeptWhenItsKeyChanges() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=KEYED&project.name=Keyed");
		// A new project's root listing works before any file has been added.
		assertEquals(200, app.get("/ListSharedFileList.action?projectKey=KEYED&dir=/").status);
		app.upload("/AddSharedFile.action", Map.of("projectKey", "KEYED", "dir", "/"), "Filedata", "kept.txt", "kept".getBytes(), new LinkedHashMap<>());
		// The project id is read from the uploaded file's row because the project post returns
		// nothing used here.
		String project = app.one("SELECT project_id FROM shared_file WHERE id = ?", id("/", "kept.txt"));
		app.post("/EditProjectUpdate.action", "project.id=" + project + "&project.name=Keyed&project.key=RENAMED");
		// Changing the key keeps the file, which still downloads under RENAMED.
		assertEquals("kept", app.get("/DownloadSharedFile.action?projectKey=RENAMED&sharedFileId=" + id("/", "kept.txt")).body);
	}

	@Test
	public void filesAreLinkedToIssuesAndWikiPagesAndUnlinked() throws Exception {
		String file = upload("/", "linked.txt", "link".getBytes());
		// Takes an issue from the space without picking a specific one, so the later count is per
		// that issue.
		String issue = app.one("SELECT i.id FROM issue i JOIN project p ON p.id = i.project_id WHERE p.space_id = ?", space);
		app.post("/EditSharedFileLinkAdd.action", "issueId=" + issue + "&sharedFileId=" + file);
		// After linking, the file's page links to an issue view of project FILES.
		assertTrue(app.get("/ViewSharedFile.action?projectKey=FILES&sharedFileId=" + file).body.contains("/backlog/view/FILES-"));
		app.post("/EditSharedFileLinkDelete.action", "issueId=" + issue + "&sharedFileId=" + file);
		// app.one returns the count as a string, hence the "0".
		assertEquals("0", app.one("SELECT count(*) FROM issue_shared_file_link WHERE issue_id = ?", issue));

		String page = app.one("SELECT g.id FROM page g JOIN project p ON p.id = g.project_id WHERE p.space_id = ? AND g.name = 'Home'", space);
		// Posting a page id and a file id to AddPage links the file to the Home page, which then
		// lists it by path.
		app.post("/AddPage.action", "pageId=" + page + "&sharedFileId=" + file);
		assertTrue(app.get("/wiki/FILES/Home").body.contains("<li>/linked.txt</li>"));
		app.post("/DeletePage.action", "pageId=" + page + "&sharedFileId=" + file);
		assertEquals("0", app.one("SELECT count(*) FROM page_shared_file_link WHERE page_id = ?", page));
	}
}
