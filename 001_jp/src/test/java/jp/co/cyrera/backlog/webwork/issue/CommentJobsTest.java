package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Comments on an issue: added from its page, by Ajax, from the dashboard and the timeline; edited, listed, notified, deleted. */
public class CommentJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static IssueData d;

	@BeforeClass
	public static void data() throws Exception {
		d = new IssueData(app);
	}

	@Test
	public void commentsAddedEditedListedNotifiedAndDeleted() throws Exception {
		String key = d.addIssue("Door squeaks");
		String id = d.id(key);
		Response page = app.post("/AddComment.action", "comment.issueId=" + id + "&comment.content=" + WebApp.enc("Oil it *now*"));
		assertTrue(page.body, page.body.contains(">" + key + "</a> Door squeaks"));
		assertTrue(d.mail(IssueData.DEV, "Owner commented on the issue").contains("[" + key + "] Door squeaks"));
		assertTrue(d.ajax("/EditCommentAddAjax.action", "comment.issueId=" + id + "&comment.content=second").body.contains("\"issueKey\":\"" + key));
		assertTrue(d.ajax("/DashboardAddComment.action", "comment.issueId=" + id + "&comment.content=third").body.contains("\"content\":\"third\""));
		assertTrue(d.ajax("/TimelineAddComment.action", "comment.issueId=" + id + "&comment.content=fourth").body.contains("\"content\":\"fourth\""));
		String first = app.one("SELECT id FROM comment WHERE issue_id = ? AND content = 'Oil it *now*'", Integer.valueOf(id));
		Response edited = d.ajax("/EditCommentAsync.action", "id=" + first + "&newComment=" + WebApp.enc("Oil it ''soon''"));
		assertTrue(edited.body, edited.body.contains("\"content\":\"Oil it <strong>soon<\\/strong>\",\"plainContent\":\"Oil it ''soon''\""));
		String ids = d.ajax("/GetCommentIds.action", "issueId=" + id).body;
		assertTrue(ids, ids.matches("\\{\"commentIds\":\\[\\d+," + first + ",\\d+,\\d+,\\d+\\].*"));
		assertTrue(d.ajax("/GetInitialComments.action", "issueId=" + id).body.contains("," + first + ","));
		assertTrue(d.ajax("/GetComments.action", "issueId=" + id).body.contains("\"plainContent\":\"fourth\""));
		String latest = d.ajax("/GetLatestComments.action", "issueId=" + id + "&fromId=" + first).body;
		assertTrue(latest, latest.startsWith("[{") && latest.contains("\"plainContent\":\"fourth\""));
		assertTrue(app.get("/CommentJson.action?issueId=" + id).body.contains("\"plainContent\":\"second\""));
		assertTrue(d.ajax("/GetNotificationUserWithIssue.action", "projectId=" + d.projectId + "&issueId=" + id).body.contains("\"userId\":\"dev\""));
		Response notified = d.ajax("/AddNotify.action", "commentId=" + first + "&notifyUsers=" + d.devId);
		assertTrue(notified.body, notified.body.contains("\"userId\":\"dev\"") && notified.body.contains("\"alreadyRead\":false"));
		// the notice is dev's: the owner cannot mark it read
		String notice = IssueData.find(notified.body, "\\[\\{\"id\":(\\d+),");
		assertEquals("{ \"success\": false }", app.get("/ReadCommentNotify.action?notifyId=" + notice).body);
		assertTrue(app.get("/view/embed/" + key + "/comment/" + first).body.contains("Oil it"));
		// a file attached to the comment afterwards, from an upload session
		String token = IssueData.find(d.ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		app.upload("/EditAttachmentAsyncAdd.action", java.util.Map.of("uploadSessionToken", token), "Filedata", "oil.txt", "can".getBytes(),
				java.util.Map.of("X-Requested-With", "XMLHttpRequest"));
		d.ajax("/AddAttachment.action", "id=" + first + "&uploadSessionToken=" + token);
		assertEquals("oil.txt", app.one("SELECT name FROM attachment WHERE issue_id = ?", Integer.valueOf(id)));
		assertEquals(204, d.ajax("/EditCommentAsyncDelete.action", "id=" + first).status);
		// the comment keeps its attachment's change log: only its text goes
		assertEquals("", app.one("SELECT content FROM comment WHERE id = ?", Integer.valueOf(first)));
		String plain = app.one("SELECT id FROM comment WHERE issue_id = ? AND content = 'second'", Integer.valueOf(id));
		assertEquals(204, d.ajax("/EditCommentAsyncDelete.action", "id=" + plain).status);
		assertEquals(null, app.one("SELECT id FROM comment WHERE id = ?", Integer.valueOf(plain)));
	}

	@Test
	public void aBlankCommentIsNotAdded() throws Exception {
		String id = d.id(d.addIssue("Window stuck"));
		Response blank = d.ajax("/EditCommentAddAjax.action", "comment.issueId=" + id + "&comment.content=+");
		assertEquals(400, blank.status);
		assertEquals("0", app.one("SELECT count(*) FROM comment WHERE issue_id = ? AND content IS NOT NULL", Integer.valueOf(id)));
	}
}
