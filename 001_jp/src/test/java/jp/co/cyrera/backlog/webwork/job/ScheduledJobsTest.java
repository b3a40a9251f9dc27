package jp.co.cyrera.backlog.webwork.job;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;

/**
 * Scheduled tasks switched on in the settings: the user's settings folder (~/backlog) of this run holds a
 * quartz.properties that turns on the daily job-queue clean-up with a trigger every three seconds.
 */
public class ScheduledJobsTest {

	static {
		try {
			File home = Files.createTempDirectory("backlog-home").toFile();
			File conf = new File(home, "backlog");
			conf.mkdirs();
			Files.write(new File(conf, "quartz.properties").toPath(), String.join("\n",
					"org.quartz.scheduler.instanceName=BacklogScheduler", "org.quartz.threadPool.class=org.quartz.simpl.SimpleThreadPool",
					"org.quartz.threadPool.threadCount=2", "org.quartz.jobStore.class=org.quartz.simpl.RAMJobStore",
					"org.quartz.scheduler.skipUpdateCheck=true", "jobQueueService.queueDeleteJobQueueJob.enable=true",
					"jobQueueService.queueDeleteJobQueueJob.cronExpression=*/3 * * * * ?").getBytes(StandardCharsets.UTF_8));
			System.setProperty("user.home", home.getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** waits up to two minutes for the query to give the expected value */
	static void await(String expected, String sql, Object... params) throws Exception {
		String value = null;
		for (int i = 0; i < 1200 && !expected.equals(value); i++) {
			value = app.one(sql, params);
			Thread.sleep(100);
		}
		assertEquals(sql, expected, value);
	}

	@Test
	public void theJobQueueCleanUpIsQueuedByItsTriggerAndRun() throws Exception {
		java.sql.Timestamp since = new java.sql.Timestamp(System.currentTimeMillis() - 1000);
		await("1", "SELECT LEAST(COUNT(*), 1) FROM job_queue WHERE job_name = 'jp.co.cyrera.backlog.job.DeleteJobQueueJob' AND created >= ?", since);
		await("1", "SELECT LEAST(COUNT(*), 1) FROM job_queue q JOIN job_parameter p ON p.job_queue_id = q.id"
				+ " WHERE q.job_name = 'jp.co.cyrera.backlog.job.DeleteJobQueueJob' AND q.status = 2 AND q.created >= ? AND p.name = 'daysToExpire' AND p.value = '7'", since);
	}
}
