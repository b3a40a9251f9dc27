/*
 * Starts the app with two Quartz-scheduled mail tasks switched on through the run's settings and
 * checks that each one produces its mail. The star test picks an offered time zone where the
 * current hour is a sending hour, sets the space to it, gives the owner a star, and then polls the
 * app's captured mails for the star mail. The summary test creates an overdue issue through the
 * XML-RPC user API and polls the mails for that project's summary. Both polls give up after 200
 * rounds of 100 ms, about twenty seconds.
 */
package jp.co.cyrera.backlog.webwork.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;
import jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest;

/**
 * Scheduled tasks switched on in the quartz.properties of the run's settings folder, each with a trigger
 * every two seconds: the star mail, sent when it is 9, 12 or 17 o'clock in the space's time zone; the daily summary
 * mail of each project's issues due today and overdue.
 */
public class ScheduledTasksTest {

	/**
	 * The cron expressions fire every 2 and every 5 seconds, so each task runs several times
	 * within the twenty-second polls below.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5).with(Collections.singletonMap("quartz.properties",
			"starMailService.sendStarsMail.enable=true\nstarMailService.sendStarsMail.cronExpression=*/2 * * * * ?\n"
					+ "summaryMailService.sendSummaryMail.enable=true\nsummaryMailService.sendSummaryMail.cronExpression=*/5 * * * * ?\n"));

	/** a time zone the app offers (timezones.properties) where it is now 9, 12 or 17 o'clock, or null */
	static String sendingTimeZone() throws Exception {
		Properties zones = new Properties();
		try (InputStream in = ScheduledTasksTest.class.getResourceAsStream("/timezones.properties")) {
			zones.load(in);
		}
		for (String key : zones.stringPropertyNames()) {
			String zone = zones.getProperty(key);
			TimeZone timeZone = TimeZone.getTimeZone(zone);
			// The hour is read from the current time in that zone: a zone at UTC+9 gives 9 while
			// UTC is between 00:00 and 00:59.
			int hour = Calendar.getInstance(timeZone).get(Calendar.HOUR_OF_DAY);
			// whole-hour offsets only: the service compares the hour of its run in the space's time zone
			if (key.startsWith("timezone.id.") && timeZone.getRawOffset() % 3600000 == 0 && (hour == 9 || hour == 12 || hour == 17)) {
				return zone;
			}
		}
		return null;
	}

	@Test
	public void starsAreMailedToTheirRecipientByTheTriggerAtASendingHourOfTheSpace() throws Exception {
		String zone = sendingTimeZone();
		// When no offered zone is at a sending hour, the test is skipped rather than failed.
		Assume.assumeTrue("none of the offered time zones is at a sending hour now", zone != null);
		// The zone must be set before the star is given, because the service compares the hour in
		// the space's time zone.
		app.post("/ChangeSpaceLocaleComplete.action", "space.lang=en&space.timezone=" + zone);
		assertEquals(zone, app.one("SELECT timezone FROM space WHERE space_key = ?", app.key));
		app.post("/EditProjectAdd.action", "project.key=STAR&project.name=Stars");
		String project = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'STAR'",
				app.key);
		String owner = app.one("SELECT u.id FROM users u JOIN space s ON s.id = u.space_id WHERE s.space_key = ? AND u.user_id = ?", app.key,
				app.owner);
		Response star = app.post("/AddStar.action", "projectId=" + project + "&awardId=" + owner + "&title=Good+work&comment=Thanks&url="
				+ WebApp.enc("http://" + app.host() + "/view/STAR-1"));
		assertEquals("Good work", new JSONObject(star.body).getString("title"));
		String mail = null;
		// Each round scans every captured mail; if several match, the last one's body is kept.
		for (int i = 0; i < 200 && mail == null; i++) {
			for (MimeMessage m : app.mails()) {
				if (m.getSubject().contains("You received 1 star")) {
					mail = GreenMailUtil.getBody(m);
				}
			}
			Thread.sleep(100);
		}
		assertTrue(mail, mail != null && mail.contains("Good work") && mail.contains("/view/STAR-1"));
		// No star_notify rows left for the project shows that the pending notification was
		// consumed once the mail went out.
		assertEquals("0", app.one("SELECT COUNT(*) FROM star_notify n JOIN star s ON s.id = n.star_id WHERE s.project_id = ?",
				Integer.valueOf(project)));
		// A star with no awardId and an ftp URL is answered with 403.
		assertEquals(403, app.post("/AddStar.action", "projectId=" + project + "&title=No+address&url=ftp%3A%2F%2Fx").status);
	}

	@Test
	public void theSummaryMailListsAProjectsOverdueIssues() throws Exception {
		app.post("/EditProjectAdd.action", "project.key=DUE&project.name=Due");
		XmlRpcClient rpc = XmlRpcUserApiTest.client(app, app.owner, app.password);
		Object project = XmlRpcUserApiTest.call(rpc, "backlog.getProject", "DUE").get("id");
		// The due date 2020-01-01 lies in the past, so the issue counts as overdue in the summary.
		XmlRpcUserApiTest.call(rpc, "backlog.createIssue", XmlRpcUserApiTest.m("projectId", project, "summary", "Late", "due_date", "20200101"));
		String mail = null;
		for (int i = 0; i < 200 && mail == null; i++) {
			for (MimeMessage m : app.mails()) {
				if (m.getSubject().contains("[DUE] Summary")) {
					mail = m.getSubject() + GreenMailUtil.getBody(m);
				}
			}
			Thread.sleep(100);
		}
		// The mail is held as the subject followed by the body; "/view/DUE-" matches a link to an
		// issue with any number.
		assertTrue(mail, mail != null && mail.contains("Late") && mail.contains("/view/DUE-"));
	}
}
