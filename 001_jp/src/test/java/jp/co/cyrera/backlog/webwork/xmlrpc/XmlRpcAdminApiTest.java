/*
 * Calls the backlog.admin.* XML-RPC methods as the space's owner, through the client and helpers
 * of XmlRpcUserApiTest. Projects, users, project members and custom fields are added, read,
 * updated and deleted. Each group ends with a call that lacks a required value, and the test
 * checks its fault message. user() creates users with a fixed password, so the last test can log
 * in as one of them and expect each admin call it tries to fault as unauthorized.
 */
package jp.co.cyrera.backlog.webwork.xmlrpc;

import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.call;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.fault;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.list;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.m;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jp.co.cyrera.backlog.webwork.WebApp;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The XML-RPC admin API (backlog.admin.*) as the space's owner, and refused to a user who is not an
 * administrator.
 */
public class XmlRpcAdminApiTest {

	/**
	 * One app serves all tests here, so project keys and user ids must differ between tests; a
	 * reused key faults as already in use.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * The owner's client, set in owner() before any test runs and shared by all of them.
	 */
	static XmlRpcClient rpc;

	@BeforeClass
	public static void owner() throws Exception {
		rpc = XmlRpcUserApiTest.client(app, app.owner, app.password);
	}

	/**
	 * Sends the password as the MD5 hex of a fixed text, with a mail address built from the id and
	 * the space key; returns the new user's struct, whose id the member calls take.
	 */
	static Map<String, Object> user(String id, String role) throws Exception {
		return call(rpc, "backlog.admin.addUser", m("user_id", id, "password_md5", DigestUtils.md5Hex("secret12"), "name", id,
				"mail_address", id + "@" + app.key + ".example.com", "role", role));
	}

	@Test
	public void projectsAddedReadUpdatedAndDeleted() throws Exception {
		Map<String, Object> shop = call(rpc, "backlog.admin.addProject", m("key", "SHOP", "name", "Web Shop"));
		assertEquals("SHOP", shop.get("key"));
		// use_parent_child_issue is given at creation and echoed back in the result.
		Map<String, Object> blog = call(rpc, "backlog.admin.addProject", m("key", "BLOG", "name", "Blog", "use_parent_child_issue", true));
		assertEquals(true, blog.get("use_parent_child_issue"));
		assertEquals("Our Blog", call(rpc, "backlog.admin.updateProject", m("id", blog.get("id"), "name", "Our Blog")).get("name"));
		String projects = text(list(rpc, "backlog.admin.getProjects"));
		assertTrue(projects, projects.contains("name=Web Shop") && projects.contains("name=Our Blog"));
		call(rpc, "backlog.admin.deleteProject", blog.get("id"));
		assertTrue(!text(list(rpc, "backlog.admin.getProjects")).contains("name=Our Blog"));
		// Fault checks search the server's message text, so rewording a message breaks them.
		assertTrue(fault(rpc, "backlog.admin.addProject", m("name", "No key")).contains("required project key"));
		assertTrue(fault(rpc, "backlog.admin.addProject", m("key", "SHOP", "name", "Again")).contains("already in use"));
	}

	@Test
	public void usersAndProjectUsers() throws Exception {
		// The project id comes back as an Integer, XML-RPC's int, and later calls take it as it
		// is.
		Integer team = (Integer) call(rpc, "backlog.admin.addProject", m("key", "TEAM", "name", "Team")).get("id");
		Map<String, Object> alice = user("alice", "normal-user");
		Map<String, Object> bob = user("bob", "viewer");
		assertEquals("reporter", call(rpc, "backlog.admin.updateUser", m("id", bob.get("id"), "name", "Bobby", "role", "reporter")).get("role"));
		String users = text(list(rpc, "backlog.admin.getUsers"));
		assertTrue(users, users.contains("user_id=alice") && users.contains("name=Bobby"));

		// addProjectUser answers with the project's members after the add, so the second add lists
		// both.
		list(rpc, "backlog.admin.addProjectUser", m("project_id", team, "user_id", alice.get("id")));
		String members = text(list(rpc, "backlog.admin.addProjectUser", m("project_id", team, "user_id", bob.get("id"))));
		assertTrue(members, members.contains("name=alice") && members.contains("name=Bobby"));
		// updateProjectUsers replaces the whole member list with the given ids, so Bobby is no
		// longer a member.
		members = text(list(rpc, "backlog.admin.updateProjectUsers", m("project_id", team, "user_id", new Object[] { alice.get("id") })));
		assertTrue(members, members.contains("name=alice") && !members.contains("name=Bobby"));
		list(rpc, "backlog.admin.deleteProjectUser", m("project_id", team, "user_id", alice.get("id")));
		assertTrue(!text(list(rpc, "backlog.admin.getProjectUsers", team)).contains("name=alice"));

		// deleteUser answers with the removed user's record.
		assertEquals("bob", call(rpc, "backlog.admin.deleteUser", bob.get("id")).get("user_id"));
		assertTrue(!text(list(rpc, "backlog.admin.getUsers")).contains("user_id=bob"));
		assertTrue(fault(rpc, "backlog.admin.addUser", m("user_id", "carl", "password_md5", DigestUtils.md5Hex("secret12"), "name", "Carl",
				"role", "viewer")).contains("required user mail address"));
	}

	@Test
	public void customFieldsAddedUpdatedAndDeleted() throws Exception {
		Integer crm = (Integer) call(rpc, "backlog.admin.addProject", m("key", "CRM", "name", "Crm")).get("id");
		// A new project already has issue types; the first one is used to tie both fields.
		Object[] types = list(rpc, "backlog.getIssueTypes", crm);
		Object bug = ((Map<?, ?>) types[0]).get("id");
		Map<String, Object> size = call(rpc, "backlog.admin.addCustomField", m("project_id", crm, "name", "Size", "type_id", 1, "issueTypes", new Object[] { bug }));
		call(rpc, "backlog.admin.addCustomField", m("project_id", crm, "name", "Pick", "type_id", 5, "items", new Object[] { "a", "b" },
				"issueTypes", new Object[] { bug }));
		// The update sends issueTypes again along with the new name.
		assertEquals("Height", call(rpc, "backlog.admin.updateCustomField", m("id", size.get("id"), "name", "Height", "issueTypes", new Object[] { bug })).get("name"));
		call(rpc, "backlog.admin.deleteCustomField", size.get("id"));
		String fields = text(list(rpc, "backlog.getCustomFields", crm));
		assertTrue(fields, fields.contains("name=Pick") && !fields.contains("name=Height"));
		assertTrue(fault(rpc, "backlog.admin.addCustomField", m("project_id", crm, "type_id", 1, "issueTypes", new Object[] { bug }))
				.contains("required attribute name"));
	}

	@Test
	public void aUserWhoIsNotAnAdministratorIsRefused() throws Exception {
		// dave gets user()'s fixed password, so the client below can log in with it.
		user("dave", "normal-user");
		XmlRpcClient dave = XmlRpcUserApiTest.client(app, "dave", "secret12");
		assertTrue(fault(dave, "backlog.admin.getUsers").contains("unauthorized"));
		assertTrue(fault(dave, "backlog.admin.addProject", m("key", "NOPE", "name", "Nope")).contains("unauthorized"));
		assertTrue(fault(dave, "backlog.admin.getProjectUsers", 1).contains("unauthorized"));
	}
}
