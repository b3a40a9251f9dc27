package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.entity.JobQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A _postgre_SQL variant and identity read-back, by the S2Dao stand-in on the PostgreSQL on localhost. */
public class JobQueueDaoPostgreTest {

	private static final String JOB = "s2dao-test";

	private static DataSource ds;

	private static List<String> created;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.postgres();
		created = DaoTestSupport.createTables(ds, "postgresql", "job_queue");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DaoTestSupport.update(ds, "DELETE FROM job_queue WHERE job_name = ?", JOB);
		DaoTestSupport.dropTables(ds, created);
	}

	@Test
	public void postgreSqlVariantDeletesUpToLimit() {
		JobQueueDao dao = DaoTestSupport.dao(DaoTestSupport.factory(ds), JobQueueDao.class, null);
		for (int i = 0; i < 3; i++) {
			JobQueue job = new JobQueue();
			job.setJobName(JOB);
			job.setStatus(99);
			dao.insert(job);
			assertNotNull(job.getId());
		}
		// The MySQL form (DELETE ... LIMIT) is not PostgreSQL: only the _postgre_SQL form runs here.
		assertEquals(2, dao.deleteExpiredsByStatus(99, new Date(System.currentTimeMillis() + 86400000L), 2));
		assertEquals(1, dao.findFirstUpadtedByNameAndStatusForUpdate(JOB, 99, 5).size());
	}
}
