/*
 * Exercises the webhook actions of a shared WebApp over HTTP and checks real deliveries at a small
 * HTTP server on a free loopback port. The receiver is started once for the class and stopped
 * after it. Each request it gets is stored as "path body" in a list that the server's threads
 * write and delivered polls. hook builds a URL under /hook/<name> so that each hook's deliveries
 * can be told apart. addProject and find come from ProjectJobsTest, and addUser from
 * ProjectMembersJobsTest.
 */
package jp.co.cyrera.backlog.webwork.project;

import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Webhooks: settings, a test delivery and a delivery of an activity by the job queue to a local receiver, history. */
public class ProjectWebhookJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static HttpServer receiver;

	/**
	 * A copy-on-write list, because the server's handler thread adds entries while the test thread
	 * iterates over them; each loop in delivered reads a snapshot and cannot fail with a
	 * concurrent modification.
	 */
	static final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port, which hook later reads back from getAddress; a
		// backlog of 0 leaves the queue length to the system.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 200 with length -1 sends no body, and this 200 is the statusCode that the
			// history detail is expected to show later.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
	}

	@AfterClass
	public static void stopReceiver() {
		receiver.stop(0);
	}

	static String hook(String name) {
		return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook/" + name;
	}

	/** waits up to a minute for the job queue's workers to deliver to the given hook */
	static String delivered(String name) throws Exception {
		// Polls 600 times at 100 ms, which gives the one-minute bound, because delivery happens on
		// the job queue's workers and not within the request.
		for (int i = 0; i < 600; i++) {
			for (String r : received) {
				// The trailing space makes the name match exactly: for the name "a" the prefix
				// "/hook/a " does not match an entry "/hook/all {...}".
				if (r.startsWith("/hook/" + name + " ")) {
					return r;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing delivered to " + name + ": " + received);
	}

	@Test
	public void webhooksAreConfiguredTestedDeliveredAndRecorded() throws Exception {
		String project = addProject(app, "HOOK", "Hooks");
		assertTrue(app.get("/EditWebhook.action?projectKey=HOOK").body.contains("id=\"initialJson\">["));
		Response all = app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=All&description=d&allEvent=true&hookUrl=" + WebApp.enc(hook("all")));
		String allId = find(all.body, "\"id\":(\\d+)");
		Response some = app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=Some&allEvent=false&events=1&hookUrl=" + WebApp.enc(hook("some")));
		String someId = find(some.body, "\"id\":(\\d+)");
		Response updated = app.post("/EditWebhookUpdate.action", "id=" + someId + "&name=Renamed&allEvent=false&events=2&hookUrl=" + WebApp.enc(hook("some")));
		assertTrue(updated.body, updated.body.contains("Renamed"));
		// The delete response still lists the removed hook's name, so only the later page check
		// shows what is left.
		assertTrue(app.post("/EditWebhookDelete.action", "id=" + someId).body.contains("Renamed"));
		assertTrue(app.get("/EditWebhook.action?projectKey=HOOK").body.contains("\"All\""));

		// The test action answers 204 without a body, and its effect is seen at the receiver,
		// where the payload carries the requested activity type 1.
		assertEquals(204, app.post("/EditWebhookTest.action", "projectId=" + project + "&testActivityTypeId=1&hookUrl=" + WebApp.enc(hook("test"))).status);
		assertTrue(delivered("test").contains("\"type\":1"));
		// an activity of the project: a member added
		String ann = ProjectMembersJobsTest.addUser(app, "hookann");
		app.post("/AddProjectUser.action", "projectId=" + project + "&modifiedUserIds=" + ann);
		assertTrue(delivered("all").contains("hookann"));
		// Escaped slashes in the JSON are unescaped so that the plain "/hook/..." substrings can
		// be found.
		String history = app.get("/GetHistory.action?projectId=" + project + "&limit=10").body.replace("\\/", "/");
		// Exactly two executions are expected: the test delivery and the member-added delivery to
		// All. The deleted hook must have sent nothing.
		assertTrue(history, history.startsWith("{\"count\":2,") && history.contains("/hook/test") && history.contains("/hook/all"));
		assertTrue(app.get("/GetHistory.action?projectId=" + project + "&historyId=" + find(history, "\"id\":(\\d+)")).body.contains("\"statusCode\":200"));
		// The execution row for event 15 must point at the All hook, the only hook left in the
		// project.
		assertEquals(allId, app.one("SELECT webhook_id FROM webhook_execution_history WHERE project_id = ? AND event = 15", project));
	}

	@Test
	public void aWebhookWithoutItsEventChoiceNameOrUrlIsABadRequest() throws Exception {
		String project = addProject(app, "BAD", "Bad");
		// Neither allEvent nor events is given, so the request is refused.
		assertEquals(400, app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=X&hookUrl=" + WebApp.enc(hook("x"))).status);
		assertEquals(400, app.post("/EditWebhookAdd.action", "projectId=" + project + "&name=&hookUrl=&allEvent=true").status);
		// Neither refused request may leave a webhook row behind.
		assertEquals("0", app.one("SELECT COUNT(*) FROM webhook WHERE project_id = ?", project));
	}
}
