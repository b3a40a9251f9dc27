/*
 * Checks the filters, sorting and paging of IssueDao.findByCondition on three issues of one
 * project. The class setup inserts the project, the issues a, b and c, and a component linked to
 * b. Each test narrows the same data with a different condition, sorted by id. tearDown deletes
 * those rows and drops the tables that setup created.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** IssueDao.findByCondition (IssueDao_findByCondition.sql) and its paged count on the MariaDB on localhost. */
public class IssueDaoFindByConditionTest {

	/**
	 * Fixed high ids for the assignee and the component, so that tearDown can delete by them.
	 */
	private static final int ASSIGNEE = 990001, COMPONENT = 990002;

	private static DataSource ds;

	private static List<String> created;

	private static IssueDao dao;

	private static Project project;

	/** open and assigned, open and in the component, in progress */
	private static Issue a, b, c;

	@BeforeClass
	public static void setUp() throws Exception {
		ds = DaoTestSupport.mysql();
		// The returned list holds only the tables that were missing before the run, and tearDown
		// drops those.
		created = DaoTestSupport.createTables(ds, "mysql", "project", "issue_type", "status", "users", "issue",
				"component", "issue_component");
		project = new Project();
		project.setSpaceId(1);
		project.setKey("SQLCOND");
		project.setName("condition test");
		DaoTestSupport.dao(DaoTestSupport.factory(ds), ProjectDao.class, null).insert(project);
		dao = DaoTestSupport.dao(DaoTestSupport.factory(ds), IssueDao.class, null);
		a = insert("apple", 1, ASSIGNEE);
		b = insert("banana", 1, null);
		c = insert("cherry", 2, null);
		// A component of this project with id COMPONENT, linked to b only.
		DaoTestSupport.update(ds, "INSERT INTO component (id, project_id, name) VALUES (?, ?, 'c')", COMPONENT, project.getId());
		DaoTestSupport.update(ds, "INSERT INTO issue_component (issue_id, link_id) VALUES (?, ?)", b.getId(), COMPONENT);
	}

	private static Issue insert(String summary, int status, Integer assignee) {
		Issue issue = new Issue();
		issue.setProjectId(project.getId());
		issue.setIssueTypeId(1);
		issue.setStatusId(status);
		issue.setPriority(3);
		issue.setAssignerId(assignee);
		issue.setSummary(summary);
		dao.insert(issue);
		return issue;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		DaoTestSupport.update(ds, "DELETE FROM issue_component WHERE link_id = ?", COMPONENT);
		DaoTestSupport.update(ds, "DELETE FROM component WHERE id = ?", COMPONENT);
		DaoTestSupport.update(ds, "DELETE FROM issue WHERE project_id = ?", project.getId());
		DaoTestSupport.update(ds, "DELETE FROM project WHERE id = ?", project.getId());
		DaoTestSupport.dropTables(ds, created);
	}

	private static List<String> find(FindIssueCondition condition) {
		List<String> summaries = new ArrayList<String>();
		// Only issues of this project are searched, and the summaries come back in result order.
		for (Issue issue : dao.findByCondition(condition, new Integer[] { project.getId() })) {
			summaries.add(issue.getSummary());
		}
		return summaries;
	}

	/**
	 * Ascending by id, which the tests expect to be insert order: apple, banana, cherry.
	 */
	private static FindIssueCondition byId() {
		FindIssueCondition condition = new FindIssueCondition();
		condition.setSort("ID");
		condition.setOrder(FindIssueCondition.ASC);
		return condition;
	}

	@Test
	public void keywordNarrowsToTheIndexHits() {
		FindIssueCondition condition = byId();
		// The hit list gives cherry first, yet the result follows the sort and not the order of
		// the list.
		condition.setQueryResultId(new Integer[] { c.getId(), a.getId() });
		assertEquals("[apple, cherry]", find(condition).toString());
	}

	@Test
	public void statusFilters() {
		FindIssueCondition condition = byId();
		condition.setStatusId(new Integer[] { 2 });
		assertEquals("[cherry]", find(condition).toString());
	}

	@Test
	public void assigneeFiltersAndUnsetMeansNoAssignee() {
		FindIssueCondition condition = byId();
		condition.setAssignerId(new Integer[] { ASSIGNEE });
		assertEquals("[apple]", find(condition).toString());
		// The unset marker's id matches the issues with no assignee, here banana and cherry.
		condition.setAssignerId(new Integer[] { FindIssueCondition.UNSET_ASSIGNER.getId() });
		assertEquals("[banana, cherry]", find(condition).toString());
	}

	@Test
	public void categoryFiltersAndUnsetMeansNoCategory() {
		FindIssueCondition condition = byId();
		condition.setComponentId(new Integer[] { COMPONENT });
		assertEquals("[banana]", find(condition).toString());
		// The unset marker matches the issues with no component link, here apple and cherry.
		condition.setComponentId(new Integer[] { FindIssueCondition.UNSET_COMPONENT.getId() });
		assertEquals("[apple, cherry]", find(condition).toString());
	}

	@Test
	public void pageIsCutAndCountIsTheTotal() {
		FindIssueCondition condition = byId();
		condition.setOrder(FindIssueCondition.DESC);
		condition.setLimit(2);
		condition.setOffset(1);
		// Descending gives cherry, banana, apple; offset 1 skips cherry, and limit 2 keeps banana
		// and apple.
		assertEquals("[banana, apple]", find(condition).toString());
		// The count is the total before paging, 3, not the 2 returned.
		assertEquals(3, condition.getCount());
	}
}
