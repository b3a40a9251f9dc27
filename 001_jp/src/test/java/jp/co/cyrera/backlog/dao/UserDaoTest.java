/*
 * Checks UserDao's search, count and membership queries against four users in one space. setUp
 * creates the tables and wires the memberships: alice is a direct member of the project, bob
 * belongs through a party linked to the project, dave is a direct but disabled member, and carol
 * is no member. tearDown deletes the link rows first, then the party and the users, and finally
 * drops the created tables. Both tests only read, so they share the rows in any order.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.dto.FindUserCondition;
import jp.co.cyrera.backlog.entity.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** UserDao's list methods (SQL files) on the MariaDB on localhost, over rows inserted here. */
public class UserDaoTest {

	static final int SPACE = 987001, PROJECT = 987001, PARTY = 987001;

	private static DataSource ds;

	private static List<String> created;

	private static UserDao dao;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.mysql();
		created = DaoTestSupport.createTables(ds, "mysql", "users", "mail", "user_setting", "project_user", "party",
				"party_user", "project_party");
		dao = DaoTestSupport.dao(DaoTestSupport.factory(ds), UserDao.class, null);
		// alice is a direct member, bob one through a party, carol no member, dave disabled
		user(987001, "alice", "Alice", 1, 0);
		user(987002, "bob", "Bob", 2, 0);
		user(987003, "carol", "Carol", 2, 0);
		user(987004, "dave", "Dave", 2, 1);
		DaoTestSupport.update(ds, "INSERT INTO project_user (project_id, user_id, project_leader) VALUES (?, ?, FALSE)", PROJECT, 987001);
		DaoTestSupport.update(ds, "INSERT INTO project_user (project_id, user_id, project_leader) VALUES (?, ?, FALSE)", PROJECT, 987004);
		DaoTestSupport.update(ds, "INSERT INTO party (id, space_id, name) VALUES (?, ?, 'p')", PARTY, SPACE);
		DaoTestSupport.update(ds, "INSERT INTO project_party (project_id, party_id, project_leader) VALUES (?, ?, FALSE)", PROJECT, PARTY);
		DaoTestSupport.update(ds, "INSERT INTO party_user (party_id, user_id) VALUES (?, ?)", PARTY, 987002);
	}

	/**
	 * Every user lands in the same space, so space-wide queries see all four users before their
	 * own filters apply.
	 */
	private static void user(int id, String userId, String name, int roleType, int disabled) throws Exception {
		DaoTestSupport.update(ds, "INSERT INTO users (id, space_id, user_id, name, mail_address, role_type, disabled) VALUES (?, ?, ?, ?, ?, ?, ?)",
				id, SPACE, userId, name, userId + "@mail.example", roleType, disabled);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DaoTestSupport.update(ds, "DELETE FROM project_user WHERE project_id = ?", PROJECT);
		DaoTestSupport.update(ds, "DELETE FROM project_party WHERE project_id = ?", PROJECT);
		DaoTestSupport.update(ds, "DELETE FROM party_user WHERE party_id = ?", PARTY);
		DaoTestSupport.update(ds, "DELETE FROM party WHERE id = ?", PARTY);
		DaoTestSupport.update(ds, "DELETE FROM users WHERE space_id = ?", SPACE);
		DaoTestSupport.dropTables(ds, created);
	}

	private static List<String> userIds(List<User> users) {
		List<String> ids = new ArrayList<String>();
		for (User u : users) {
			ids.add(u.getUserId());
		}
		return ids;
	}

	@Test
	public void findByConditionFiltersSortsAndPages() {
		FindUserCondition c = new FindUserCondition();
		c.setSpaceId(SPACE);
		c.setSort("name");
		c.setOrder(false);
		// Sorted by name with order false, the result runs carol, bob, alice. Dave is disabled and
		// does not appear.
		assertEquals(Arrays.asList("carol", "bob", "alice"), userIds(dao.findByCondition(c)));
		// Role type 2 and the keyword o each leave alice out, so carol and bob remain.
		c.setRoleTypeId(2);
		c.setKeyword("o");
		assertEquals(Arrays.asList("carol", "bob"), userIds(dao.findByCondition(c)));
		assertEquals(2, dao.countUsersByCondition(c));
		// Limit 1 with offset 1 gives only the second of the two matches. getCount() still reports
		// 2, which is the total and not the page size.
		c.setLimit(1);
		c.setOffset(1);
		assertEquals(Arrays.asList("bob"), userIds(dao.findByCondition(c)));
		assertEquals(2, c.getCount());
	}

	@Test
	public void projectMembersIncludePartyMembersAndLeaveOutDisabledUsers() {
		// Direct and party membership both count. Dave is a direct member but is left out because
		// he is disabled.
		assertEquals(Arrays.asList("alice", "bob"), userIds(dao.findByProjectIds(SPACE, Arrays.asList(PROJECT))));
		Integer[] projects = { PROJECT };
		// With alice's id as the second argument, getRelatedUsers yields bob alone and
		// getRelatedUsersForSearch yields alice alone.
		assertEquals(Arrays.asList("bob"), userIds(dao.getRelatedUsers(SPACE, 987001, projects, 0)));
		assertEquals(Arrays.asList("alice"), userIds(dao.getRelatedUsersForSearch(SPACE, 987001, projects, 1)));
		assertEquals(Arrays.asList("bob"), userIds(dao.findByPartyId(SPACE, PARTY)));
		// The count is three, not four, because the disabled dave is not counted.
		assertEquals(3, dao.countBySpaceId(SPACE));
	}
}
