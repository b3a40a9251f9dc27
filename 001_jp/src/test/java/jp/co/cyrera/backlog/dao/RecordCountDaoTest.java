/*
 * Checks the counting queries of RecordCountDao against real tables. setUp creates the project,
 * users, issue and comment tables and inserts one project, two users, two issues and three
 * comments, all on the first issue. tearDown deletes those rows and then drops the created tables.
 * The DAO and the rows are set up once per class, so both tests read the same fixed data and must
 * not change it.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RecordCountDao's counts (SQL files) on the MariaDB on localhost, over rows inserted here. */
public class RecordCountDaoTest {

	/**
	 * SPACE and PROJECT share a value but fill different columns; each assertion passes it to the
	 * method that filters on that column.
	 */
	static final int SPACE = 987101, PROJECT = 987101, ISSUE = 987111, ME = 987101, OTHER = 987102;

	private static DataSource ds;

	private static List<String> created;

	private static RecordCountDao dao;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.mysql();
		// tearDown hands the returned names to dropTables after it has deleted the rows.
		created = DaoTestSupport.createTables(ds, "mysql", "project", "users", "issue", "comment");
		dao = DaoTestSupport.dao(DaoTestSupport.factory(ds), RecordCountDao.class, null);
		DaoTestSupport.update(ds, "INSERT INTO project (id, space_id, project_key, name, disabled) VALUES (?, ?, 'RCD', 'rcd', 0)", PROJECT, SPACE);
		// OTHER is inserted with disabled = 1, which is why getUserCount expects 1 of the two
		// users.
		DaoTestSupport.update(ds, "INSERT INTO users (id, space_id, user_id, disabled) VALUES (?, ?, 'me', 0), (?, ?, 'other', 1)",
				ME, SPACE, OTHER, SPACE);
		DaoTestSupport.update(ds, "INSERT INTO issue (id, project_id, key_id, summary) VALUES (?, ?, 1, 'a'), (?, ?, 2, 'b')",
				ISSUE, PROJECT, ISSUE + 1, PROJECT);
		// ME's comment falls between OTHER's two, so a cutoff at its time puts one of OTHER's
		// comments before it and one after it.
		comment(ME, "2020-01-01 10:00:00");
		comment(OTHER, "2020-01-01 09:00:00");
		comment(OTHER, "2020-01-01 11:00:00");
	}

	private static void comment(int user, String created) throws Exception {
		DaoTestSupport.update(ds, "INSERT INTO comment (project_id, issue_id, content, created_user_id, created) VALUES (?, ?, 'c', ?, ?)",
				PROJECT, ISSUE, user, Timestamp.valueOf(created));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Comments go first, then issues, then the project, which is the order in which the rows
		// reference each other.
		for (String table : new String[] { "comment", "issue" }) {
			DaoTestSupport.update(ds, "DELETE FROM " + table + " WHERE project_id = ?", PROJECT);
		}
		DaoTestSupport.update(ds, "DELETE FROM users WHERE space_id = ?", SPACE);
		DaoTestSupport.update(ds, "DELETE FROM project WHERE id = ?", PROJECT);
		DaoTestSupport.dropTables(ds, created);
	}

	@Test
	public void countsTheRowsOfTheProjectOrSpace() {
		assertEquals(1, dao.getProjectCount(SPACE));
		assertEquals(1, dao.getUserCount(SPACE));
		assertEquals(2, dao.getIssueCount(PROJECT));
		assertEquals(2, dao.getIssueCountBySpaceId(SPACE));
		// All three comments are on ISSUE. The second issue has none and PROJECT + 1 has no rows,
		// so both empty cases count 0.
		assertEquals(3, dao.getCommentCount(ISSUE));
		assertEquals(0, dao.getCommentCount(ISSUE + 1));
		assertEquals(0, dao.getIssueCount(PROJECT + 1));
	}

	@Test
	public void unreadCommentsAreOthersCommentsSinceTheGivenTime() {
		// With no cutoff, only OTHER's two comments count because ME's own comment is left out.
		// With the cutoff at ME's comment time, only OTHER's later comment remains.
		assertEquals(2, dao.getUnreadCommentCount(ME, ISSUE, null));
		assertEquals(1, dao.getUnreadCommentCount(ME, ISSUE, Timestamp.valueOf("2020-01-01 10:00:00")));
		assertEquals(0, dao.getUnreadCommentCount(ME, ISSUE + 1, null));
	}
}
