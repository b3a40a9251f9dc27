/*
 * Starts a small HTTP receiver on a free local port, points the app's push.url at it through an
 * env.properties handed to the app, and checks the JSON bodies the app posts there. The handler
 * queues each body as text; tests take them with a timeout, so they wait for pushes that arrive
 * later and get null when nothing came. The static initialiser runs before the class rule field is
 * built, which matters because that field reads the receiver's port.
 */
package jp.co.cyrera.backlog.webwork.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.cyrera.backlog.webwork.WebApp;

/**
 * The pushes of user actions to the messaging server of the settings (push.url), here a receiver on this
 * machine that the settings folder of the run names.
 */
public class PushNotificationTest {

	/**
	 * Bodies in arrival order, shared between the receiver's thread and the test thread, hence a
	 * blocking queue.
	 */
	static final BlockingQueue<String> pushed = new LinkedBlockingQueue<>();

	static final HttpServer receiver;

	static {
		try {
			// Port 0 lets the system pick a free port, which the class rule reads back.
			receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			receiver.createContext("/push", x -> {
				pushed.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
				// Length -1 sends no body; close ends the exchange.
				x.sendResponseHeaders(200, -1);
				x.close();
			});
			receiver.start();
		} catch (Exception e) {
			// A checked exception cannot leave a static initialiser, so it is wrapped.
			throw new IllegalStateException(e);
		}
	}

	@ClassRule
	public static WebApp app = new WebApp(false, 5)
			.with(java.util.Collections.singletonMap("env.properties", "push.url=http://127.0.0.1:" + receiver.getAddress().getPort() + "/push\n"));

	@AfterClass
	public static void stop() {
		receiver.stop(0);
	}

	@Test
	public void anIssueForNotifiedUsersAndMarkingNotificationsReadArePushed() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=PUSH&project.name=Push");
		String project = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'PUSH'",
				app.key);
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key,
				app.owner);
		// The add form needs an upload session token, fetched first as JSON.
		String token = new JSONObject(app.get("/EditAttachmentAsyncNewToken.action").body).getString("uploadSessionToken");
		// Naming the owner in notifiedUserIds makes the app push for them; the issue type is the
		// project's lowest id.
		app.post("/AddIssueAdd.action", "issue.projectId=" + project + "&issue.summary=Pushed&issue.issueTypeId="
				+ app.one("SELECT MIN(id) FROM issue_type WHERE project_id = ?", Integer.valueOf(project)) + "&issue.priority=3&notifiedUserIds="
				+ owner + "&uploadSessionToken=" + token);
		// Waits up to 10 seconds; null means no push arrived.
		String push = pushed.poll(10, TimeUnit.SECONDS);
		assertTrue(push, push != null);
		JSONObject user = new JSONObject(push).getJSONArray("users").getJSONObject(0);
		assertEquals(Integer.parseInt(owner), user.getInt("userid"));
		assertEquals(app.key, user.getString("space"));
		// The domain is localhost followed by the app's port.
		assertEquals("localhost:" + app.port, user.getString("domain"));

		// Marking notifications read sends a second push for the same user.
		app.post("/MarkAsRead.action", "");
		assertEquals(Integer.parseInt(owner), new JSONObject(pushed.poll(10, TimeUnit.SECONDS)).getJSONArray("users").getJSONObject(0).getInt("userid"));
	}
}
