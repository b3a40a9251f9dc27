/*
 * Takes the owner of a shared WebApp space through the deletion questionnaire and the deletion
 * itself over HTTP, then checks the database and the mail recorded by the app. The same answer
 * string is posted to the confirm step and to the delete step. After deletion the space and its
 * users are gone while the questionnaire answers stay in space_field, so the test deletes those
 * rows at the end.
 */
package jp.co.cyrera.backlog.webwork.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Deletion of a trial space with its questionnaire: an unanswered questionnaire is asked again, an answered one
 * deletes the space at once and mails its owner.
 */
public class DeleteSpaceJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	@Test
	public void aTrialSpaceIsDeletedAtOnceAfterTheQuestionnaire() throws Exception {
		assertEquals(200, app.get("/DeleteSpace.action").status);
		// This answer set is judged incomplete, so the questionnaire form is shown again and
		// nothing is deleted.
		Response unanswered = app.post("/DeleteSpaceConfirm.action", "enquete.q1.value=other&enquete.q231.value=backlog");
		assertTrue(unanswered.body, unanswered.body.contains("Answer the questions before you delete the space.") && unanswered.body.contains("id=\"deleteSpace\""));

		String answers = "enquete.q1.value=other&enquete.q231.value=closeproject&enquete.q233.value=yes&enquete.q3.value=" + WebApp.enc("Thanks\nbye");
		Response confirm = app.post("/DeleteSpaceConfirm.action", answers);
		// The confirm page carries the answers back as hidden fields for the delete step.
		assertTrue(confirm.body, confirm.body.contains("name=\"enquete.q231.value\" value=\"closeproject\""));
		assertNotNull(app.one("SELECT id FROM space WHERE space_key = ?", app.key));
		// The id is read now because the space row is gone after deletion and is needed to query
		// the rows left behind.
		String spaceId = app.one("SELECT id FROM space WHERE space_key = ?", app.key);

		Response deleted = app.post("/DeleteSpaceDelete.action", answers);
		assertEquals(deleted.toString(), 200, deleted.status);
		assertNull(app.one("SELECT id FROM space WHERE space_key = ?", app.key));
		assertNull(app.one("SELECT id FROM users WHERE space_id = ?", Integer.valueOf(spaceId)));
		// The free-text answer is stored under its questionnaire key with its newline kept.
		assertEquals("Thanks\nbye", app.one("SELECT value FROM space_field WHERE space_id = ? AND field_key = 'deleteSpace.2.q3'", Integer.valueOf(spaceId)));
		assertTrue(app.mailTo(app.owner + "@" + app.key + ".example").contains("have been deleted"));
		// Cleanup, because the answers outlive the deleted space.
		app.update("DELETE FROM space_field WHERE space_id = ?", Integer.valueOf(spaceId));
	}
}
