package jp.co.cyrera.backlog.webwork.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The job-queue workers the app starts (job 87): project deletion in steps, login-history clean-up, a failing job's cause. */
public class JobQueueJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** waits up to two minutes for the query to give the expected value */
	static void await(WebApp app, String expected, String sql, Object... params) throws Exception {
		String value = null;
		for (int i = 0; i < 1200 && !expected.equals(value); i++) {
			value = app.one(sql, params);
			Thread.sleep(100);
		}
		assertEquals(sql, expected, value);
	}

	static final String JOB_OF_PARAMETER = "SELECT MAX(q.status) FROM job_queue q JOIN job_parameter p ON p.job_queue_id = q.id WHERE q.job_name = ? AND p.name = ? AND p.value = ?";

	@Test
	public void aDeletedProjectIsRemovedStepByStepByItsJobs() throws Exception {
		Response added = app.post("/EditProjectAdd.action", "project.key=GONE&project.name=Gone");
		Matcher m = Pattern.compile("data-id=\"(\\d+)\"").matcher(added.body);
		assertTrue(added.body, m.find());
		String project = m.group(1);
		assertEquals("1", app.one("SELECT COUNT(*) FROM issue WHERE project_id = ?", project));
		assertEquals(204, app.post("/DeleteAjax.action", "project.id=" + project).status);
		await(app, "0", "SELECT COUNT(*) FROM project WHERE id = ?", project);
		assertEquals("0", app.one("SELECT COUNT(*) FROM issue WHERE project_id = ?", project));
		assertEquals("0", app.one("SELECT COUNT(*) FROM project_activity WHERE project_id = ?", project));
	}

	@Test
	public void eachLoginQueuesTheCleanUpOfItsUsersHistory() throws Exception {
		assertEquals(302, app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), new LinkedHashMap<>()).status);
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = 'owner'", app.key);
		assertTrue(Integer.parseInt(app.one("SELECT COUNT(*) FROM login_history WHERE user_id = ?", owner)) >= 1);
		assertTrue(app.one(JOB_OF_PARAMETER, "jp.co.cyrera.backlog.job.DeleteLoginHistoryJob", "userId", owner) != null);
		// the queue is shared and worked oldest first: the workers are seen finishing jobs of this kind
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis() - 1000);
		await(app, "1", "SELECT LEAST(COUNT(*), 1) FROM job_queue WHERE job_name = 'jp.co.cyrera.backlog.job.DeleteLoginHistoryJob' AND status = 2 AND finished >= ?", now);
	}

	@Test
	public void aFailingJobRecordsItsCause() throws Exception {
		Response added = app.post("/EditProjectAdd.action", "project.key=FAIL&project.name=Fail");
		Matcher m = Pattern.compile("data-id=\"(\\d+)\"").matcher(added.body);
		assertTrue(added.body, m.find());
		String url = "no url " + app.key;
		assertEquals(204, app.post("/EditWebhookTest.action", "projectId=" + m.group(1) + "&testActivityTypeId=1&hookUrl=" + WebApp.enc(url)).status);
		await(app, "3", JOB_OF_PARAMETER, "jp.co.cyrera.backlog.job.RequestWebhookJob", "testWebhookUrl", url);
		String cause = app.one("SELECT c.cause FROM job_fail_cause c JOIN job_parameter p ON p.job_queue_id = c.job_queue_id WHERE p.value = ?", url);
		assertTrue(cause, cause.contains("Exception"));
	}
}
