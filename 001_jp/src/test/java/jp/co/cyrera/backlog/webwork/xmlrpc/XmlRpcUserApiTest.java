/*
 * Calls the backlog.* XML-RPC methods as the space's owner with Apache XML-RPC's client and checks
 * the structs and arrays they return. Each group also sends one call that lacks a required value
 * and checks the fault. The static helpers also serve the admin and pull-request tests: they build
 * an authenticated client, make structs from key-value pairs, cast results, catch expected faults
 * and flatten results into searchable text. projects() makes the client and the SHOP and BOOK
 * projects once. Since all tests share one app, they use distinct user ids, keys and names.
 */
package jp.co.cyrera.backlog.webwork.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyrera.backlog.webwork.WebApp;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The XML-RPC user API (backlog.*) called with Apache XML-RPC's client at /XML-RPC as the space's owner, two
 * items per group and once a missing required value.
 */
public class XmlRpcUserApiTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * The owner's client, set in projects() before any test.
	 */
	static XmlRpcClient rpc;

	/**
	 * SHOP's id as the server returns it, an Integer.
	 */
	static Integer shop;

	/** a client of the space's /XML-RPC with Basic authentication (the request goes to 127.0.0.1 with the space's Host) */
	public static XmlRpcClient client(WebApp app, String user, String password) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + app.port + "/backlog/XML-RPC"));
		config.setBasicUserName(user);
		config.setBasicPassword(password);
		// Turns on Apache XML-RPC's extensions, which allow types beyond the XML-RPC standard.
		config.setEnabledForExtensions(true);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// The transport is replaced only to change one header: each call gets a new transport that
		// sends the standard headers plus Host.
		client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client) {
			@Override
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(client) {
					@Override
					protected void initHttpHeaders(XmlRpcRequest request) throws org.apache.xmlrpc.client.XmlRpcClientException {
						// Runs the standard setup first, so the Host set next is the last value
						// given for that header.
						super.initHttpHeaders(request);
						setRequestHeader("Host", app.host() + ":" + app.port);
					}
				};
			}
		});
		return client;
	}

	/**
	 * Keys and values alternate: m("a", 1, "b", 2) gives {a=1, b=2}. A key that is not a String
	 * makes the cast throw, an odd count throws on the last key, and a repeated key keeps its last
	 * value; a HashMap keeps no order.
	 */
	public static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> call(XmlRpcClient c, String method, Object... params) throws Exception {
		return (Map<String, Object>) c.execute(method, params);
	}

	static Object[] list(XmlRpcClient c, String method, Object... params) throws Exception {
		// For methods whose reply is an XML-RPC array, which the client hands back as Object[].
		return (Object[]) c.execute(method, params);
	}

	/** the fault's message of a call that must fail */
	static String fault(XmlRpcClient c, String method, Object... params) throws Exception {
		// Only XmlRpcException counts as the fault; other exceptions pass through, and a normal
		// reply becomes an AssertionError naming the method.
		try {
			c.execute(method, params);
		} catch (XmlRpcException e) {
			return e.getMessage();
		}
		throw new AssertionError(method + " answered");
	}

	static String text(Object o) {
		// Arrays go through deepToString, so nested arrays and maps show their contents, as in
		// [{name=Payment, id=3}]; anything else goes through String.valueOf, and null gives
		// "null".
		return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
	}

	@BeforeClass
	public static void projects() throws Exception {
		// The projects are made through the web form actions, not XML-RPC; SHOP's id is then read
		// back with getProject.
		rpc = client(app, app.owner, app.password);
		app.post("/EditProjectAdd.action", "project.key=SHOP&project.name=Web+Shop");
		app.post("/EditProjectAdd.action", "project.key=BOOK&project.name=Book+Store");
		shop = (Integer) call(rpc, "backlog.getProject", "SHOP").get("id");
	}

	@Test
	public void projectsSummariesTimelineAndLists() throws Exception {
		// getProjects takes no params, so execute is called with an empty array.
		String projects = text(rpc.execute("backlog.getProjects", new Object[0]));
		assertTrue(projects, projects.contains("key=SHOP") && projects.contains("key=BOOK"));
		assertEquals("Web Shop", call(rpc, "backlog.getProject", shop).get("name"));
		assertEquals("SHOP", call(rpc, "backlog.getProjectSummary", shop).get("key"));
		String summaries = text(list(rpc, "backlog.getProjectSummaries"));
		assertTrue(summaries, summaries.contains("key=SHOP") && summaries.contains("key=BOOK"));
		// An unknown key answers an empty struct, not a fault, while an empty key faults with a
		// required-key message.
		assertTrue(call(rpc, "backlog.getProject", "NONE").isEmpty());
		assertTrue(fault(rpc, "backlog.getProject", "").contains("required.projectKey"));

		Map<String, Object> issue = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "Timeline issue"));
		call(rpc, "backlog.addComment", m("key", issue.get("key"), "content", "on the timeline"));
		String timeline = text(list(rpc, "backlog.getTimeline"));
		assertTrue(timeline, timeline.contains("content=on the timeline") && timeline.contains("summary=Timeline issue"));
		// the comments of a deleted issue leave the timeline
		call(rpc, "backlog.deleteIssue", issue.get("id"));
		assertTrue(!text(list(rpc, "backlog.getTimeline")).contains("on the timeline"));

		// The server answers fixed lists: four statuses, five resolutions, three priorities and
		// three activity types.
		assertEquals(4, list(rpc, "backlog.getStatuses").length);
		assertEquals(5, list(rpc, "backlog.getResolutions").length);
		assertEquals(3, list(rpc, "backlog.getPriorities").length);
		assertEquals(3, list(rpc, "backlog.getActivityTypes").length);
	}

	@Test
	public void categoriesVersionsAndIssueTypes() throws Exception {
		// getProject takes either a key, as here, or a numeric id, as above.
		Integer book = (Integer) call(rpc, "backlog.getProject", "BOOK").get("id");
		Map<String, Object> cart = call(rpc, "backlog.addComponent", m("project_id", book, "name", "Cart"));
		Object payment = call(rpc, "backlog.addComponent", m("project_id", book, "name", "Payment")).get("id");
		assertEquals("Basket", call(rpc, "backlog.updateComponent", m("id", cart.get("id"), "name", "Basket")).get("name"));
		call(rpc, "backlog.deleteComponent", cart.get("id"));
		// After the delete only Payment is left, and the whole text is compared, so its fields
		// must print in the order name, then id.
		assertEquals("[{name=Payment, id=" + payment + "}]", text(list(rpc, "backlog.getComponents", book)));

		// Dates go as yyyyMMdd text, and the version list shows them in the same form.
		Map<String, Object> v1 = call(rpc, "backlog.addVersion", m("project_id", book, "name", "1.0", "start_date", "20260101", "due_date", "20260201"));
		call(rpc, "backlog.addVersion", m("project_id", book, "name", "2.0"));
		assertEquals(true, call(rpc, "backlog.updateVersion", m("id", v1.get("id"), "name", "1.1", "archived", true)).get("archived"));
		assertTrue(text(list(rpc, "backlog.getVersions", book)).contains("date=20260201, name=1.1"));
		call(rpc, "backlog.deleteVersion", v1.get("id"));
		assertEquals(1, list(rpc, "backlog.getVersions", book).length);

		Map<String, Object> defect = call(rpc, "backlog.addIssueType", m("project_id", book, "name", "Defect", "color", "#e30000"));
		call(rpc, "backlog.addIssueType", m("project_id", book, "name", "Chore", "color", "#934981"));
		assertEquals("Fault", call(rpc, "backlog.updateIssueType", m("id", defect.get("id"), "name", "Fault", "color", "#990000")).get("name"));
		// deleteIssueType takes a struct with id, while deleteComponent and deleteVersion take the
		// bare id.
		call(rpc, "backlog.deleteIssueType", m("id", defect.get("id")));
		String types = text(list(rpc, "backlog.getIssueTypes", book));
		assertTrue(types, types.contains("name=Chore") && !types.contains("name=Fault"));

		assertTrue(fault(rpc, "backlog.addComponent", m("project_id", book)).contains("required component name"));
		assertTrue(fault(rpc, "backlog.addVersion", m("project_id", book)).contains("required version name"));
		assertTrue(fault(rpc, "backlog.addIssueType", m("project_id", book, "name", "X")).contains("required issue type color"));
	}

	@Test
	public void usersAndIcons() throws Exception {
		Map<String, Object> alice = call(rpc, "backlog.admin.addUser", m("user_id", "alice", "password_md5", DigestUtils.md5Hex("secret12"),
				"name", "Alice", "mail_address", "alice@" + app.key + ".example.com", "role", "normal-user"));
		Integer book = (Integer) call(rpc, "backlog.getProject", "BOOK").get("id");
		// alice must join BOOK before getUsers for BOOK lists her.
		list(rpc, "backlog.admin.addProjectUser", m("project_id", book, "user_id", alice.get("id")));
		assertTrue(text(list(rpc, "backlog.getUsers", book)).contains("name=Alice"));
		assertEquals("Alice", call(rpc, "backlog.getUser", "alice").get("name"));
		// getUser takes a user id as text or a numeric id; an unknown id faults, unlike getProject
		// with an unknown key.
		assertEquals("Owner", call(rpc, "backlog.getUser", "owner").get("name"));
		assertEquals("Alice", call(rpc, "backlog.getUser", alice.get("id")).get("name"));
		// The icon is set with a struct naming a built-in icon; getUserIcon then answers with its
		// bytes, found by user id text or numeric id.
		call(rpc, "backlog.admin.updateUser", m("id", alice.get("id"), "icon", m("type", "backlog", "data", "1_blue")));
		Map<String, Object> icon = call(rpc, "backlog.getUserIcon", "alice");
		assertEquals(alice.get("id"), icon.get("id"));
		assertTrue(((byte[]) call(rpc, "backlog.getUserIcon", alice.get("id")).get("data")).length > 0);
		assertTrue(fault(rpc, "backlog.getUser", "nobody").contains("user not found"));
	}

	@Test
	public void issuesSwitchedChildrenAndDeleted() throws Exception {
		// KIDS is added with parent and child issues turned on, which parent_issue_id below needs.
		Integer kids = (Integer) call(rpc, "backlog.admin.addProject", m("key", "KIDS", "name", "Kids", "use_parent_child_issue", true)).get("id");
		Map<String, Object> parent = call(rpc, "backlog.createIssue", m("projectId", kids, "summary", "Parent", "description", "first"));
		Map<String, Object> child = call(rpc, "backlog.createIssue", m("projectId", kids, "summary", "Child", "priorityId", 2, "parent_issue_id", parent.get("id")));
		assertEquals("Parent", call(rpc, "backlog.getIssue", parent.get("key")).get("summary"));
		assertEquals(child.get("key"), call(rpc, "backlog.getIssue", child.get("id")).get("key"));
		// findIssue filters by the struct given: project alone finds both issues, and priority 2
		// finds only the child.
		assertEquals(2, list(rpc, "backlog.findIssue", m("projectId", kids)).length);
		assertEquals(1, list(rpc, "backlog.findIssue", m("projectId", kids, "priorityId", 2)).length);
		// The struct is wrapped by hand as the single param; countIssue answers a plain integer.
		assertEquals(2, rpc.execute("backlog.countIssue", new Object[] { m("projectId", kids) }));

		assertEquals("Parent!", call(rpc, "backlog.updateIssue", m("key", parent.get("key"), "summary", "Parent!", "comment", "renamed")).get("summary"));
		assertEquals("{name=In Progress, id=2}", text(call(rpc, "backlog.switchStatus", m("key", parent.get("key"), "statusId", 2)).get("status")));
		// updateIssueAndSwitchStatus answers with the status as a struct whose id is an integer.
		assertEquals(3, ((Map<?, ?>) call(rpc, "backlog.updateIssueAndSwitchStatus", m("key", child.get("key"), "statusId", 3, "comment", "done")).get("status")).get("id"));

		// member names are strings, as XML-RPC has them
		assertEquals(String.valueOf(parent.get("id")), call(rpc, "backlog.getChildIssues", parent.get("id")).keySet().iterator().next());
		// Each value of the struct is the array of that parent's child issues.
		Object children = call(rpc, "backlog.getChildIssues", parent.get("id")).values().iterator().next();
		assertTrue(text(children), text(children).contains("key=" + child.get("key")));
		// The cast to Object makes the id array one param instead of the varargs array itself; so
		// passed, the call takes several ids at once.
		Map<String, Object> byIds = call(rpc, "backlog.getChildIssues", (Object) new Object[] { parent.get("id"), child.get("id") });
		assertTrue(text(byIds.values().toArray()).contains("summary=Child"));
		// A parent with a child cannot be deleted; once the child is gone, getIssue on its key
		// answers an empty struct.
		assertTrue(fault(rpc, "backlog.deleteIssue", parent.get("id")).contains("exists child issue"));
		call(rpc, "backlog.deleteIssue", child.get("id"));
		assertTrue(call(rpc, "backlog.getIssue", child.get("key")).isEmpty());
		assertTrue(fault(rpc, "backlog.createIssue", m("projectId", kids)).contains("required summary"));
	}

	@Test
	public void commentsAddedUpdatedAndNotified() throws Exception {
		Map<String, Object> issue = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "Commented"));
		Map<String, Object> first = call(rpc, "backlog.addComment", m("key", issue.get("key"), "content", "hello"));
		call(rpc, "backlog.addComment", m("key", issue.get("key"), "content", "again"));
		assertEquals("hello!", call(rpc, "backlog.updateComment", m("id", first.get("id"), "content", "hello!")).get("content"));
		Map<String, Object> carol = call(rpc, "backlog.admin.addUser", m("user_id", "carol", "password_md5", DigestUtils.md5Hex("secret12"),
				"name", "Carol", "mail_address", "carol@" + app.key + ".example.com", "role", "normal-user"));
		list(rpc, "backlog.admin.addProjectUser", m("project_id", shop, "user_id", carol.get("id")));
		// carol is made a project member first; a second notice of the same comment to her faults.
		call(rpc, "backlog.addCommentNotify", m("commentId", first.get("id"), "notifiedUserId", new Object[] { carol.get("id") }));
		// The notice is checked by its row in project_activity_notify rather than by mail.
		assertTrue(Integer.parseInt(app.one("SELECT COUNT(*) FROM project_activity_notify WHERE user_id = ?", carol.get("id"))) > 0);
		assertTrue(fault(rpc, "backlog.addCommentNotify", m("commentId", first.get("id"), "notifiedUserId", new Object[] { carol.get("id") }))
				.contains("notified"));
		String comments = text(list(rpc, "backlog.getComments", issue.get("id")));
		assertTrue(comments, comments.contains("content=hello!") && comments.contains("content=again"));
		assertTrue(fault(rpc, "backlog.addComment", m("key", issue.get("key"))).contains("required content"));
	}

	@Test
	public void attachmentsUploadedLinkedAndDeleted() throws Exception {
		// An upload stands alone until its id is passed in attachmentId; b is deleted while still
		// unlinked.
		Map<String, Object> a = call(rpc, "backlog.uploadAttachment", m("name", "a.txt", "bits", "hello".getBytes()));
		Map<String, Object> b = call(rpc, "backlog.uploadAttachment", m("name", "b.txt", "bits", "bye".getBytes()));
		assertEquals("b.txt", call(rpc, "backlog.deleteAttachment", m("id", b.get("id"))).get("name"));
		Map<String, Object> issue = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "With file", "attachmentId", new Object[] { a.get("id") }));
		String attachment = app.one("SELECT id FROM attachment WHERE issue_id = ? AND name = 'a.txt'", issue.get("id"));
		// The linked file has a row in attachment with its own id, which deleteIssueAttachment
		// takes.
		assertEquals("a.txt", call(rpc, "backlog.deleteIssueAttachment", Integer.valueOf(attachment)).get("name"));
		// An upload without bits faults with zerofile in its message.
		assertTrue(fault(rpc, "backlog.uploadAttachment", m("name", "c.txt")).contains("zerofile"));
	}

	@Test
	public void wikiPagesAndTheirAttachments() throws Exception {
		Map<String, Object> guide = call(rpc, "backlog.createWiki", m("projectId", shop, "name", "Guide", "content", "text"));
		call(rpc, "backlog.createWiki", m("projectId", shop, "name", "Other", "content", "more"));
		assertEquals("text2", call(rpc, "backlog.updateWiki", m("id", guide.get("id"), "content", "text2")).get("content"));
		Map<String, Object> up = call(rpc, "backlog.uploadAttachment", m("name", "w.txt", "bits", "wiki".getBytes()));
		// addWikiAttachment answers with an array of attachment structs, whose ids
		// deleteWikiAttachment takes.
		Object[] added = list(rpc, "backlog.addWikiAttachment", m("id", guide.get("id"), "attachmentId", new Object[] { up.get("id") }));
		assertEquals("w.txt", ((Map<?, ?>) added[0]).get("name"));
		assertEquals("w.txt", call(rpc, "backlog.deleteWikiAttachment", ((Map<?, ?>) added[0]).get("id")).get("name"));
		assertEquals("Guide", call(rpc, "backlog.deleteWiki", m("id", guide.get("id"))).get("name"));
		assertTrue(fault(rpc, "backlog.createWiki", m("projectId", shop, "name", "Empty")).contains("required content"));
	}

	@Test
	public void customFieldsOfAProject() throws Exception {
		// SHOP's first issue type is used for both fields and for the issue below.
		Object type = ((Map<?, ?>) list(rpc, "backlog.getIssueTypes", shop)[0]).get("id");
		Object size = call(rpc, "backlog.admin.addCustomField", m("project_id", shop, "name", "Size", "type_id", 1, "issueTypes", new Object[] { type }))
				.get("id");
		call(rpc, "backlog.admin.addCustomField", m("project_id", shop, "name", "Weight", "type_id", 3, "issueTypes", new Object[] { type }));
		String fields = text(list(rpc, "backlog.getCustomFields", shop));
		assertTrue(fields, fields.contains("name=Size") && fields.contains("name=Weight"));
		// getCustomFields takes the project id bare or in a struct as projectId; a struct without
		// it faults.
		assertEquals(2, list(rpc, "backlog.getCustomFields", m("projectId", shop)).length);
		assertTrue(fault(rpc, "backlog.getCustomFields", m("name", "x")).contains("required project id"));
		// custom_fields is an array of structs, each holding a field id and its values; the result
		// lists the value set.
		Map<String, Object> sized = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "Sized", "issueTypeId", type, "custom_fields",
				new Object[] { m("id", size, "values", new Object[] { "big" }) }));
		assertTrue(text(sized.get("custom_fields")), text(sized.get("custom_fields")).contains("value=big"));
		sized = call(rpc, "backlog.updateIssue", m("key", sized.get("key"), "custom_fields", new Object[] { m("id", size, "values", new Object[] { "small" }) }));
		assertTrue(text(sized.get("custom_fields")), text(sized.get("custom_fields")).contains("value=small"));
	}

	@Test
	public void sharedFilesLinkedToAnIssue() throws Exception {
		// The shared files are made through the web actions, then their ids are read by SQL for
		// the link calls.
		app.post("/AddSharedDir.action", "projectKey=SHOP&dir=/&name=docs");
		app.upload("/AddSharedFile.action", Map.of("projectKey", "SHOP", "dir", "/docs/"), "Filedata", "a.txt", "abc".getBytes(), new LinkedHashMap<>());
		app.upload("/AddSharedFile.action", Map.of("projectKey", "SHOP", "dir", "/docs/"), "Filedata", "b.txt", "def".getBytes(), new LinkedHashMap<>());
		Integer fa = Integer.valueOf(app.one("SELECT id FROM shared_file WHERE project_id = ? AND name = 'a.txt'", shop));
		Integer fb = Integer.valueOf(app.one("SELECT id FROM shared_file WHERE project_id = ? AND name = 'b.txt'", shop));
		Map<String, Object> issue = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "Linked"));
		// linkSharedFile answers with the issue's linked files, so two after linking both, and one
		// left after unlinking b.
		assertEquals(2, list(rpc, "backlog.linkSharedFile", m("issue_id", issue.get("id"), "shared_file_id", new Object[] { fa, fb })).length);
		assertEquals("2", app.one("SELECT COUNT(*) FROM issue_shared_file_link WHERE issue_id = ?", issue.get("id")));
		assertEquals(1, list(rpc, "backlog.unlinkSharedFile", m("issue_id", issue.get("id"), "shared_file_id", new Object[] { fb })).length);
		assertTrue(fault(rpc, "backlog.linkSharedFile", m("issue_id", issue.get("id"))).contains("required shared file id"));
	}

	@Test
	public void importsKeepTheCreatorAndTimeGiven() throws Exception {
		Integer owner = (Integer) call(rpc, "backlog.getUser", "owner").get("id");
		// created is yyyyMMddHHmmss text with a time zone and comes back unchanged as created_on.
		Map<String, Object> imported = call(rpc, "backlog.importIssue", m("projectId", shop, "summary", "Imported", "created_user_id", owner,
				"created", "20200102030405", "created_timezone", "UTC"));
		assertEquals("20200102030405", imported.get("created_on"));
		Map<String, Object> updated = call(rpc, "backlog.importUpdateIssue", m("key", imported.get("key"), "summary", "Imported again",
				"updated_user_id", owner, "created", "20210102030405", "created_timezone", "UTC"));
		assertEquals("20210102030405", updated.get("updated_on"));
		Map<String, Object> wiki = call(rpc, "backlog.importWiki", m("projectId", shop, "name", "Old page", "content", "old", "created_user_id", owner,
				"created", "20200102030405", "created_timezone", "UTC"));
		// The stored page time begins with the same moment written in SQL form, so the given UTC
		// time is kept as given.
		assertTrue(app.one("SELECT created FROM page WHERE id = ?", wiki.get("id")).startsWith("2020-01-02 03:04:05"));
		assertTrue(fault(rpc, "backlog.importWiki", m("projectId", shop, "name", "No content")).contains("required content"));
	}

	@Test
	public void commitsUpdateTheIssueTheyName() throws Exception {
		Map<String, Object> issue = call(rpc, "backlog.createIssue", m("projectId", shop, "summary", "Fixed by a commit"));
		// The commit's comment is added to the issue; the revision is required, as the fault below
		// shows.
		call(rpc, "backlog.updateIssueByCommit", m("key", issue.get("key"), "comment", "fixed in r7", "revision", "7", "project_key", "SHOP", "statusId", 4));
		assertTrue(text(list(rpc, "backlog.getComments", issue.get("id"))).contains("content=fixed in r7"));
		assertTrue(fault(rpc, "backlog.updateIssueByCommit", m("key", issue.get("key"), "comment", "no revision", "project_key", "SHOP"))
				.contains("revision"));
		// pull requests need a repository: without one the call is refused first
		assertTrue(fault(rpc, "backlog.addPullRequest", m("summary", "x")).contains("required repository id"));
	}
}
