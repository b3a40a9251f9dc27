/*
 * Drives the wiki actions of one running web application over HTTP and checks their answers,
 * redirects and database rows. All tests share the app through the class rule. project() creates
 * the WIKI project once, so pages made by one test, such as Guide or Notes, stay there for the
 * others. add posts a new page and reads its id back by SQL. field pulls the hidden page.updated
 * value that an update or revert must send back, and ajax builds the headers the asynchronous
 * actions need.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;
import jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest;

/** The wiki jobs over HTTP: pages, search and history, export, attachments. */
public class WikiJobsTest {

	/**
	 * As a class rule, one app and its database serve every test here, so tests must not count on
	 * running in a given order or on an empty wiki.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@BeforeClass
	public static void project() throws Exception {
		// Every test writes into the WIKI project, so it is made once before any test runs; its
		// key also appears in each /wiki/WIKI/ path below.
		app.post("/EditProjectAdd.action", "project.key=WIKI&project.name=Wiki+Project");
	}

	/**
	 * Posts a new page, asserts that the answer holds the page's wiki path, then reads the new
	 * row's id by space key, project key and page name, since the add answer itself is only
	 * searched for that path.
	 */
	private static String add(String name, String content) throws Exception {
		// Name and content are URL-encoded so newlines and quotes in the wiki markup reach the
		// server whole; the path check uses the name unencoded, so callers pass plain names.
		Response r = app.post("/EditWikiAdd.action", "projectKey=WIKI&page.name=" + WebApp.enc(name) + "&page.content=" + WebApp.enc(content));
		assertTrue(r.body, r.body.contains("/wiki/WIKI/" + name));
		// Filtering on app.key ties the row to this app's space rather than to a WIKI project of
		// any other space.
		return app.one("SELECT p.id FROM page p JOIN project j ON j.id = p.project_id JOIN space s ON s.id = j.space_id"
				+ " WHERE s.space_key = ? AND j.project_key = 'WIKI' AND p.name = ?", app.key, name);
	}

	/**
	 * Replaces the whole body with the captured value of the input named here; (?s) lets .* cross
	 * newlines, and the greedy leading .* picks the last such input. For name="page.updated"
	 * value="X" it returns X; if no input matches, the body comes back unchanged.
	 */
	private static String field(String body, String name) {
		return body.replaceAll("(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1");
	}

	/**
	 * Builds the headers for the asynchronous actions: the X-Requested-With marker and the CSRF
	 * token taken from the csrf-token meta tag of the Home page, fetched with the app's current
	 * session.
	 */
	private static Map<String, String> ajax() throws Exception {
		Map<String, String> h = new LinkedHashMap<>();
		h.put("X-Requested-With", "XMLHttpRequest");
		h.put("X-CSRF-Token", app.get("/wiki/WIKI/Home").body.replaceAll("(?s).*name=\"csrf-token\" content=\"([^\"]*)\".*", "$1"));
		return h;
	}

	/**
	 * Walks one page through its life: redirect and empty form, add, render, update, revert, copy,
	 * tree listing and delete.
	 */
	@Test
	public void pagesAreWrittenEditedCopiedRevertedAndDeleted() throws Exception {
		// The bare project path is no page: it answers 302 to Home, which exists before any page
		// is added here.
		Response home = app.get("/wiki/WIKI");
		assertEquals(302, home.status);
		assertTrue(home.location, home.location.endsWith("/wiki/WIKI/Home"));
		assertTrue(app.get("/wiki/WIKI/Home").body.contains("<h1>Home</h1>"));
		// A page not yet written shows the add form with its name filled in, not an error.
		Response unwritten = app.get("/wiki/WIKI/Guide");
		assertTrue(unwritten.body, unwritten.body.contains("action=\"/backlog/EditWikiAdd.action\"") && unwritten.body.contains("value=\"Guide\""));

		// In the markup a leading * line becomes an h1 and ''x'' becomes bold, as the checks below
		// show.
		String id = add("Guide", "* Rules\n''first'' draft");
		add("Notes", "notes");
		Response page = app.get("/wiki/WIKI/Guide");
		assertTrue(page.body, page.body.contains("<h1>Rules</h1>") && page.body.contains("<strong>first</strong>"));
		assertTrue(page.body.contains("/wiki/WIKI/Notes"));

		// The update must echo the page.updated value shown in the edit form, so it is read from
		// that form rather than from the database.
		Response form = app.get("/EditWikiDisplayUpdateInput.action?projectKey=WIKI&page.id=" + id + "&page.name=Guide");
		Response updated = app.post("/EditWikiUpdate.action", "projectKey=WIKI&page.id=" + id + "&page.name=Guide&page.updated="
				+ WebApp.enc(field(form.body, "page.updated")) + "&page.content=" + WebApp.enc("* Rules\nsecond draft"));
		assertEquals(updated.toString(), 200, updated.status);
		assertTrue(app.get("/wiki/WIKI/Guide").body.contains("second draft"));

		// Revert takes the page.updated shown on version 1's page; afterwards the stored content
		// equals version 1's exactly.
		Response version = app.get("/ShowVersion.action?projectKey=WIKI&name=Guide&version=1");
		app.post("/EditWikiRevert.action", "projectKey=WIKI&page.id=" + id + "&version=1&page.updated=" + WebApp.enc(field(version.body, "page.updated")));
		assertEquals("* Rules\n''first'' draft", app.one("SELECT content FROM page WHERE id = ?", id));

		// The copy form only fills in the new name and the source content; nothing is stored until
		// the add below posts it.
		Response copy = app.get("/DisplayCopyInput.action?projectKey=WIKI&page.id=" + id + "&page.name=Copy");
		assertTrue(copy.body.contains("value=\"Copy\"") && copy.body.contains("''first'' draft"));
		add("Copy", "* Rules\n''first'' draft");

		// GetPages takes the numeric project id, found through the page row, and is called with
		// the ajax headers and the session cookies; its JSON names each page by title.
		Response tree = app.send("GET", app.host(), "/GetPages.action?projectId=" + app.one("SELECT project_id FROM page WHERE id = ?", id), null, null,
				ajax(), app.cookies);
		assertTrue(tree.body, tree.body.contains("\"title\":\"Copy\"") && tree.body.contains("\"title\":\"Guide\"") && tree.body.contains("\"title\":\"Notes\""));

		// After the delete by id the name is unwritten again, so its path shows the add form as at
		// the start.
		app.post("/EditWikiDelete.action", "projectKey=WIKI&page.id=" + app.one("SELECT id FROM page WHERE project_id = (SELECT project_id FROM page WHERE id = ?) AND name = 'Copy'", id));
		assertTrue(app.get("/wiki/WIKI/Copy").body.contains("action=\"/backlog/EditWikiAdd.action\""));
	}

	@Test
	public void theProjectsMembersAreMailedOfNewAndUpdatedPages() throws Exception {
		String project = app.one("SELECT j.id FROM project j JOIN space s ON s.id = j.space_id WHERE s.space_key = ? AND j.project_key = 'WIKI'", app.key);
		// user.mail.mail=true turns on mail for the new user, and projectIds makes the user a
		// member of WIKI at creation.
		app.post("/EditUserAdd.action", "user.userId=reader&user.name=Reader&user.mailAddress=reader%40example.com&user.roleType=94"
				+ "&user.icon=%2Fimages%2Fno_user_32.png&user.mail.mail=true&projectIds=" + project);
		// Each post sets mailNotify=true, and the check looks for the page content in the member's
		// latest mail.
		app.post("/EditWikiAdd.action", "projectKey=WIKI&page.name=Mailed&mailNotify=true&page.content=first+words");
		assertTrue(mailed("reader@example.com", "first words"));
		String id = app.one("SELECT id FROM page WHERE project_id = ? AND name = 'Mailed'", project);
		Response form = app.get("/EditWikiDisplayUpdateInput.action?projectKey=WIKI&page.id=" + id + "&page.name=Mailed");
		app.post("/EditWikiUpdate.action", "projectKey=WIKI&page.id=" + id + "&page.name=Mailed&mailNotify=true&page.updated="
				+ WebApp.enc(field(form.body, "page.updated")) + "&page.content=" + WebApp.enc("second words"));
		// mailTo reads the latest mail, so finding the second content shows that a second mail
		// went out, not the first one again.
		assertTrue(mailed("reader@example.com", "second words"));
	}

	/**
	 * A viewer calls updatePageBlock through JSON-RPC and the stored page must stay as it was.
	 */
	@Test
	public void aMemberWhoMayOnlyReadLeavesAPageBlockAsItIs() throws Exception {
		String id = add("Blocks", "* First\nold text");
		String project = app.one("SELECT project_id FROM page WHERE id = ?", id);
		// addUser returns the new user's password, used below to log in as the viewer.
		String password = UserAdminJobsTest.addUser(app, "viewer", 64);
		app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + UserAdminJobsTest.userRowId(app, "viewer"));
		// The call carries the page's real last update time in milliseconds, so a stale time is
		// not what keeps the page unchanged.
		long updated = java.sql.Timestamp.valueOf(app.one("SELECT updated FROM page WHERE id = ?", id)).getTime();
		// Params in order: project id, page id, the block named by "h1" and 0, the new block text,
		// the update time and a final false.
		String call = "{\"id\":1,\"method\":\"rpcService.updatePageBlock\",\"params\":[" + project + "," + id + ",\"h1\",0,\"* First\\nnew text\"," + updated + ",false]}";
		Response r = app.send("POST", app.host(), "/JSON-RPC", "application/json", call.getBytes("UTF-8"), new LinkedHashMap<>(),
				UserAdminJobsTest.login(app, "viewer", password));
		// The call answers 200 here, so what proves the refusal is that the stored content is
		// still the old text.
		assertEquals(r.body, 200, r.status);
		assertEquals("* First\nold text", app.one("SELECT content FROM page WHERE id = ?", id));
	}

	/** the latest mail to an address holds a text (the page mails may follow the request) */
	private static boolean mailed(String address, String text) throws Exception {
		// Polls up to 50 times with 100 ms pauses, about five seconds in all, and returns false
		// rather than throwing so the caller's assert reports the failure.
		for (int wait = 0; wait < 50; wait++) {
			if (app.mailTo(address).contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void anEmptyOrTakenPageNameIsRefused() throws Exception {
		// An empty name comes back as the form with the page.name field marked.
		Response empty = app.post("/EditWikiAdd.action", "projectKey=WIKI&page.name=&page.content=x");
		assertTrue(empty.body, empty.body.contains("data-field=\"page.name\""));
		// Home already exists, so this add shows an error, and the count proves no second Home was
		// stored in the space.
		Response taken = app.post("/EditWikiAdd.action", "projectKey=WIKI&page.name=Home&page.content=x");
		assertTrue(taken.body, taken.body.contains("class=\"error\""));
		assertEquals("1", app.one("SELECT count(*) FROM page p JOIN project j ON j.id = p.project_id JOIN space s ON s.id = j.space_id"
				+ " WHERE s.space_key = ? AND p.name = 'Home'", app.key));
	}

	@Test
	public void pagesAreFoundAndTheirHistoryComparedAndExported() throws Exception {
		String id = add("History", "alpha\nbeta");
		Response form = app.get("/EditWikiDisplayUpdateInput.action?projectKey=WIKI&page.id=" + id + "&page.name=History");
		app.post("/EditWikiUpdate.action", "projectKey=WIKI&page.id=" + id + "&page.name=History&page.updated="
				+ WebApp.enc(field(form.body, "page.updated")) + "&page.content=" + WebApp.enc("alpha\ngamma"));

		// Search finds gamma on History only; Home, which does not hold it, is left out.
		Response found = app.get("/FindWiki.action?projectKey=WIKI&query=gamma");
		assertTrue(found.body, found.body.contains("/wiki/WIKI/History") && !found.body.contains("/wiki/WIKI/Home"));
		Response history = app.get("/ShowHistory.action?projectKey=WIKI&name=History");
		assertTrue(history.body, history.body.contains("version=1") && history.body.contains("version=2"));
		Response diff = app.get("/wiki/WIKI/diff/1...2/History");
		assertTrue(diff.body, diff.body.contains("class=\"DELETED\">2 beta") && diff.body.contains("class=\"ADDED\">2 gamma"));

		// The text export is the stored markup as it is; the PDF export is checked only by its
		// %PDF header.
		Response text = app.get("/ExportWiki.action?projectKey=WIKI&pageId=" + id + "&choiceExport=text");
		assertEquals("alpha\ngamma", text.body);
		Response pdf = app.get("/ExportWiki.action?projectKey=WIKI&pageId=" + id + "&choiceExport=pdf");
		assertTrue(pdf.body.startsWith("%PDF"));
	}

	@Test
	public void attachmentsAreAddedListedShownDownloadedAndDeleted() throws Exception {
		// The content names dot.png twice before the file exists; once it is uploaded, both tags
		// render as images.
		String id = add("Files", "#image(dot.png) #image(dot.png)");
		Map<String, String> ajax = ajax();
		// A tiny PNG kept in Base64; only its byte length is compared below.
		byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4z8AAAAMBAQBl7dZCAAAAAElFTkSuQmCC");
		Response image = app.upload("/EditWikiAttachmentAsyncAdd.action", Map.of("pageId", id), "Filedata", "dot.png", png, ajax);
		assertTrue(image.body, image.body.startsWith("{\"attachmentId\":"));
		app.upload("/EditWikiAttachmentAsyncAdd.action", Map.of("pageId", id), "Filedata", "a.txt", "hello".getBytes(), ajax);
		Response list = app.get("/ListAttachments.action?pageId=" + id);
		assertTrue(list.body, list.body.contains("dot.png") && list.body.contains("a.txt"));
		// a user of the space outside the project is not shown the list
		Response outside = app.request("GET", app.host(), "/ListAttachments.action?pageId=" + id, null,
				UserAdminJobsTest.login(app, "outsider", UserAdminJobsTest.addUser(app, "outsider", 84)));
		// Outside the project the list answers 404 and shows no file name.
		assertTrue(outside.toString(), outside.status == 404 && !outside.body.contains("a.txt"));

		// The text file is downloaded by its row id and name in the path and must come back as
		// hello.
		String text = app.one("SELECT id FROM page_attachment WHERE page_id = ? AND name = 'a.txt'", id);
		assertEquals("hello", app.get("/downloadWikiAttachment/" + text + "/a.txt").body);
		// Stripping every non-digit from the JSON leaves the id, for example {"attachmentId":42}
		// gives 42; this holds only while the answer has no other digits.
		String imageId = image.body.replaceAll("\\D", "");
		Response shown = app.get("/ViewWikiAttachmentImage.action?attachmentId=" + imageId);
		assertEquals(shown.toString(), 200, shown.status);
		// The image is served as stored, so its length equals the uploaded PNG's.
		assertEquals(png.length, shown.bytes.length);
		assertTrue(app.get("/ViewWikiAttachment.action?attachmentId=" + imageId).body.contains("dot.png"));
		// two tags of the image on one line show it twice
		String tag = "<img src=\"/backlog/ViewWikiAttachmentImage.action?attachmentId=" + imageId + "\" />";
		String files = app.get("/wiki/WIKI/Files").body;
		// A split with limit -1 keeps trailing empty parts, so n tags give n + 1 parts: two tags
		// give 3.
		assertEquals(files, 3, files.split(java.util.regex.Pattern.quote(tag), -1).length);

		// Deletion is a form post with the ajax headers; it answers 204 with no body, and the row
		// is gone afterwards.
		Response deleted = app.send("POST", app.host(), "/EditWikiAttachmentAsyncDelete.action", "application/x-www-form-urlencoded",
				("pageId=" + id + "&attachment.id=" + text).getBytes(), ajax, app.cookies);
		assertEquals(204, deleted.status);
		assertNull(app.one("SELECT id FROM page_attachment WHERE id = ?", text));
	}

	@Test
	public void aPageTakesFilesUpToItsLicencesLimit() throws Exception {
		String id = add("Limited", "limited");
		Map<String, String> ajax = ajax();
		// The limit is read from this space's licence row, so the test follows whatever value the
		// data holds.
		int limit = Integer.parseInt(app.one("SELECT l.wiki_attachment_num_limit FROM licence l JOIN space s ON s.id = l.space_id WHERE s.space_key = ?", app.key));
		// Files are named 0.txt, 1.txt and so on, so no name repeats and each upload up to the
		// limit succeeds.
		for (int i = 0; i < limit; i++) {
			Response r = app.upload("/EditWikiAttachmentAsyncAdd.action", Map.of("pageId", id), "Filedata", i + ".txt", "x".getBytes(), ajax);
			assertTrue(r.body, r.body.startsWith("{\"attachmentId\":"));
		}
		Response over = app.upload("/EditWikiAttachmentAsyncAdd.action", Map.of("pageId", id), "Filedata", "over.txt", "x".getBytes(), ajax);
		// The upload past the limit carries no attachmentId, and the count stays at the limit: a
		// limit of 10 leaves 10 rows.
		assertTrue(over.body, !over.body.contains("attachmentId"));
		assertEquals(String.valueOf(limit), app.one("SELECT COUNT(*) FROM page_attachment WHERE page_id = ?", id));
	}
}
