/*
 * Drives group management as the owner: the add and update forms, the asynchronous add, update and
 * member removal calls, the member list, and deletion. A BeforeClass step opens an ajax session,
 * filling session with cookies and ajax with the headers it returns; call() sends a form-encoded
 * POST with both. Users come from the shared user-admin helpers, and groups and users are looked
 * up by name within this space, so each test uses names of its own.
 */
package jp.co.cyrera.backlog.webwork.party;

import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.addUser;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.login;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.ok;
import static jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest.userRowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Groups: add, update, list members, remove a member, delete. */
public class PartyJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/** the owner's session opened by the auto-login cookie, and the CSRF token the app hands out with it */
	static final Map<String, String> session = new LinkedHashMap<>();

	/**
	 * Headers for ajax calls, as returned by app.ajaxSession.
	 */
	static final Map<String, String> ajax = new LinkedHashMap<>();

	@BeforeClass
	public static void autoLogin() throws Exception {
		// ajaxSession takes the cookie map to fill and returns the headers that every call() then
		// sends.
		ajax.putAll(app.ajaxSession(session));
	}

	static Response call(String path, String body) throws Exception {
		// The body must already be form-encoded; the saved headers and cookies go with every call.
		return app.send("POST", app.host(), path, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8),
				ajax, session);
	}

	@Test
	public void theAdministratorManagesAGroupAndItsMembers() throws Exception {
		// Both users are added the same way; hank also logs in once, so the member list below has
		// a last-login time for him.
		addUser(app, "gina", 94);
		login(app, "hank", addUser(app, "hank", 94));
		String gina = userRowId(app, "gina");
		String hank = userRowId(app, "hank");
		// The add form offers hank by his row id.
		assertTrue(ok(app.get("/EditPartyDisplayAddInput.action")).body.contains("value=\"" + hank + "\""));
		Response added = ok(call("/EditPartyAsyncAdd.action", "name=Design&userIds=" + gina));
		assertTrue(added.body, added.body.contains("\"name\":\"Design\""));
		String party = app.one("SELECT p.id FROM party p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.name = 'Design'", app.key);
		assertTrue(ok(app.get("/EditParty.action")).body.contains("data-id=\"" + party + "\""));

		ok(app.get("/EditPartyDisplayUpdateInput.action?party.id=" + party));
		// The update renames the group and adds hank alongside gina, so the list then counts 2
		// members.
		Response updated = ok(call("/EditPartyAsyncUpdate.action", "partyId=" + party + "&name=Design+team&userIds=" + hank));
		assertTrue(updated.body, updated.body.contains("\"name\":\"Design team\""));
		Response members = ok(app.get("/EditPartyListUserAsync.action?q.partyId=" + party));
		// (?s) lets .* cross lines, and [^}]* keeps the lastLogin match within hank's own object.
		assertTrue(members.body, members.body.contains("\"count\":2") && members.body.matches("(?s).*\"userId\":\"hank\"[^}]*\"lastLogin\":\"[^\"]+\".*"));

		ok(call("/EditPartyAsyncRemove.action", "partyId=" + party + "&userId=" + gina));
		// After gina is removed, one party_user row remains.
		assertEquals("1", app.one("SELECT COUNT(*) FROM party_user WHERE party_id = ?", Integer.valueOf(party)));

		// The delete page names the deleted group, and its party row is gone.
		assertTrue(ok(app.post("/EditPartyDelete.action", "party.id=" + party)).body.contains("Design team"));
		assertNull(app.one("SELECT id FROM party WHERE id = ?", Integer.valueOf(party)));
	}

	@Test
	public void theMemberListGivesWhoLastUpdatedEachMember() throws Exception {
		addUser(app, "ivy", 94);
		String ivy = userRowId(app, "ivy");
		ok(call("/EditPartyAsyncAdd.action", "name=Support&userIds=" + ivy));
		String party = app.one("SELECT p.id FROM party p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.name = 'Support'", app.key);
		String members = ok(app.get("/EditPartyListUserAsync.action?q.partyId=" + party)).body;
		String updatedBy = app.one("SELECT updated_user_id FROM users WHERE id = ?", Integer.valueOf(ivy));
		// updatedUserId must equal the users row's updated_user_id, written as a bare number
		// followed by a comma in the JSON.
		assertTrue(members, members.matches("(?s).*\"userId\":\"ivy\"[^}]*\"updatedUserId\":" + updatedBy + ",.*"));
	}

	@Test
	public void aGroupNeedsANameOfOneToTwentyCharactersAndAnAjaxCallItsToken() throws Exception {
		// An empty name and a 21-character name are both refused with 400.
		assertEquals(400, call("/EditPartyAsyncAdd.action", "name=").status);
		assertEquals(400, call("/EditPartyAsyncAdd.action", "name=" + "x".repeat(21)).status);
		Map<String, String> noToken = new LinkedHashMap<>();
		// Only the ajax header, without the token the session handed out; the request must not
		// succeed and must not create the group.
		noToken.put("X-Requested-With", "XMLHttpRequest");
		Response refused = app.send("POST", app.host(), "/EditPartyAsyncAdd.action", "application/x-www-form-urlencoded", "name=Ops".getBytes(), noToken, session);
		assertTrue(refused.toString(), refused.status != 200);
		assertNull(app.one("SELECT p.id FROM party p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.name = 'Ops'", app.key));
	}
}
