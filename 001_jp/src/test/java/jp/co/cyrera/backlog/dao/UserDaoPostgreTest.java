/*
 * Runs three DAOs on PostgreSQL. setUp creates the users, user_setting and project_user tables,
 * inserts two users in one space and makes ALICE a member of the project. tearDown removes those
 * rows, including the settings the first test inserts, before dropping the tables. The first test
 * writes settings through UserSettingDao and reads them back through UserDao, so both DAOs must
 * map the flag the same way. The second test reads a membership row together with its joined user.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.entity.ProjectUser;
import jp.co.cyrera.backlog.entity.UserSetting;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seasar.dao.impl.DaoMetaDataFactoryImpl;

/**
 * On the PostgreSQL on localhost: boolean properties stored in a SMALLINT flag that the given SQL compares with 1,
 * and a relation whose alias is a reserved word there ("user").
 */
public class UserDaoPostgreTest {

	static final int SPACE = 987301, ALICE = 987301, BOB = 987302, PROJECT = 987301;

	private static DataSource ds;

	private static List<String> created;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.postgres();
		created = DaoTestSupport.createTables(ds, "postgresql", "users", "user_setting", "project_user");
		for (int id : new int[] { ALICE, BOB }) {
			DaoTestSupport.update(ds, "INSERT INTO users (id, space_id, user_id, name, role_type, disabled) VALUES (?, ?, ?, ?, 2, 0)",
					id, SPACE, "u" + id, "U" + id);
		}
		DaoTestSupport.update(ds, "INSERT INTO project_user (project_id, user_id, project_leader) VALUES (?, ?, TRUE)", PROJECT, ALICE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DaoTestSupport.update(ds, "DELETE FROM project_user WHERE project_id = ?", PROJECT);
		// The settings rows come from a test, not from setUp, so they are deleted here by user id.
		DaoTestSupport.update(ds, "DELETE FROM user_setting WHERE user_id IN (?, ?)", ALICE, BOB);
		DaoTestSupport.update(ds, "DELETE FROM users WHERE space_id = ?", SPACE);
		DaoTestSupport.dropTables(ds, created);
	}

	@Test
	public void thePrivateAddressFlagIsStoredFromABooleanAndFoundByTheGivenSql() {
		DaoMetaDataFactoryImpl factory = DaoTestSupport.factory(ds);
		UserSettingDao settings = DaoTestSupport.dao(factory, UserSettingDao.class, null);
		for (int id : new int[] { ALICE, BOB }) {
			UserSetting s = new UserSetting();
			s.setUserId(id);
			// Only ALICE's private-address flag is true; BOB's key is stored too but must not be
			// found.
			s.setUsePrivateAddress(id == ALICE);
			s.setUseShortcutKey(true);
			s.setPrivateAddressKey("key" + id);
			settings.insert(s);
		}
		UserDao users = DaoTestSupport.dao(factory, UserDao.class, null);
		assertEquals("u" + ALICE, users.findByPrivateKey(SPACE, "key" + ALICE).getUserId());
		// BOB does have a key row, so null here shows that the lookup also requires the flag to be
		// set.
		assertNull(users.findByPrivateKey(SPACE, "key" + BOB));
	}

	@Test
	public void aRelationNamedUserIsJoined() {
		List<ProjectUser> members = DaoTestSupport.dao(DaoTestSupport.factory(ds), ProjectUserDao.class, null).findByProjectId(PROJECT);
		assertEquals(1, members.size());
		// A filled getUser() shows that the joined users row reached the entity.
		assertEquals("u" + ALICE, members.get(0).getUser().getUserId());
	}
}
