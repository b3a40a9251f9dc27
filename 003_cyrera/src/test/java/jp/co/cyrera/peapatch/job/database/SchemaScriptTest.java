/*
 * Runs three integration tests against live local MySQL and PostgreSQL servers, logging in as
 * backlog/backlog. Each test opens an admin connection, creates the scratch database, connects to
 * it, runs a job on a bundled script through run, checks rows with count, and drops the database
 * in a finally block. Every test uses the same database name, so a database left over from an
 * earlier run makes the next CREATE DATABASE fail until it is dropped.
 */
package jp.co.cyrera.peapatch.job.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.co.cyrera.peapatch.PeapatchContext;

import org.junit.Test;

/**
 * The bundled schema scripts (backlog-schema_mysql.sql, backlog-schema_postgresql.sql), run statement by statement as
 * CreateTableJob and CreateTableWithoutMasterDataJob run them, into a scratch database that is dropped afterwards.
 */
public class SchemaScriptTest {

	private static final String DB = "backlog_schema_test";
	/**
	 * Ends in a slash so that appending DB names the scratch database; on its own it connects to
	 * the server with no database selected, which is all CREATE DATABASE needs.
	 */
	private static final String MYSQL = "jdbc:mysql://localhost:3306/";
	private static final String PG = "jdbc:postgresql://localhost:5432/";

	@Test
	public void mysqlScriptCreatesTablesAndMasterData() throws Exception {
		try (Connection admin = DriverManager.getConnection(MYSQL, "backlog", "backlog")) {
			admin.createStatement().executeUpdate("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
			try (Connection con = DriverManager.getConnection(MYSQL + DB, "backlog", "backlog")) {
				run(new CreateTableJob("ok", "alert", null), "backlog-schema_mysql.sql", con);
				assertMasterData(con);
				// The users table is empty in a fresh database, so its first generated id is 1.
				assertIdentity(con, 1);
			} finally {
				// Runs after the inner connection has been closed, and also when an assertion
				// failed, so the next test can create the database again.
				admin.createStatement().executeUpdate("DROP DATABASE " + DB);
			}
		}
	}

	@Test
	public void postgresqlScriptCreatesTablesAndMasterData() throws Exception {
		// PostgreSQL cannot drop the database a session is connected to, so the admin session
		// works from the postgres database instead.
		try (Connection admin = DriverManager.getConnection(PG + "postgres", "backlog", "backlog")) {
			admin.createStatement().executeUpdate("CREATE DATABASE " + DB + " ENCODING 'UTF8'");
			try (Connection con = DriverManager.getConnection(PG + DB, "backlog", "backlog")) {
				run(new CreateTableJob("ok", "alert", null), "backlog-schema_postgresql.sql", con);
				assertMasterData(con);
				assertIdentity(con, 1);
				// the master rows are inserted with their ids, so the sequence must go on after them
				Statement st = con.createStatement();
				st.executeUpdate("INSERT INTO status (label, display_order) VALUES ('x', 5)", Statement.RETURN_GENERATED_KEYS);
				ResultSet keys = st.getGeneratedKeys();
				assertTrue(keys.next());
				// The master rows hold ids 1 to 4, so the next generated id is 5; a sequence still
				// at its start would give 1 here.
				assertEquals(5, keys.getInt("id"));
			} finally {
				// FORCE ends any session still connected to the database, which would otherwise
				// make the drop fail.
				admin.createStatement().executeUpdate("DROP DATABASE " + DB + " WITH (FORCE)");
			}
		}
	}

	@Test
	public void schemaOnlyJobStopsBeforeMasterData() throws Exception {
		try (Connection admin = DriverManager.getConnection(MYSQL, "backlog", "backlog")) {
			admin.createStatement().executeUpdate("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
			try (Connection con = DriverManager.getConnection(MYSQL + DB, "backlog", "backlog")) {
				// The schema-only job is passed where run takes a CreateTableJob, so it must
				// extend that class; the counts below also fail if a table was not created.
				run(new CreateTableWithoutMasterDataJob("ok", "alert", null), "backlog-schema_mysql.sql", con);
				assertEquals(0, count(con, "SELECT count(*) FROM status"));
				assertEquals(0, count(con, "SELECT count(*) FROM licence_type"));
				assertEquals(0, count(con, "SELECT count(*) FROM max_issue_identity"));
			} finally {
				admin.createStatement().executeUpdate("DROP DATABASE " + DB);
			}
		}
	}

	private static void run(CreateTableJob job, String script, Connection con) throws Exception {
		PeapatchContext context = new PeapatchContext();
		Logger logger = Logger.getLogger(SchemaScriptTest.class.getName());
		logger.setLevel(Level.WARNING);
		context.put("logger", logger);
		try (InputStream in = SchemaScriptTest.class.getClassLoader().getResourceAsStream("jp/co/cyrera/peapatch/script/" + script);
				Statement st = con.createStatement()) {
			job.executeUpdate(s -> { }, context, in, st);
		}
	}

	private static void assertMasterData(Connection con) throws Exception {
		assertEquals(4, count(con, "SELECT count(*) FROM status WHERE id BETWEEN 1 AND 4"));
		// ServiceTypeDao.getDefaultServiceType reads id 1; its default licence type is the free plan (10)
		assertEquals(10, count(con, "SELECT default_licence_type_id FROM service_type WHERE id = 1"));
		assertEquals(1, count(con, "SELECT count(*) FROM licence_type WHERE id = 100"));
		assertEquals(4, count(con, "SELECT count(*) FROM default_issue_type WHERE lang = 'ja'"));
	}

	/**
	 * Identity columns number the rows themselves, as S2Dao's insert of an Identity entity expects.
	 */
	private static void assertIdentity(Connection con, int expected) throws Exception {
		Statement st = con.createStatement();
		st.executeUpdate("INSERT INTO users (space_id, user_id, name, disabled) VALUES (1, 'u1', 'User 1', 0)",
				Statement.RETURN_GENERATED_KEYS);
		ResultSet keys = st.getGeneratedKeys();
		assertTrue(keys.next());
		assertEquals(expected, keys.getInt(1));
		// No ids are given, so project, issue and comment each get id 1 from their identity
		// columns in the fresh database; the issue's status_id 1 refers to a master row.
		st.executeUpdate("INSERT INTO project (space_id, project_key, name, disabled) VALUES (1, 'BLG', 'Backlog', 0)");
		st.executeUpdate("INSERT INTO issue (project_id, key_id, summary, status_id) VALUES (1, 1, 's', 1)");
		st.executeUpdate("INSERT INTO comment (project_id, issue_id, content) VALUES (1, 1, 'c')");
		// The four-table join gives 1 only when each of those ids lined up as expected.
		assertEquals(1, count(con, "SELECT count(*) FROM comment c JOIN issue i ON c.issue_id = i.id"
				+ " JOIN project p ON i.project_id = p.id JOIN status s ON i.status_id = s.id"));
	}

	private static int count(Connection con, String sql) throws Exception {
		try (ResultSet rs = con.createStatement().executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}
}
