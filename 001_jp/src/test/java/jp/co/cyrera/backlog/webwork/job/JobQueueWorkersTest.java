package jp.co.cyrera.backlog.webwork.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * The job-queue workers as the app starts them (job.dicon), each run from what queues it: webhooks from a
 * project's activity and the webhook test, project deletion, login-history clean-up, removal of a deleted issue from
 * the search index (solr.host of the run's settings, a receiver on this machine), and space inactivation and mail to
 * issue queued as the code outside the app queues them.
 */
public class JobQueueWorkersTest {

	static final HttpServer receiver;

	/** the search server at the receiver, and workers that look for work every half second */
	static final Map<String, String> settings = new LinkedHashMap<>();

	/** the webhooks' posts, and the search server's update commands (solr.host of the run's settings) */
	static final BlockingQueue<String> hooks = new LinkedBlockingQueue<>(), solr = new LinkedBlockingQueue<>();

	static {
		try {
			receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			receiver.createContext("/hook", x -> {
				hooks.add(x.getRequestHeaders().getFirst("User-Agent") + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
				x.sendResponseHeaders(200, -1);
				x.close();
			});
			receiver.createContext("/", x -> {
				solr.add(x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
				x.sendResponseHeaders(200, -1);
				x.close();
			});
			receiver.start();
			settings.put("env.properties", "solr.host=127.0.0.1:" + receiver.getAddress().getPort() + "\n");
			for (String job : new String[] { "deleteLoginHistoryJob", "deleteProjectJob", "deleteSolrIssueIndexJob", "inactivateSpaceJob",
					"issuePostMailJob", "requestWebhookJob" }) {
				settings.put("jobsubscriber-" + job + ".properties", "pollingInitialDelay=1000\npollingDelay=500\n");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@ClassRule
	public static WebApp app = new WebApp(false, 5).with(settings);

	@AfterClass
	public static void stop() {
		receiver.stop(0);
	}

	/** adds a project by the project form's fields; its id */
	static String project(String key) throws Exception {
		app.post("/EditProjectAdd.action", "project.key=" + key + "&project.name=Project+" + key);
		return app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = ?", app.key, key);
	}

	/** adds an issue by the issue form's fields; its id */
	static String issue(String projectId, String summary) throws Exception {
		String token = new JSONObject(app.get("/EditAttachmentAsyncNewToken.action").body).getString("uploadSessionToken");
		app.post("/AddIssueAdd.action", "issue.projectId=" + projectId + "&issue.summary=" + WebApp.enc(summary) + "&issue.issueTypeId="
				+ app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", Integer.valueOf(projectId)) + "&issue.priority=3"
				+ "&uploadSessionToken=" + token);
		return app.one("SELECT id FROM issue WHERE project_id = ? AND summary = ?", Integer.valueOf(projectId), summary);
	}

	/** the id of the latest queued job of a name whose parameter has a value */
	static String job(String job, String parameter, String value) throws Exception {
		return app.one("SELECT MAX(q.id) FROM job_queue q JOIN job_parameter p ON p.job_queue_id = q.id WHERE q.job_name = ? AND p.name = ?"
				+ " AND p.value = ?", "jp.co.cyrera.backlog.job." + job, parameter, value);
	}

	/** waits up to a minute for a queued job to finish; its status (2 success, 3 failure) */
	static String finished(String jobQueueId) throws Exception {
		assertNotNull(jobQueueId);
		for (int i = 0; i < 600; i++) {
			String status = app.one("SELECT status FROM job_queue WHERE id = ?", Long.valueOf(jobQueueId));
			if ("2".equals(status) || "3".equals(status)) {
				return status;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + jobQueueId + " did not finish");
	}

	@Test
	public void webhookPostsTheActivityAndTheTestAndRecordsHistory() throws Exception {
		String project = project("HOOK");
		String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
		Response add = app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=Chat&hookUrl=" + WebApp.enc(url) + "&allEvent=true");
		assertEquals(add.toString(), 200, add.status);
		issue(project, "Hooked issue");
		String posted = hooks.poll(60, TimeUnit.SECONDS);
		assertTrue(posted, posted.startsWith("Backlog Webhook {"));
		JSONObject activity = new JSONObject(posted.substring(posted.indexOf('{')));
		assertEquals(1, activity.getInt("type"));
		assertEquals("Hooked issue", activity.getJSONObject("content").getString("summary"));
		assertEquals("HOOK", activity.getJSONObject("project").getString("projectKey"));

		assertEquals(204, app.post("/EditWebhookTest.action", "projectId=" + project + "&hookUrl=" + WebApp.enc(url) + "&testActivityTypeId=2").status);
		String test = hooks.poll(60, TimeUnit.SECONDS);
		assertEquals(2, new JSONObject(test.substring(test.indexOf('{'))).getInt("type"));
		// the history of a delivery is written after the post is answered
		JSONObject history = new JSONObject(app.get("/GetHistory.action?projectId=" + project).body);
		for (int wait = 0; wait < 100 && history.getInt("count") < 2; wait++, Thread.sleep(100)) {
			history = new JSONObject(app.get("/GetHistory.action?projectId=" + project).body);
		}
		assertEquals(history.toString(), 2, history.getInt("count"));
		assertEquals(400, app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=NoEvents&hookUrl=" + WebApp.enc(url)).status);
	}

	@Test
	public void deletingAProjectRunsItsChainOfJobsUntilTheProjectIsGone() throws Exception {
		String project = project("GONE");
		String issue = issue(project, "Doomed");
		Response delete = app.post("/DeleteAjax.action", "project.id=" + project);
		assertEquals(delete.toString(), 204, delete.status);
		for (int i = 0; i < 600 && app.one("SELECT id FROM project WHERE id = ?", Integer.valueOf(project)) != null; i++) {
			Thread.sleep(100);
		}
		assertEquals(null, app.one("SELECT id FROM issue WHERE id = ?", Integer.valueOf(issue)));
		assertEquals(null, app.one("SELECT id FROM project WHERE id = ?", Integer.valueOf(project)));
		assertEquals("2", finished(job("DeleteProjectJob", "deleteKind", "project")));
	}

	/** other apps on the same database (other test runs) may take a queued job: it is queued again until this app runs it */
	static <T> T inThisApp(Callable<T> attempt) throws Exception {
		for (int i = 0; i < 5; i++) {
			T result = attempt.call();
			if (result != null) {
				return result;
			}
		}
		throw new AssertionError("another app ran the job each time");
	}

	@Test
	public void aDeletedIssueIsRemovedFromTheSearchIndex() throws Exception {
		String project = project("SOLR");
		int[] n = { 0 };
		String issue = inThisApp(() -> {
			String id = issue(project, "Indexed " + n[0]++);
			app.post("/DeleteIssue.action", "issue.id=" + id);
			assertEquals(null, app.one("SELECT id FROM issue WHERE id = ?", Integer.valueOf(id)));
			assertEquals("2", finished(job("DeleteSolrIssueIndexJob", "issueId", id)));
			// jobs that earlier apps on the database left queued are posted here too
			String posted;
			do {
				posted = solr.poll(1, TimeUnit.SECONDS);
			} while (posted != null && !posted.contains("\"" + id + "\""));
			return posted == null ? null : id + " " + posted;
		});
		String id = issue.split(" ")[0];
		assertEquals(id + " /solr/issue/update/json?commit=true {\"delete\": {\"id\": \"" + id + "\"}}", issue);
	}

	@Test
	public void aLoginQueuesTheCleanUpOfItsHistoryWhichTheWorkersTakeInTurn() throws Exception {
		String done = app.one("SELECT COUNT(*) FROM job_queue WHERE job_name = ? AND status = 2", LOGIN_HISTORY);
		app.request("POST", app.host(), "/Login.action", "userId=owner&password=" + WebApp.enc(app.password), new LinkedHashMap<>());
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key,
				app.owner);
		String job = job("DeleteLoginHistoryJob", "userId", owner);
		assertEquals("100 90", app.one("SELECT CONCAT(k.value, ' ', d.value) FROM job_parameter k JOIN job_parameter d ON d.job_queue_id = "
				+ "k.job_queue_id WHERE k.job_queue_id = ? AND k.name = 'keepCount' AND d.name = 'daysToExpire'", Long.valueOf(job)));
		// the oldest waiting jobs first, two at a time: earlier logins' jobs may stand before this one
		for (int i = 0; i < 300 && done.equals(app.one("SELECT COUNT(*) FROM job_queue WHERE job_name = ? AND status = 2", LOGIN_HISTORY)); i++) {
			Thread.sleep(100);
		}
		assertTrue(Integer.parseInt(app.one("SELECT COUNT(*) FROM job_queue WHERE job_name = ? AND status = 2", LOGIN_HISTORY)) > Integer
				.parseInt(done));
	}

	static final String LOGIN_HISTORY = "jp.co.cyrera.backlog.job.DeleteLoginHistoryJob";

	/** queues a job as code outside the app does (the operator's admin tools): a waiting row and its parameter */
	static String queue(String job, String parameter, String value) throws Exception {
		return queue(job, parameter, value, true);
	}

	/** the row waits (status 0) at once, or is held (status 1) until its other parameters are in */
	static String queue(String job, String parameter, String value, boolean waiting) throws Exception {
		String name = "jp.co.cyrera.backlog.job." + job;
		app.update("INSERT INTO job_queue (job_name, status, created, updated) VALUES (?, ?, NOW(), NOW())", name, waiting ? 0 : 1);
		String id = app.one("SELECT MAX(id) FROM job_queue WHERE job_name = ?", name);
		app.update("INSERT INTO job_parameter (job_queue_id, name, value, created, updated) VALUES (?, ?, ?, NOW(), NOW())", Long.valueOf(id),
				parameter, value);
		return id;
	}

	@Test
	public void inactivationOfASpaceRunsAndOneOfAMissingSpaceFailsWithItsCause() throws Exception {
		String other = "i" + app.key.substring(1);
		Map<String, String> site = new LinkedHashMap<>();
		String form = app.request("GET", WebApp.SITE + ".localhost", "/DisplayInputTrialSpace.action?plan=5", null, site).body;
		Matcher plan = Pattern.compile("name=\"spaceOrderItem.licence.licenceTypeId\" value=\"(\\d+)\"").matcher(form);
		assertTrue(form, plan.find());
		app.request("POST", WebApp.SITE + ".localhost", "/ConfirmTrialOrder.action", "spaceOrderItem.space.key=" + other
				+ "&spaceOrderItem.space.name=Other&spaceOrderItem.space.lang=en&spaceOrderItem.space.timezone=UTC"
				+ "&spaceOrderItem.licence.licenceTypeId=" + plan.group(1) + "&spaceOrderItem.ownerUser.userId=other"
				+ "&spaceOrderItem.ownerUser.name=Other&spaceOrderItem.ownerUser.mailAddress=other%40" + other + ".example", site);
		try {
			String space = app.one("SELECT id FROM space WHERE space_key = ?", other);
			assertEquals("1", app.one("SELECT active FROM licence WHERE space_id = ?", Integer.valueOf(space)));
			assertEquals("2", finished(queue("InactivateSpaceJob", "spaceId", space)));
			assertEquals("0", app.one("SELECT active FROM licence WHERE space_id = ?", Integer.valueOf(space)));
		} finally {
			app.deleteSpace(other);
		}
		String missing = queue("InactivateSpaceJob", "spaceId", "999999999");
		assertEquals("3", finished(missing));
		// the cause is written just after the failed status
		String cause = null;
		for (int i = 0; i < 50 && cause == null; i++) {
			Thread.sleep(100);
			cause = app.one("SELECT cause FROM job_fail_cause WHERE job_queue_id = ?", Long.valueOf(missing));
		}
		assertTrue(cause, cause.startsWith("java.lang.NullPointerException"));
	}

	@Test
	public void mailsQueuedByTheMailReceiverBecomeIssuesAndABadOneIsAnsweredWithTheErrorMail() throws Exception {
		String project = project("MAIL");
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key,
				app.owner);
		String address = "mail-" + app.key + "@localhost";
		Map<String, String> json = new LinkedHashMap<>();
		json.put("Content-Type", "application/json");
		String rule = "{\"projectId\":" + project + ",\"ruleName\":\"Support\",\"mailAddress\":\"" + address + "\",\"summary\":{\"values\":[\"1\"]},"
				+ "\"createdUser\":{\"type\":\"2\"},\"issueType\":" + app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?",
						Integer.valueOf(project)) + ",\"priority\":3,\"limitDate\":{\"values\":[\"1\"]},\"startDate\":{\"values\":[\"1\"]}}";
		Response saved = app.send("POST", app.host(), "/EditIssuePostMailRuleSaveAjax.action", "application/json", rule.getBytes("UTF-8"), json,
				app.cookies);
		assertEquals(saved.toString(), 200, saved.status);

		String good = queueMail(address, "Printer jams", "The printer on the second floor jams.");
		assertEquals("2", finished(good));
		assertEquals(owner, app.one("SELECT created_user_id FROM issue WHERE project_id = ? AND summary = 'Printer jams'", Integer.valueOf(project)));

		String error = inThisApp(() -> {
			assertEquals("2", finished(queueMail(address, null, "No subject.")));
			for (int i = 0; i < 30 && mailWith("did not become an issue") == null; i++) {
				Thread.sleep(100);
			}
			return mailWith("did not become an issue");
		});
		assertTrue(error, error.contains("owner@" + app.key + ".example"));
		assertEquals(null, app.one("SELECT id FROM issue WHERE project_id = ? AND description = 'No subject.'", Integer.valueOf(project)));
	}

	/** the subject and text of the latest mail whose subject holds a text */
	static String mailWith(String subject) throws Exception {
		javax.mail.internet.MimeMessage[] mails = app.mails();
		for (int i = mails.length - 1; i >= 0; i--) {
			if (mails[i].getSubject() != null && mails[i].getSubject().contains(subject)) {
				return mails[i].getSubject() + "\n" + com.icegreen.greenmail.util.GreenMailUtil.getBody(mails[i]);
			}
		}
		return null;
	}

	/** queues a mail source as the mail receiver outside the app does: the job, its envelope recipient and the source as a blob */
	static String queueMail(String to, String subject, String text) throws Exception {
		String source = "From: Owner <owner@" + app.key + ".example>\r\nTo: " + to + "\r\n" + (subject == null ? "" : "Subject: " + subject + "\r\n") + "Message-ID: <"
				+ System.nanoTime() + "@" + app.key + ".example>\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text
				+ "\r\n";
		String id = queue("IssuePostMailJob", "envelopeRecipientAddress", to, false);
		app.update("INSERT INTO job_blob_parameter (job_queue_id, name, data, created, updated) VALUES (?, 'mailSource', ?, NOW(), NOW())",
				Long.valueOf(id), source.getBytes("UTF-8"));
		app.update("UPDATE job_queue SET status = 0 WHERE id = ?", Long.valueOf(id));
		return id;
	}
}
