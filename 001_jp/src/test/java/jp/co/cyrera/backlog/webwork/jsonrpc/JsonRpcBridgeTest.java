/*
 * Drives the /JSON-RPC endpoint with raw HTTP posts that carry the owner's session cookies, and
 * checks each answer against the database or a later read call. A class-wide setup creates two
 * projects, SHOP and BOOK, and keeps their row ids in static fields that the tests pass as first
 * parameters. All tests share one app and one database, so names and orders one test writes stay
 * visible to the others. rpc builds the request envelope and fails on any non-200 status, result
 * also fails on an error member, and names flattens a list result into a comma-joined string for
 * compact comparisons. Some fixtures are made through the XML-RPC client of another test class.
 */
package jp.co.cyrera.backlog.webwork.jsonrpc;

import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.call;
import static jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest.m;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.xmlrpc.XmlRpcUserApiTest;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The JSON-RPC bridge at /JSON-RPC as the browser calls it, in the owner's session: option lists, display
 * orders, inline adds, wiki render and page-block edit, users and user properties; refused without a logged-in user.
 */
public class JsonRpcBridgeTest {

	/**
	 * One running app with its own space, shared by every test of the class; as a class rule it is
	 * started before the BeforeClass method, which already needs it.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Row id of the SHOP project, set once by projects() and null until it has run.
	 */
	static Integer shop;

	/**
	 * Row id of the BOOK project; with a second project, tests can check that a call scoped to one
	 * project ignores or refuses the other.
	 */
	static Integer book;

	@BeforeClass
	public static void projects() throws Exception {
		// Both projects are made through the same form post the browser uses; the keys must be
		// exactly SHOP and BOOK, since the lookups below select by them.
		app.post("/EditProjectAdd.action", "project.key=SHOP&project.name=Web+Shop");
		app.post("/EditProjectAdd.action", "project.key=BOOK&project.name=Book+Store");
		// Filtering the join on app.key keeps the lookup to this run's space; the single value
		// comes back as text, hence Integer.valueOf.
		shop = Integer.valueOf(app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'SHOP'", app.key));
		book = Integer.valueOf(app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = 'BOOK'", app.key));
	}

	/** one call in these cookies' session; the answer */
	static JSONObject rpc(Map<String, String> cookies, String method, Object params) throws Exception {
		// params is spliced raw into the JSON array, so callers pass already-encoded JSON: strings
		// with their quotes, numbers bare, lists in brackets, and an empty string gives
		// "params":[]. For example a SHOP id of 12 with "\"Cart\"" becomes
		// {"id":1,"method":"rpcService.addComponent","params":[12,"Cart"]}. A fresh header map is
		// sent each time, and the session comes only from the given cookie map.
		WebApp.Response r = app.send("POST", app.host(), "/JSON-RPC", "application/json",
				("{\"id\":1,\"method\":\"" + method + "\",\"params\":[" + params + "]}").getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>(), cookies);
		// Refusals come back inside a 200 JSON body, as the tests below show, so only a
		// transport-level failure stops here, with the body as the message.
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body);
	}

	/**
	 * Calls in the owner's session (app.cookies) and returns only the result member, failing with
	 * the whole answer as message if an error member is present; the result may be a JSONObject, a
	 * string, a boolean or JSONObject.NULL.
	 */
	static Object result(String method, Object params) throws Exception {
		JSONObject answer = rpc(app.cookies, method, params);
		assertTrue(answer.toString(), !answer.has("error"));
		return answer.get("result");
	}

	/** the names of a result list, in order */
	static String names(Object result) throws Exception {
		// Expects an object whose list member is an array of objects that each have a name; any
		// other shape throws from the cast or the getter.
		JSONArray list = ((JSONObject) result).getJSONArray("list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			// A comma goes before every name but the first, so [Cart, Payment] gives
			// "Cart,Payment" and an empty list gives "".
			b.append(b.length() == 0 ? "" : ",").append(list.getJSONObject(i).getString("name"));
		}
		return b.toString();
	}

	@Test
	public void optionListsAndInlineAdds() throws Exception {
		// Each add returns the new item as an object, and its id feeds the reorder calls below;
		// the issue type add also takes a colour.
		int cart = ((JSONObject) result("rpcService.addComponent", shop + ",\"Cart\"")).getInt("id");
		int pay = ((JSONObject) result("rpcService.addComponent", shop + ",\"Payment\"")).getInt("id");
		int v1 = ((JSONObject) result("rpcService.addVersion", shop + ",\"1.0\"")).getInt("id");
		int v2 = ((JSONObject) result("rpcService.addVersion", shop + ",\"2.0\"")).getInt("id");
		int defect = ((JSONObject) result("rpcService.addIssueType", shop + ",\"Defect\",\"#e30000\"")).getInt("id");
		// Before any reorder, the lists come back in the order the items were added.
		assertEquals("Cart,Payment", names(result("rpcService.getComponents", shop)));
		assertEquals("1.0,2.0", names(result("rpcService.getVersions", shop)));
		// Milestones are read from the same two versions just added, so both lists show 1.0,2.0.
		assertEquals("1.0,2.0", names(result("rpcService.getMilestones", shop)));
		// Checked with contains only, so any other issue types the project has do not matter.
		assertTrue(names(result("rpcService.getIssueTypes", shop)).contains("Defect"));
		// The getAll variants take a JSON array of project ids and return one list over all of
		// them, here expected to hold just Cart and Payment.
		JSONArray all = ((JSONObject) result("rpcService.getAllComponents", "[" + shop + "," + book + "]")).getJSONArray("list");
		assertEquals(2, all.length());
		assertTrue(all.toString().contains("\"name\":\"Payment\""));
		assertTrue(result("rpcService.getAllVersions", "[" + shop + "]").toString().contains("\"name\":\"2.0\""));
		assertTrue(result("rpcService.getAllIssueTypes", "[" + shop + "]").toString().contains("\"name\":\"Defect\""));

		// A reorder takes the full id list in the wanted order; the read that follows shows
		// Cart,Payment turned into Payment,Cart.
		result("rpcService.changeComponentDisplayOrder", shop + ",[" + pay + "," + cart + "]");
		assertEquals("Payment,Cart", names(result("rpcService.getComponents", shop)));
		result("rpcService.changeVersionDisplayOrder", shop + ",[" + v2 + "," + v1 + "]");
		assertEquals("2.0,1.0", names(result("rpcService.getVersions", shop)));
		// Only the one new type's id is passed, and the check is only that it now comes first.
		result("rpcService.changeIssueTypeDisplayOrder", shop + ",[" + defect + "]");
		assertTrue(names(result("rpcService.getIssueTypes", shop)).startsWith("Defect"));
		// This call takes no project id, only the project ids in order; the SQL counts 1 only if
		// SHOP's display_order is now greater than BOOK's.
		result("rpcService.changeProjectDisplayOrder", "[" + book + "," + shop + "]");
		assertEquals("1", app.one("SELECT COUNT(*) FROM project WHERE id = ? AND display_order > (SELECT display_order FROM project WHERE id = ?)", shop, book));
	}

	@Test
	public void listItemsAddedToACustomField() throws Exception {
		// The custom field is created through the XML-RPC admin API with the owner's credentials,
		// holding the single item "a" and limited to BOOK's first issue type.
		XmlRpcClient xml = XmlRpcUserApiTest.client(app, app.owner, app.password);
		Object type = app.one("SELECT id FROM issue_type WHERE project_id = ? ORDER BY id LIMIT 1", book);
		Map<String, Object> pick = call(xml, "backlog.admin.addCustomField", m("project_id", book, "name", "Pick", "type_id", 5,
				"items", new Object[] { "a" }, "issueTypes", new Object[] { Integer.valueOf(type.toString()) }));
		// the field's last update as the browser knows it
		long updated = java.sql.Timestamp.valueOf(app.one("SELECT updated FROM attribute WHERE id = ?", pick.get("id"))).getTime();
		// Params are project id, attribute id, new item and the update time in epoch milliseconds;
		// the answer is a string that holds the field's items, now with "b", and the stored
		// property_json shows the item was saved.
		String added = (String) result("rpcService.addListAttribute", book + "," + pick.get("id") + ",\"b\"," + updated);
		assertTrue(added, added.contains("\"b\""));
		assertTrue(app.one("SELECT property_json FROM attribute WHERE id = ?", pick.get("id")).contains("\"b\""));
		// an attribute of another project gets nothing
		assertEquals(JSONObject.NULL, result("rpcService.addListAttribute", shop + "," + pick.get("id") + ",\"c\",0"));
	}

	@Test
	public void wikiRenderedAndAPageBlockEdited() throws Exception {
		// render takes wiki text and an optional project key; two pairs of single quotes mark
		// bold, and without a project the output is exactly the strong element.
		assertEquals("<strong>bold</strong>", result("rpcService.render", "\"''bold''\""));
		// With a project key the output is only required to contain the bold element, leaving room
		// for anything else the project context adds.
		assertTrue(result("rpcService.render", "\"''in a project''\",\"SHOP\"").toString().contains("<strong>in a project</strong>"));

		XmlRpcClient xml = XmlRpcUserApiTest.client(app, app.owner, app.password);
		// The page is made over XML-RPC with two headings, each starting a block of its own.
		call(xml, "backlog.createWiki", m("projectId", shop, "name", "Blocks", "content", "* First\nold text\n* Second\nmore\n"));
		JSONObject page = (JSONObject) result("rpcService.getPage", shop + ",\"Blocks\"");
		// The page's updated member is a serialised date whose time field is epoch milliseconds;
		// the same number is sent back as the version the caller last saw.
		long updated = page.getJSONObject("updated").getLong("time");
		// Arguments are project, page id, heading kind, an index from 0 and that time; block h1 at
		// index 0 runs from "* First" up to, not including, "* Second".
		String block = (String) result("rpcService.getPageBlock", shop + "," + page.getInt("id") + ",\"h1\",0," + updated);
		assertTrue(block, block.startsWith("* First") && !block.contains("Second"));
		// Replacing block 0 rewrites only its lines, so "* Second\nmore\n" stays unchanged after
		// it; the \\n in the Java source becomes \n inside the JSON string.
		result("rpcService.updatePageBlock", shop + "," + page.getInt("id") + ",\"h1\",0,\"* First\\nnew text\"," + updated + ",false");
		assertEquals("* First\nnew text\n* Second\nmore\n", ((JSONObject) result("rpcService.getPage", shop + ",\"Blocks\"")).getString("content"));
		// a time that is not the page's last update (another user saved it since) is refused
		JSONObject stale = rpc(app.cookies, "rpcService.updatePageBlock", shop + "," + page.getInt("id") + ",\"h1\",0,\"x\"," + (updated - 60000) + ",false");
		// The same error code that a call without a logged-in user gets below.
		assertEquals(490, stale.getJSONObject("error").getInt("code"));
	}

	@Test
	public void usersAndUserProperties() throws Exception {
		// Looks a user up by login id; the answer carries the userId back.
		assertEquals("owner", ((JSONObject) result("rpcService.getUser", "\"owner\"")).getString("userId"));
		// The tests create no other users, so each user list holds just the owner's display name.
		assertEquals("Owner", names(result("rpcService.getAvailableUsers", "")));
		assertEquals("Owner", names(result("rpcService.getAllCreatedUsers", "")));
		assertTrue(names(result("rpcService.getAllAssignerUsers", "")).contains("Owner"));
		// One issue in BOOK makes the owner its creator; no assignee is given, so BOOK's assigner
		// list stays empty.
		XmlRpcUserApiTest.call(XmlRpcUserApiTest.client(app, app.owner, app.password), "backlog.createIssue",
				m("projectId", book, "summary", "Mine"));
		assertEquals("Owner", names(result("rpcService.getCreatedUsers", "[" + book + "]")));
		assertEquals("", names(result("rpcService.getAssignerUsers", "[" + book + "]")));
		// Party id 0 matches no group and gives an empty list rather than an error.
		assertEquals("", names(result("rpcService.getUsersByPartyId", "0")));

		// Two keys are set so that the reads below show each key keeps its own value.
		result("rpcService.setUserProperty", "\"issueListView\",\"compact\"");
		result("rpcService.setUserProperty", "\"theme\",\"dark\"");
		assertEquals("compact", result("rpcService.getUserProperty", "\"issueListView\""));
		assertEquals("dark", result("rpcService.getUserProperty", "\"theme\""));
	}

	@Test
	public void aCallWithoutALoggedInUserIsRefused() throws Exception {
		// An empty cookie map carries neither a session nor a remember-me cookie; the refusal is a
		// JSON error with code 490 and message "Timeout." rather than an HTTP error status.
		JSONObject refused = rpc(new LinkedHashMap<>(), "rpcService.getComponents", shop);
		assertEquals(490, refused.getJSONObject("error").getInt("code"));
		assertEquals("Timeout.", refused.getJSONObject("error").getString("msg"));
		// a remembered login signs the caller in again; an unknown one gets nothing
		Map<String, String> remembered = new LinkedHashMap<>();
		// Logging in with autoLogin fills the map with the session cookie and the autoid cookie.
		app.request("POST", app.host(), "/Login.action", "userId=owner&autoLogin=true&password=" + WebApp.enc(app.password), remembered);
		// Dropping JSESSIONID leaves only the remember-me cookie, so the next call has to sign in
		// from it.
		remembered.remove("JSESSIONID");
		assertEquals("Cart2", ((JSONObject) rpc(remembered, "rpcService.addComponent", book + ",\"Cart2\"").get("result")).getString("name"));
		// An autoid value that matches no stored login gives a null result, not the error that the
		// empty cookie map got.
		Map<String, String> unknown = new LinkedHashMap<>(Map.of("autoid", "unknown"));
		assertEquals(JSONObject.NULL, rpc(unknown, "rpcService.getComponents", book).get("result"));
		// the sign-up form's key check is not guarded: a taken key is refused, a free one allowed
		assertEquals(false, rpc(new LinkedHashMap<>(), "spaceOrderRpcService.canCreateSpaceOrder", "\"" + app.key + "\"").get("result"));
		assertEquals(true, rpc(new LinkedHashMap<>(), "spaceOrderRpcService.canCreateSpaceOrder", "\"free" + app.key + "\"").get("result"));
	}
}
