/*
 * Runs the pull-request methods of the XML-RPC API against a repository made through EditGitTest.
 * The master and feature branches are pushed from ViewGitRepositoryTest's working copy, so both
 * branches exist on the server. Two pull requests are added, one with an uploaded file, then
 * updated and commented, and the file is deleted. A comment without content must fault.
 */
package jp.co.cyrera.backlog.webwork.xmlrpc;

import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.call;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.git.EditGitTest;
import jp.co.cyrera.backlog.webwork.git.ViewGitRepositoryTest;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The XML-RPC pull-request methods on two pull requests of a pushed repository. */
public class XmlRpcPullRequestApiTest {

	/**
	 * Carries no rule of its own: the chain below is built from this app and serves as the class
	 * rule.
	 */
	public static WebApp app = new WebApp(false, 5);

	@ClassRule
	public static TestRule chain = EditGitTest.gitRoot(app);

	@Test
	public void pullRequestsAreAddedUpdatedCommentedAndTheirAttachmentDeleted() throws Exception {
		String project = EditGitTest.gitProject(app, "PR");
		EditGitTest.addRepository(app, "PR", "web");
		// Both branches are pushed into the bare repository under the git root, placed by space
		// key, project key and repository name.
		ViewGitRepositoryTest.git(ViewGitRepositoryTest.workingCopy(app), "push", "-q", new File(EditGitTest.root(), app.key + "/PR/web.git").getPath(),
				"master", "feature");
		Integer repository = Integer.valueOf(app.one("SELECT id FROM repository WHERE project_id = ? AND name = 'web'", project));
		XmlRpcClient rpc = XmlRpcUserApiTest.client(app, app.owner, app.password);
		// The upload returns an id that addPullRequest takes in attachmentId to attach the file.
		Object upload = call(rpc, "backlog.uploadAttachment", m("name", "notes.txt", "bits", "release notes".getBytes(StandardCharsets.UTF_8))).get("id");

		Map<String, Object> one = call(rpc, "backlog.addPullRequest", m("repositoryId", repository, "summary", "Feature one", "description",
				"Adds it", "base", "master", "branch", "feature", "attachmentId", new Object[] { upload }));
		Map<String, Object> two = call(rpc, "backlog.addPullRequest", m("repositoryId", repository, "summary", "Feature two", "description",
				"Adds more", "base", "master", "branch", "feature"));
		assertEquals("Feature one 1", one.get("summary") + " " + one.get("status_id"));
		// The second request's number follows the first's by one.
		assertEquals(Integer.valueOf(1 + (Integer) one.get("number")), two.get("number"));
		assertEquals("Feature 1", call(rpc, "backlog.updatePullRequest", m("id", one.get("id"), "summary", "Feature 1", "comment", "Renamed"))
				.get("summary"));
		// status_id is compared as text, so the check does not depend on the numeric type that
		// comes back.
		assertEquals("2", call(rpc, "backlog.updatePullRequest", m("id", two.get("id"), "statusId", 2)).get("status_id").toString());
		assertEquals("Looks good", call(rpc, "backlog.addPullRequestComment", m("pullRequestId", two.get("id"), "content", "Looks good"))
				.get("content"));
		// The attachment row's id is read from the database, since the add result is not searched
		// for it.
		String attachment = app.one("SELECT id FROM pull_request_attachment WHERE pull_request_id = ?", one.get("id"));
		assertEquals("notes.txt", call(rpc, "backlog.deletePullRequestAttachment", Integer.valueOf(attachment)).get("name"));
		assertNull(app.one("SELECT id FROM pull_request_attachment WHERE id = ?", attachment));
		String missing = XmlRpcUserApiTest.fault(rpc, "backlog.addPullRequestComment", m("pullRequestId", one.get("id")));
		assertTrue(missing, missing.contains("The required content is missing."));
	}
}
