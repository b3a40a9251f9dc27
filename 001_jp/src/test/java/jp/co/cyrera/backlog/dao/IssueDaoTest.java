/*
 * Runs project DAO interfaces against MySQL. It covers IssueDao's key numbering, its refusal of a
 * stale update and its key lookup; RepositoryDao's IN-list query with the joined project; and
 * IssuePostMailLogDao's paged search. The class setup creates the missing tables and one project
 * that every test writes under. tearDown deletes that project's rows from the written tables, then
 * removes the project and drops the tables setup made. Tests do not clear their own rows, and each
 * checks only counts of rows it inserted itself.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.dao.aop.MaxIdentityInterceptor;
import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Repository;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seasar.dao.NotSingleRowUpdatedRuntimeException;
import org.seasar.dao.impl.DaoMetaDataFactoryImpl;

/** The project's DAO interfaces run by the S2Dao stand-in on the MariaDB on localhost. */
public class IssueDaoTest {

	private static DataSource ds;

	/**
	 * The tables created by setUp, dropped again in tearDown.
	 */
	private static List<String> created;

	private static DaoMetaDataFactoryImpl factory;

	private static Project project;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.mysql();
		created = DaoTestSupport.createTables(ds, "mysql", "project", "issue_type", "status", "users", "issue",
				"max_issue_identity", "repository", "issue_post_mail_rule", "issue_post_mail_log");
		factory = DaoTestSupport.factory(ds);
		project = new Project();
		project.setSpaceId(1);
		project.setKey("S2DAOTEST");
		project.setName("s2dao test");
		DaoTestSupport.dao(factory, ProjectDao.class, null).insert(project);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (String table : new String[] { "issue", "max_issue_identity", "repository", "issue_post_mail_log" }) {
			DaoTestSupport.update(ds, "DELETE FROM " + table + " WHERE project_id = ?", project.getId());
		}
		DaoTestSupport.update(ds, "DELETE FROM project WHERE id = ?", project.getId());
		DaoTestSupport.dropTables(ds, created);
	}

	private static IssueDao issueDao() {
		// A fresh interceptor for each DAO, applied only to insert.
		MaxIdentityInterceptor maxIdentity = new MaxIdentityInterceptor();
		maxIdentity.setDaoMetaDataFactory(factory);
		maxIdentity.setDataSource(ds);
		return DaoTestSupport.dao(factory, IssueDao.class, "insert", maxIdentity);
	}

	private static Issue newIssue(String summary) {
		Issue issue = new Issue();
		issue.setProjectId(project.getId());
		issue.setIssueTypeId(1);
		issue.setStatusId(1);
		issue.setPriority(3);
		issue.setSummary(summary);
		return issue;
	}

	@Test
	public void issueIsInsertedReadUpdatedAndDeleted() {
		IssueDao dao = issueDao();
		Issue first = newIssue("first");
		dao.insert(first);
		Issue second = newIssue("second");
		dao.insert(second);
		// MaxIdentityInterceptor numbers the issues of a project 1, 2, ...
		assertNotNull(first.getKeyId());
		// The second issue's key number is one above the first's.
		assertEquals(first.getKeyId() + 1, second.getKeyId().intValue());

		Issue read = dao.getIssue(first.getId());
		assertEquals("first", read.getSummary());
		assertEquals(first.getKeyId(), read.getKeyId());
		assertEquals("s2dao test", read.getProject().getName());

		read.setSummary("changed");
		dao.update(read);
		assertEquals("changed", dao.getIssue(first.getId()).getSummary());

		dao.delete(read);
		assertNull(dao.getIssue(first.getId()));
		// Deleting the first issue leaves the second findable by project and key number.
		assertEquals(second.getId(), dao.findIdByKey(project.getId(), second.getKeyId()).getId());
	}

	@Test
	public void staleUpdateIsRefused() {
		IssueDao dao = issueDao();
		Issue issue = newIssue("stale");
		dao.insert(issue);
		Issue stale = dao.getIssue(issue.getId());
		// Moving the updated timestamp back one minute (60000 ms) makes it differ from the stored
		// value, so the update changes no row.
		stale.setUpdated(new Timestamp(stale.getUpdated().getTime() - 60000));
		stale.setSummary("lost");
		try {
			dao.update(stale);
			fail();
		} catch (NotSingleRowUpdatedRuntimeException e) {
			// The exception carries the bean that failed to update.
			assertEquals(stale, e.getBean());
		}
		// The stored summary is unchanged.
		assertEquals("stale", dao.getIssue(issue.getId()).getSummary());
	}

	@Test
	public void queryJoinsRelationsAndBindsInList() {
		RepositoryDao dao = DaoTestSupport.dao(factory, RepositoryDao.class, null);
		for (String name : new String[] { "b", "a", "other type" }) {
			Repository r = new Repository();
			r.setProjectId(project.getId());
			// "a" and "b" get type 1 and "other type" gets type 2; "a" has display order 1 and the
			// others 2.
			r.setType(name.length() == 1 ? 1 : 2);
			r.setName(name);
			r.setDisplayOrder(name.equals("a") ? 1 : 2);
			dao.insert(r);
		}
		// -1 matches no project, so the rows come from the second element of the IN list, and type
		// 1 leaves out "other type".
		List<Repository> found = dao.findByProjectIds(new Integer[] { -1, project.getId() }, 1);
		assertEquals(2, found.size());
		// "a" comes before "b" by display order.
		assertEquals("a", found.get(0).getName());
		assertEquals("b", found.get(1).getName());
		assertEquals("s2dao test", found.get(1).getProject().getName());
		// A list holding only -1 finds nothing.
		assertEquals(0, dao.findByProjectIds(new Integer[] { -1 }, 1).size());
	}

	@Test
	public void pagedFindByConditionSetsCount() {
		IssuePostMailLogDao dao = DaoTestSupport.dao(factory, IssuePostMailLogDao.class, null);
		for (int i = 0; i < 3; i++) {
			IssuePostMailLog log = new IssuePostMailLog();
			log.setProjectId(project.getId());
			log.setSubject("mail " + i);
			dao.insert(log);
		}
		FindIssuePostMailLogCondition condition = new FindIssuePostMailLogCondition();
		condition.setProjectId(project.getId());
		condition.setLimit(2);
		// Offset 2 of three rows leaves one row even with a limit of 2.
		condition.setOffset(2);
		assertEquals(1, dao.findByCondition(condition).size());
		// The count is the total of matching rows, whatever the limit and offset.
		assertEquals(3, condition.getCount());
		// A limit of -1 returns all rows.
		condition.setLimit(-1);
		assertEquals(3, dao.findByCondition(condition).size());
		assertNotNull(dao.getById(dao.findByCondition(condition).get(0).getId()));
	}
}
