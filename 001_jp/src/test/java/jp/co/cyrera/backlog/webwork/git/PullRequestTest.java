/*
 * Checks the pull request pages and Ajax actions against a bare repository that holds master and
 * feature. They cover creating a request with uploads and a notified user, viewing and downloading
 * attachments, comments, an update that links an issue, a merge into master read back with git
 * log, and closing. pushed runs once before the tests and sets bare and projectId, which the
 * helpers and both tests read. token loads the add form for a fresh upload token, and
 * addPullRequest posts the form with it and returns the number from the answer. Both tests use
 * project PR, so each reads its own number rather than assuming one.
 */
package jp.co.cyrera.backlog.webwork.git;

import static jp.co.cyrera.backlog.webwork.git.ViewGitRepositoryTest.git;
import static jp.co.cyrera.backlog.webwork.git.ViewGitRepositoryTest.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Pull requests of a pushed branch: list, create with an attachment, view, update, comments, merge into the
 * bare repository, close, by issue, open count, attachments; the mail to the users the code notifies.
 */
public class PullRequestTest {

	public static WebApp app = new WebApp(false, 5);

	/**
	 * Reuses the root setup of EditGitTest, so the root property is set before this app starts.
	 */
	@ClassRule
	public static TestRule chain = EditGitTest.gitRoot(app);

	/**
	 * Returns the first capture group of the first match; no match fails the test with the whole
	 * text as message.
	 */
	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	/**
	 * A null body makes a GET with no content type; otherwise a UTF-8 form POST. Both send the
	 * X-Requested-With header and the app's cookies, so the app's session is used.
	 */
	static Response ajax(String path, String body) throws Exception {
		return app.send(body == null ? "GET" : "POST", app.host(), path, body == null ? null : "application/x-www-form-urlencoded; charset=UTF-8",
				body == null ? null : body.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(Map.of("X-Requested-With", "XMLHttpRequest")),
				app.cookies);
	}

	/**
	 * Bare folder of PR/web, set by pushed; the merge check reads master from it with git.
	 */
	static File bare;

	/**
	 * Id of project PR as text, set by pushed and used in queries and in the upload fields.
	 */
	static String projectId;

	/** the space's first project (which gets the first issue) with a repository pushed with master and feature */
	@BeforeClass
	public static void pushed() throws Exception {
		// Project PR with repository web, so the bare folder below is root/spacekey/PR/web.git.
		projectId = EditGitTest.gitProject(app, "PR");
		EditGitTest.addRepository(app, "PR", "web");
		bare = new File(EditGitTest.root(), app.key + "/PR/web.git");
		// Pushes only master and feature from a new working copy, by file path straight into the
		// bare folder; the tag v1 is not pushed.
		git(ViewGitRepositoryTest.workingCopy(app), "push", "-q", bare.getPath(), "master", "feature");
	}

	/** the upload token of the add form of a project's repository web */
	static String token(String project) throws Exception {
		// Loads the add page again at each call and reads its hidden uploadSessionToken.
		return find(app.get("/git/" + project + "/web/pullRequests/add").body, "name=\"uploadSessionToken\" value=\"([^\"]+)\"");
	}

	static String addPullRequest(String project, String token, String summary) throws Exception {
		// Asks to merge feature into master and names the space owner as notified user, found by
		// user_id within the app's space; the token ties the session's uploads to the new request.
		Response added = app.post("/AddPullRequestComplete.action", "projectKey=" + project + "&repoName=web&pullRequest.base=master"
				+ "&pullRequest.branch=feature&pullRequest.summary=" + summary + "&pullRequest.description=Adds+the+feature"
				+ "&notifiedUserIds=" + app.one("SELECT id FROM users WHERE user_id = ? AND space_id = (SELECT id FROM space WHERE space_key = ?)",
						app.owner, app.key) + "&uploadSessionToken=" + token);
		// The number comes from data-number of the pull request element in the answer.
		return find(added.body, "id=\"pullRequest\" data-number=\"(\\d+)\"");
	}

	@Test
	public void aPullRequestIsCreatedCommentedAndMerged() throws Exception {
		// The list page has its open list even before any pull request exists.
		has(app.get("/git/PR/web/pullRequests").body, "id=\"openPullRequests\"");
		String token = token("PR");
		// Both uploads carry projectId and the token from the add form, so they land in the same
		// session that addPullRequest then uses.
		Map<String, String> fields = new LinkedHashMap<>(Map.of("projectId", projectId, "uploadSessionToken", token));
		Response uploaded = app.upload("/EditPullRequestAttachmentAsyncAdd.action", fields, "Filedata", "notes.txt",
				"release notes".getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(Map.of("X-Requested-With", "XMLHttpRequest")));
		has(uploaded.body, "\"uploadFileId\"");
		// An eight-byte file named shot.png; the image view below must return exactly these 8
		// bytes.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
		has(app.upload("/EditPullRequestAttachmentAsyncAdd.action", fields, "Filedata", "shot.png", png,
				new LinkedHashMap<>(Map.of("X-Requested-With", "XMLHttpRequest"))).body, "\"uploadFileId\"");
		// the owner has mail of notifications on, and is named as reviewer (notified user) of the pull request
		String mail = "{\"mail\":true,\"myReport\":false,\"htmlMail\":false,\"excludeMailTypeInSubject\":false,\"announcement\":false,\"issue\":false,"
				+ "\"comment\":false,\"allIssue\":false,\"assignedIssue\":false,\"createdIssue\":false,\"wiki\":false,\"notified\":true,\"summary\":false,"
				+ "\"subversion\":false}";
		// Saves the owner's mail settings as JSON, with the settings above and an empty list of
		// per-project ones; only the status is checked.
		assertEquals(200, app.send("POST", app.host(), "/EditMailSaveAjax.action", "application/json; charset=UTF-8",
				("{\"mail\":" + mail + ",\"projectMails\":[]}").getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(), app.cookies).status);
		// Form encoding turns Feature+one into "Feature one", which is what the mail subject must
		// show.
		String number = addPullRequest("PR", token, "Feature+one");
		String id = app.one("SELECT id FROM pull_request WHERE project_id = ? AND number = ?", projectId, number);
		// The owner's address is built as workingCopy builds the commit address: owner, then @,
		// then the space key and .example.
		has(app.mailTo(app.owner + "@" + app.key + ".example"), "Pull request #" + number + " added: Feature one");

		String view = app.get("/git/PR/web/pullRequests/" + number).body;
		// The page shows the status, the can-merge flag and the first upload's name.
		has(view, "data-status=\"OPEN\"", "data-can-merge=\"true\"", "notes.txt");
		// Takes the first attachment item on the page; the next lines rely on it being notes.txt,
		// the first upload.
		String attachment = find(view, "<li data-id=\"(\\d+)\">");
		// The download returns the uploaded text unchanged.
		assertEquals("release notes", app.get("/downloadPullRequestAttachment/" + attachment + "/notes.txt").body);
		// shown inline only when it is an image
		assertEquals(404, app.get("/ViewPullRequestAttachmentImage.action?attachmentId=" + attachment).status);
		// This pattern picks the item whose link text is shot.png; its image view returns the 8
		// uploaded bytes, with the content type as message.
		Response shot = app.get("/ViewPullRequestAttachmentImage.action?attachmentId=" + find(view, "<li data-id=\"(\\d+)\"><a [^>]*>shot.png"));
		assertEquals(shot.contentType, 8, shot.bytes.length);
		// With q.query empty the Ajax list still contains the new pull request.
		has(ajax("/PullRequestsAsync.action?projectKey=PR&repoName=web&q.query=", null).body, "Feature one");
		has(ajax("/ViewPullRequestAsync.action?projectKey=PR&repoName=web&pullRequestNumber=" + number, null).body, "Feature one");
		has(app.get("/CountOpenPullRequestAsync.action?projectKey=PR&repoName=web").body, "{\"count\":");

		String comment = ajax("/AddPullRequestCommentAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number
				+ "&pullRequestComment.content=Looks+good").body;
		// The comment id is the first "id" number in the JSON answer; it is then edited, listed
		// and deleted.
		String commentId = find(comment, "\"id\":(\\d+)");
		has(ajax("/UpdatePullRequestCommentAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number
				+ "&pullRequestComment.id=" + commentId + "&pullRequestComment.content=Looks+great").body, "Looks great");
		has(ajax("/PullRequestCommentsAsync.action?projectKey=PR&repoName=web&pullRequestNumber=" + number, null).body, "Looks great");
		// Deleting the comment answers 204.
		assertEquals(204, ajax("/DeletePullRequestCommentAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number
				+ "&pullRequestComment.id=" + commentId).status);
		// an issue imported over XML-RPC (its import sends no mail)
		String type = app.one("SELECT id FROM issue_type WHERE project_id = ? ORDER BY id", projectId);
		// Builds the XML-RPC call by hand: one struct with projectId, summary and issueTypeId, the
		// two ids sent as i4 values; type is the project's issue type with the lowest id.
		String call = "<?xml version=\"1.0\"?><methodCall><methodName>backlog.importIssue</methodName><params><param><value><struct>"
				+ "<member><name>projectId</name><value><i4>" + projectId + "</i4></value></member><member><name>summary</name><value>Checkout"
				+ "</value></member><member><name>issueTypeId</name><value><i4>" + type + "</i4></value></member></struct></value></param></params></methodCall>";
		// Authenticates with HTTP Basic built from the owner and password and passes an empty
		// cookie map, so the session is not used.
		assertEquals(200, app.send("POST", app.host(), "/XML-RPC", "text/xml", call.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(Map.of("Authorization",
				"Basic " + java.util.Base64.getEncoder().encodeToString((app.owner + ":" + app.password).getBytes(StandardCharsets.UTF_8)))), new LinkedHashMap<>()).status);
		String issue = app.one("SELECT id FROM issue WHERE project_id = ? AND summary = 'Checkout'", projectId);
		assertNotNull(issue);
		// One update renames the request to "Feature 1", sets statusId 1, links the Checkout issue
		// and adds a comment; the answer carries the new summary.
		has(ajax("/UpdatePullRequestAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number + "&pullRequest.summary=Feature+1"
				+ "&pullRequest.description=Done&pullRequest.statusId=1&pullRequest.issueId=" + issue + "&pullRequestComment.content=Renamed").body,
				"Feature 1");
		// The link is then found from the issue's side.
		has(ajax("/FindPullRequestByIssueIdAsync.action?projectKey=PR&issueId=" + issue, null).body, "Feature 1");

		// Deletes notes.txt by a GET naming the pull request number and attachment id; its row is
		// gone afterwards.
		has(app.get("/DeleteAttachment.action?projectKey=PR&repoName=web&pullRequestNumber=" + number + "&attachmentId=" + attachment).body,
				"id=\"attachmentDeleted\"");
		assertNull(app.one("SELECT id FROM pull_request_attachment WHERE id = ?", attachment));

		// Records feature's tip before merging; the merge commit on master must list it among its
		// parents.
		String feature = git(bare, "rev-parse", "feature");
		has(ajax("/MergePullRequestAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number + "&pullRequestComment.content=Merged").body,
				"Feature 1");
		// %P %s prints the parents and the subject, so one line shows both feature's hash and the
		// merge message.
		has(git(bare, "log", "-1", "--format=%P %s", "master"), feature, "Merge pull request #" + number + " feature into master");
		// The stored status is 3 after the merge.
		assertEquals("3", app.one("SELECT status_id FROM pull_request WHERE id = ?", id));
		// merged: it can no longer be closed
		assertEquals(400, ajax("/ClosePullRequestAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number
				+ "&pullRequestComment.content=No").status);
	}

	@Test
	public void aPullRequestIsClosedAndMissingOnesAreRefused() throws Exception {
		// A second request on the same branches, with a fresh token; its number is read from the
		// answer.
		String number = addPullRequest("PR", token("PR"), "Second");
		has(ajax("/ClosePullRequestAsync.action", "projectKey=PR&repoName=web&pullRequestNumber=" + number + "&pullRequestComment.content=Not+now").body,
				"Second");
		// Closing leaves status_id 2 for that number in project PR.
		assertEquals("2", app.one("SELECT status_id FROM pull_request WHERE number = ? AND project_id = ?", number, projectId));
		// Without issueId the lookup answers 400.
		assertEquals(400, ajax("/FindPullRequestByIssueIdAsync.action?projectKey=PR", null).status);
		// Number 99 is taken as one with no pull request, so both the page and the Ajax view
		// answer 404.
		assertEquals(404, app.get("/git/PR/web/pullRequests/99").status);
		assertEquals(404, ajax("/ViewPullRequestAsync.action?projectKey=PR&repoName=web&pullRequestNumber=99", null).status);
		// Base and branch both master is refused and the form comes back with an error.
		Response noBranch = app.post("/AddPullRequestComplete.action", "projectKey=PR&repoName=web&pullRequest.base=master&pullRequest.branch=master"
				+ "&pullRequest.summary=Same&uploadSessionToken=" + token("PR"));
		has(noBranch.body, "class=\"error\"");
	}
}
