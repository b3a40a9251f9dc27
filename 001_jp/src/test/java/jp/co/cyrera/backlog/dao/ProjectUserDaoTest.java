/*
 * Checks ProjectUserDao's membership and leader queries on MySQL. A user belongs to a project
 * either directly or through a party linked to it, and leads it either by the project_leader flag
 * or through a leader party. The party row lives for the whole class. The membership rows are
 * inserted before each test and deleted after it, so flag changes made by one test do not reach
 * the next.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ProjectUserDao's membership and leader checks (SQL files) on the MariaDB on localhost. */
public class ProjectUserDaoTest {

	/**
	 * PARTY and DIRECT share P1's value, and VIA_PARTY shares P2's. Each goes into a different
	 * column, so the tests never compare them with each other.
	 */
	static final int P1 = 987201, P2 = 987202, PARTY = 987201, DIRECT = 987201, VIA_PARTY = 987202, OUTSIDER = 987203;

	private static DataSource ds;

	private static List<String> created;

	private static ProjectUserDao dao;

	@BeforeClass
	public static void setUpClass() throws Exception {
		ds = DaoTestSupport.mysql();
		created = DaoTestSupport.createTables(ds, "mysql", "project_user", "party", "party_user", "project_party");
		dao = DaoTestSupport.dao(DaoTestSupport.factory(ds), ProjectUserDao.class, null);
		DaoTestSupport.update(ds, "INSERT INTO party (id, name) VALUES (?, 'p')", PARTY);
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		DaoTestSupport.update(ds, "DELETE FROM party WHERE id = ?", PARTY);
		DaoTestSupport.dropTables(ds, created);
	}

	/** DIRECT is a plain member of P1 and P2, VIA_PARTY a member of P1 through a leader party. */
	@Before
	public void setUp() throws Exception {
		DaoTestSupport.update(ds, "INSERT INTO project_user (project_id, user_id, project_leader) VALUES (?, ?, FALSE), (?, ?, FALSE)",
				P1, DIRECT, P2, DIRECT);
		DaoTestSupport.update(ds, "INSERT INTO project_party (project_id, party_id, project_leader) VALUES (?, ?, TRUE)", P1, PARTY);
		DaoTestSupport.update(ds, "INSERT INTO party_user (party_id, user_id) VALUES (?, ?)", PARTY, VIA_PARTY);
	}

	@After
	public void tearDown() throws Exception {
		// Deletes every row setUp inserted, including any flags a test changed.
		DaoTestSupport.update(ds, "DELETE FROM project_user WHERE project_id IN (?, ?)", P1, P2);
		DaoTestSupport.update(ds, "DELETE FROM project_party WHERE project_id = ?", P1);
		DaoTestSupport.update(ds, "DELETE FROM party_user WHERE party_id = ?", PARTY);
	}

	@Test
	public void membershipCountsPartiesToo() {
		assertTrue(dao.belongToProject(P1, DIRECT));
		assertTrue(dao.belongToProject(P1, VIA_PARTY));
		// VIA_PARTY's party is linked only to P1.
		assertFalse(dao.belongToProject(P2, VIA_PARTY));
		assertFalse(dao.belongToProject(P1, OUTSIDER));
		// DIRECT and VIA_PARTY both belong to P1.
		assertTrue(dao.belongToSameProject(DIRECT, VIA_PARTY));
		assertFalse(dao.belongToSameProject(VIA_PARTY, OUTSIDER));
	}

	@Test
	public void leadersComeFromTheFlagOrALeaderParty() {
		assertTrue(dao.isProjectLeader(P1, VIA_PARTY));
		// This check ignores the party's leader flag, and VIA_PARTY has no direct row.
		assertFalse(dao.isProjectLeaderIgnoreParty(P1, VIA_PARTY));
		assertFalse(dao.isProjectLeader(P1, DIRECT));
		assertFalse(dao.isProjectLeaderOfAnyProject(DIRECT));
		// Sets the flag on P2 only, so DIRECT still does not lead P1.
		dao.updateProjectLeader(true, Arrays.asList(P2), DIRECT);
		assertTrue(dao.isProjectLeaderIgnoreParty(P2, DIRECT));
		assertFalse(dao.isProjectLeader(P1, DIRECT));
		assertTrue(dao.isProjectLeaderOfAnyProject(DIRECT));
		// Clearing the flag on P2 leaves DIRECT leading no project.
		dao.updateProjectLeaders(false, P2, Arrays.asList(DIRECT));
		assertFalse(dao.isProjectLeaderOfAnyProject(DIRECT));
	}
}
