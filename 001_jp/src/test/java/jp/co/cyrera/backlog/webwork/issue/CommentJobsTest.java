/*
 * Checks comments on issues added through IssueData. It adds four comments by four actions to one
 * issue, edits one with wiki markup, uses the listing actions, sends a notice and checks its read
 * rule, opens the embedded view, attaches a file to a comment and deletes. A second test writes a
 * user's common and per-project mail rows straight into the database to see which one decides
 * notice mail, and a third shows a blank comment is refused. The tests share one app and
 * IssueData, and each adds its own issue.
 */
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
		// The text is encoded with WebApp.enc; the answer page shows the issue link followed by
		// the summary.
		Response page = app.post("/AddComment.action", "comment.issueId=" + id + "&comment.content=" + WebApp.enc("Oil it *now*"));
		assertTrue(page.body, page.body.contains(">" + key + "</a> Door squeaks"));
		// The mail found for dev with this text must also hold the key in brackets and the
		// summary.
		assertTrue(d.mail(IssueData.DEV, "Owner commented on the issue").contains("[" + key + "] Door squeaks"));
		assertTrue(d.ajax("/EditCommentAddAjax.action", "comment.issueId=" + id + "&comment.content=second").body.contains("\"issueKey\":\"" + key));
		assertTrue(d.ajax("/DashboardAddComment.action", "comment.issueId=" + id + "&comment.content=third").body.contains("\"content\":\"third\""));
		assertTrue(d.ajax("/TimelineAddComment.action", "comment.issueId=" + id + "&comment.content=fourth").body.contains("\"content\":\"fourth\""));
		String first = app.one("SELECT id FROM comment WHERE issue_id = ? AND content = 'Oil it *now*'", Integer.valueOf(id));
		// newComment uses ''soon''; the answer renders it as strong, while plainContent keeps the
		// source as written.
		Response edited = d.ajax("/EditCommentAsync.action", "id=" + first + "&newComment=" + WebApp.enc("Oil it ''soon''"));
		assertTrue(edited.body, edited.body.contains("\"content\":\"Oil it <strong>soon<\\/strong>\",\"plainContent\":\"Oil it ''soon''\""));
		String ids = d.ajax("/GetCommentIds.action", "issueId=" + id).body;
		// the notice of the issue's creation and the four comments
		java.util.List<String> list = java.util.Arrays.asList(IssueData.find(ids, "\"commentIds\":\\[([\\d,]+)\\]").split(","));
		assertTrue(ids, list.size() == 5 && list.contains(first));
		String initial = d.ajax("/GetInitialComments.action", "issueId=" + id).body;
		assertTrue(initial, java.util.Arrays.asList(IssueData.find(initial, "\"commentIds\":\\[([\\d,]+)\\]").split(",")).contains(first));
		assertTrue(d.ajax("/GetComments.action", "issueId=" + id).body.contains("\"plainContent\":\"fourth\""));
		// With fromId set to the first comment the answer is a JSON array that still holds the
		// fourth.
		String latest = d.ajax("/GetLatestComments.action", "issueId=" + id + "&fromId=" + first).body;
		assertTrue(latest, latest.startsWith("[{") && latest.contains("\"plainContent\":\"fourth\""));
		assertTrue(app.get("/CommentJson.action?issueId=" + id).body.contains("\"plainContent\":\"second\""));
		assertTrue(d.ajax("/GetNotificationUserWithIssue.action", "projectId=" + d.projectId + "&issueId=" + id).body.contains("\"userId\":\"dev\""));
		// Notifies dev of the first comment by dev's numeric id; the new notice starts unread.
		Response notified = d.ajax("/AddNotify.action", "commentId=" + first + "&notifyUsers=" + d.devId);
		assertTrue(notified.body, notified.body.contains("\"userId\":\"dev\"") && notified.body.contains("\"alreadyRead\":false"));
		// the notice is dev's: the owner cannot mark it read
		String notice = IssueData.find(notified.body, "\\[\\{\"id\":(\\d+),");
		// The read action answers this exact JSON text when the owner tries to mark it read.
		assertEquals("{ \"success\": false }", app.get("/ReadCommentNotify.action?notifyId=" + notice).body);
		assertTrue(app.get("/view/embed/" + key + "/comment/" + first).body.contains("Oil it"));
		// a file attached to the comment afterwards, from an upload session
		String token = IssueData.find(d.ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		app.upload("/EditAttachmentAsyncAdd.action", java.util.Map.of("uploadSessionToken", token), "Filedata", "oil.txt", "can".getBytes(),
				java.util.Map.of("X-Requested-With", "XMLHttpRequest"));
		d.ajax("/AddAttachment.action", "id=" + first + "&uploadSessionToken=" + token);
		assertEquals("oil.txt", app.one("SELECT name FROM attachment WHERE issue_id = ?", Integer.valueOf(id)));
		// Deleting the comment that has an attachment still answers 204.
		assertEquals(204, d.ajax("/EditCommentAsyncDelete.action", "id=" + first).status);
		// the comment keeps its attachment's change log: only its text goes
		assertEquals("", app.one("SELECT content FROM comment WHERE id = ?", Integer.valueOf(first)));
		// A comment with text only, so its delete removes the row entirely.
		String plain = app.one("SELECT id FROM comment WHERE issue_id = ? AND content = 'second'", Integer.valueOf(id));
		assertEquals(204, d.ajax("/EditCommentAsyncDelete.action", "id=" + plain).status);
		assertEquals(null, app.one("SELECT id FROM comment WHERE id = ?", Integer.valueOf(plain)));
	}

	@Test
	public void aNoticeFollowsTheUsersMailSettingOfTheProjectOverTheCommonOne() throws Exception {
		// Adds mia as a member of the project with mail on; the address and icon path are
		// URL-encoded.
		app.post("/EditUserAdd.action", "user.userId=mia&user.name=Mia&user.mailAddress=mia%40example.com&user.roleType=94&user.mail.mail=true"
				+ "&user.icon=%2Fimages%2Fno_user_32.png&projectIds=" + d.projectId);
		// mia's numeric id in this space, used for the mail rows and the notices.
		Integer mia = Integer.valueOf(app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'mia'", app.key));
		// notices on for all projects, off for this one (as the mail settings page saves them), comments mailed in neither
		app.update("UPDATE mail SET comment = 0, notified = 1 WHERE user_id = ?", mia);
		// The ninth value, 0, is notified, so notices are off for this project while the common
		// row has them on.
		app.update("INSERT INTO project_mail (project_id, user_id, issue, comment, all_issue, assigned_issue, created_issue, wiki, notified, summary,"
				+ " subversion, git, created) VALUES (?, ?, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, NOW(3))", Integer.valueOf(d.projectId), mia);
		String id = d.id(d.addIssue("Lamp flickers"));
		// mia is notified of a first comment with notices off for the project, then of a second with them on
		for (String content : new String[] { "bulb", "fuse" }) {
			d.ajax("/EditCommentAddAjax.action", "comment.issueId=" + id + "&comment.content=" + content);
			// Looks up each comment's id by its content and notifies mia of it.
			d.ajax("/AddNotify.action", "commentId=" + app.one("SELECT id FROM comment WHERE issue_id = ? AND content = ?", Integer.valueOf(id), content)
					+ "&notifyUsers=" + mia);
			app.update("UPDATE project_mail SET notified = 1 WHERE user_id = ?", mia);
		}
		// d.mail must find a notice mail to mia before the count below.
		d.mail("mia@example.com", "notified you of a comment");
		int notices = 0;
		// Counts the mails whose first recipient is mia and whose body has the notice text;
		// exactly one means only fuse's notice was mailed, so the project row decided.
		for (javax.mail.internet.MimeMessage m : app.mails()) {
			notices += m.getAllRecipients()[0].toString().contains("mia@example.com")
					&& com.icegreen.greenmail.util.GreenMailUtil.getBody(m).contains("notified you of a comment") ? 1 : 0;
		}
		assertEquals(1, notices);
	}

	@Test
	public void aBlankCommentIsNotAdded() throws Exception {
		String id = d.id(d.addIssue("Window stuck"));
		// content=+ decodes to a single space; the add answers 400 and leaves no comment with
		// content.
		Response blank = d.ajax("/EditCommentAddAjax.action", "comment.issueId=" + id + "&comment.content=+");
		assertEquals(400, blank.status);
		assertEquals("0", app.one("SELECT count(*) FROM comment WHERE issue_id = ? AND content IS NOT NULL", Integer.valueOf(id)));
	}
}
