/*
 * Runs one scenario on each database. It creates the tables it needs when they are missing, then
 * stores a user, a project, an issue and a comment through DAO proxies. It reads each back with
 * its joined relations, deletes them in reverse order and checks that they are gone. The ids
 * assigned on insert are read from the entities and used to link the next entity. The finally
 * block, which runs even when an assertion fails, clears the project's max_issue_identity row and
 * drops only the tables this run created.
 */
package jp.co.cyrera.backlog.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.dao.aop.MaxIdentityInterceptor;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;

import org.junit.Test;
import org.seasar.dao.impl.DaoMetaDataFactoryImpl;

/** User, Project, Issue and Comment stored, read back and deleted through their DAOs, per dialect. */
public class EntityRoundTripTest {

	@Test
	public void mariaDb() throws Exception {
		roundTrip(DaoTestSupport.mysql(), "mysql");
	}

	@Test
	public void postgreSql() throws Exception {
		roundTrip(DaoTestSupport.postgres(), "postgresql");
	}

	private static void roundTrip(DataSource ds, String dialect) throws Exception {
		// The list is in creation order, which dropTables reverses.
		List<String> created = DaoTestSupport.createTables(ds, dialect, "users", "mail", "user_setting", "project",
				"subversion", "git", "issue_type", "status", "issue", "max_issue_identity", "comment");
		DaoMetaDataFactoryImpl factory = DaoTestSupport.factory(ds);
		// Declared outside try so that finally can see whether the insert gave it an id.
		Project project = new Project();
		try {
			UserDao userDao = DaoTestSupport.dao(factory, UserDao.class, null);
			User user = new User();
			user.setSpaceId(1);
			user.setUserId("roundtrip");
			user.setName("Round Trip");
			userDao.insert(user);

			ProjectDao projectDao = DaoTestSupport.dao(factory, ProjectDao.class, null);
			project.setSpaceId(1);
			project.setKey("ROUNDTRIP");
			project.setName("round trip");
			// user.getId() was filled in by the insert above.
			project.setCreatedUserId(user.getId());
			projectDao.insert(project);

			MaxIdentityInterceptor maxIdentity = new MaxIdentityInterceptor();
			maxIdentity.setDaoMetaDataFactory(factory);
			maxIdentity.setDataSource(ds);
			// MaxIdentityInterceptor applies only to insert, where it runs ahead of
			// S2DaoInterceptor in the chain.
			IssueDao issueDao = DaoTestSupport.dao(factory, IssueDao.class, "insert", maxIdentity);
			Issue issue = new Issue();
			issue.setProjectId(project.getId());
			issue.setIssueTypeId(1);
			issue.setStatusId(1);
			issue.setPriority(3);
			issue.setSummary("an issue");
			issue.setAssignerId(user.getId());
			issue.setCreatedUserId(user.getId());
			issueDao.insert(issue);

			CommentDao commentDao = DaoTestSupport.dao(factory, CommentDao.class, null);
			Comment comment = new Comment();
			comment.setProjectId(project.getId());
			comment.setIssueId(issue.getId());
			comment.setContent("a comment");
			comment.setCreatedUserId(user.getId());
			commentDao.insert(comment);

			User readUser = userDao.getUser(1, user.getId());
			assertEquals("roundtrip", readUser.getUserId());
			Project readProject = projectDao.getProject(project.getId());
			assertEquals("ROUNDTRIP", readProject.getKey());
			assertEquals(user.getId(), readProject.getCreatedUserId());
			Issue readIssue = issueDao.getIssue(issue.getId());
			assertEquals("an issue", readIssue.getSummary());
			// The first issue of a new project gets key number 1.
			assertEquals(Integer.valueOf(1), readIssue.getKeyId());
			assertEquals("round trip", readIssue.getProject().getName());
			assertEquals("Round Trip", readIssue.getAssigner().getName());
			assertEquals("roundtrip", readIssue.getCreatedUser().getUserId());
			Comment readComment = commentDao.getComment(comment.getId());
			assertEquals("a comment", readComment.getContent());
			assertEquals(issue.getId(), readComment.getIssueId());
			assertEquals("Round Trip", readComment.getCreatedUser().getName());

			// Children are deleted first: comment, then issue, project and user.
			commentDao.delete(readComment);
			issueDao.delete(readIssue);
			projectDao.delete(readProject);
			userDao.delete(readUser);
			assertNull(commentDao.getComment(comment.getId()));
			assertNull(issueDao.getIssue(issue.getId()));
			assertNull(projectDao.getProject(project.getId()));
			assertNull(userDao.getUser(1, user.getId()));
		} finally {
			// Without an id the project was never stored, so there is no row to delete. The delete
			// matters when max_issue_identity existed before the run and is therefore not dropped.
			if (project.getId() != null) {
				DaoTestSupport.update(ds, "DELETE FROM max_issue_identity WHERE project_id = ?", project.getId());
			}
			DaoTestSupport.dropTables(ds, created);
		}
	}
}
