/*
 * Checks the container built from a test configuration: injection by type, an asynchronous aspect,
 * and the transaction manager working with the connection pool, against a local MySQL-protocol
 * database. setUp creates the job_blob_parameter table, or inserts a job_queue row when the table
 * already exists, and then creates and initialises the container. tearDown destroys the container
 * and undoes whichever of the two setUp did. In the aspect test the DAO calls reach
 * RecordingInterceptor instead of the database, while the transaction tests write real rows and
 * read them back over a separate JDBC connection.
 */
package jp.co.cyrera.backlog.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import jp.co.cyrera.backlog.dao.JobFailCauseDao;
import jp.co.cyrera.backlog.entity.JobFailCause;
import jp.co.cyrera.backlog.hikari.HikariConnectionPoolImpl;
import jp.co.cyrera.backlog.service.job.JobBlobParameterService;
import jp.co.cyrera.backlog.service.job.JobFailCauseService;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;

/**
 * The Seasar2 replacement wiring the project's classes from container-test.dicon, on the MariaDB of
 * .ci/servers.
 */
public class ContainerTest {

	private static final String URL = "jdbc:mysql://localhost:3306/backlog";

	/**
	 * A negative job id that the inserted rows use and that tearDown deletes by.
	 */
	private static final long JOB_ID = -3_000_003L;

	private static S2Container container;

	/**
	 * Remembers which preparation setUp did, so tearDown drops the table it created or deletes
	 * only the job row it inserted.
	 */
	private static boolean createdTable;

	@BeforeClass
	public static void setUp() throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "backlog", "backlog");
				ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "job_blob_parameter", null)) {
			if (!rs.next()) {
				try (Statement st = c.createStatement()) {
					st.execute("CREATE TABLE job_blob_parameter (JOB_QUEUE_ID BIGINT NOT NULL,"
							+ " NAME VARCHAR(255) NOT NULL, DATA LONGBLOB, CREATED DATE)");
				}
				createdTable = true;
			} else {
				// the job that the parameters belong to
				c.createStatement().executeUpdate("INSERT INTO job_queue (id, job_name) VALUES (" + JOB_ID + ", 'container-test')");
			}
		}
		container = S2ContainerFactory.create("container-test.dicon");
		container.init();
	}

	@AfterClass
	public static void tearDown() throws SQLException {
		container.destroy();
		try (Connection c = DriverManager.getConnection(URL, "backlog", "backlog");
				Statement st = c.createStatement()) {
			st.execute(createdTable ? "DROP TABLE job_blob_parameter"
					: "DELETE FROM job_queue WHERE id = " + JOB_ID);
		}
	}

	@Test
	public void injectsByTypeAndRunsTheAspect() throws Exception {
		RecordingInterceptor dao = (RecordingInterceptor) container.getComponent("dao.interceptor");
		JobFailCause cause = new JobFailCause();

		((JobFailCauseService) container.getComponent(JobFailCauseService.class)).insert(cause);

		// AsyncInterceptor ran insert on its pool; the service reached the DAO injected by type
		Object[] call = dao.calls.poll(10, TimeUnit.SECONDS);
		// call holds what RecordingInterceptor recorded: the method name, the first argument, the
		// calling thread and the target. The poll above waits up to ten seconds because the insert
		// runs on another thread.
		assertEquals("insert", call[0]);
		assertSame(cause, call[1]);
		// A different thread shows that the call did not run on the test thread.
		assertNotSame(Thread.currentThread(), call[2]);
		// The call's target is the JobFailCauseDao that the container hands out.
		assertSame(container.getComponent(JobFailCauseDao.class), call[3]);
	}

	@Test
	public void requiredTransactionCommits() throws SQLException {
		// the transaction turns auto-commit off: only its commit keeps the row
		JobBlobParameterService service = (JobBlobParameterService) container.getComponent(JobBlobParameterService.class);

		// One row is reported inserted, for the single map entry.
		assertEquals(1, service.insertFromMap(JOB_ID, blob("committed")));

		// count uses its own DriverManager connection, so it sees the row only if the transaction
		// committed.
		assertEquals(1, count("committed"));
		// No connection is left tied to a transaction once the service call has returned.
		assertEquals(0, pool().getTxActivePoolSize());
	}

	@Test
	public void transactionRollsBackItsOneConnection() throws Exception {
		TransactionManager tm = (TransactionManager) container.getComponent(TransactionManager.class);
		DataSource ds = (DataSource) container.getComponent(DataSource.class);
		JobBlobParameterService service = (JobBlobParameterService) container.getComponent(JobBlobParameterService.class);

		tm.begin();
		try {
			service.insertFromMap(JOB_ID, blob("rolledBack"));
			// Inside the transaction the DataSource hands out the same connection each time, and
			// the pool counts exactly one connection as transaction-active.
			assertSame(ds.getConnection(), ds.getConnection());
			assertEquals(1, pool().getTxActivePoolSize());
		} finally {
			// Rolled back in finally, so a failed assertion still ends the transaction and frees
			// the connection.
			tm.rollback();
		}

		// The row written inside the transaction is gone after the rollback.
		assertEquals(0, count("rolledBack"));
		assertEquals(0, pool().getTxActivePoolSize());
	}

	/** The DAO interceptor of container-test-dao.dicon: answers 1 and hands the calls to the test. */
	public static class RecordingInterceptor implements MethodInterceptor {

		/**
		 * Filled on whichever thread runs the intercepted call and drained by the test thread; the
		 * blocking queue lets the test wait for an entry with a timeout.
		 */
		final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

		/**
		 * Records the call without calling proceed, so nothing reaches the database, and returns 1
		 * as the call's result.
		 */
		public Object invoke(MethodInvocation invocation) {
			calls.add(new Object[] { invocation.getMethod().getName(), invocation.getArguments()[0],
					Thread.currentThread(), invocation.getThis() });
			return 1;
		}
	}

	private static HikariConnectionPoolImpl pool() {
		// Looked up by name and cast to the Hikari implementation so the test can read its count
		// of transaction-bound connections.
		return (HikariConnectionPoolImpl) container.getComponent("j2ee.connectionPool");
	}

	private static Map<String, InputStream> blob(String name) {
		// One entry mapping the name to a two-byte stream, which becomes one parameter row.
		return Collections.<String, InputStream>singletonMap(name, new ByteArrayInputStream(new byte[] { 1, 2 }));
	}

	private static int count(String name) throws SQLException {
		// Reads over a fresh connection outside the container and counts the rows of JOB_ID with
		// that name.
		try (Connection c = DriverManager.getConnection(URL, "backlog", "backlog");
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM job_blob_parameter WHERE JOB_QUEUE_ID = "
						+ JOB_ID + " AND NAME = '" + name + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
