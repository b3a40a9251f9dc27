/*
 * Covers issue relations and small issue features against one shared app. These are parent and
 * child links with their limits, checklist toggles in a description guarded by the issue's updated
 * time, markup preview, stars on an issue URL and the owner's watch list. IssueData builds ISS
 * with parent-child issues enabled and the owner's Ajax session. Each test adds its own issues and
 * checks both responses and database rows.
 */
package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;
import jp.co.cyrera.backlog.webwork.user.UserAdminJobsTest;

/** Parent and child issues, checklist toggles and markup preview, stars, the watch list. */
public class ParentChildJobsTest {

	/**
	 * A class rule: all tests share one app and database.
	 */
	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static IssueData d;

	@BeforeClass
	public static void data() throws Exception {
		// Creates ISS and dev and installs the owner's Ajax session.
		d = new IssueData(app);
	}

	@Test
	public void childIssues() throws Exception {
		// the parent carries a custom field value
		app.post("/EditAttributeAdd.action", "attribute.projectId=" + d.projectId + "&attribute.attributeTypeId=1&attribute.label=Area&attribute.propertyJson=" + WebApp.enc("{\"uiType\":1}"));
		String template = d.ajax("/GetAddIssueTemplate.action", "projectId=" + d.projectId + "&issueTypeId=" + d.type).body;
		// The field name is attribute_<id>_1_<version>, e.g. id 5 and version 1 give
		// attribute_5_1_1.
		String area = "attribute_" + IssueData.find(template, "\"customField\":\\[\\{\"id\":(\\d+)") + "_1_" + IssueData.find(template, "\"customField\":\\[\\{[^}]*\"version\":(\\d+)");
		String token = IssueData.find(d.ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		// Release 2 is added with North in that field, to act as the parent.
		Response release = d.ajax("/AddIssueAddAjax.action", "issue.projectId=" + d.projectId + "&issue.issueTypeId=" + d.type
				+ "&issue.summary=Release+2&issue.priority=3&" + area + "=North&uploadSessionToken=" + token);
		String parent = d.id(IssueData.find(release.body, "\"issueKey\":\"([^\"]+)\""));
		String child = d.id(d.addIssue("Write notes"));
		String other = d.id(d.addIssue("Tag build"));
		// The answer carries the parent as it stands after the link is made.
		assertTrue(d.ajax("/AddChildIssue.action", "parentIssueId=" + parent + "&childIssueId=" + child).body.startsWith("{\"result\":true,\"updatedParentIssue\":{\"id\":" + parent));
		assertEquals(parent, app.one("SELECT parent_issue_id FROM issue WHERE id = ?", Integer.valueOf(child)));
		// one level only, and never the issue itself
		assertEquals("{\"result\":false}", d.ajax("/AddChildIssue.action", "parentIssueId=" + child + "&childIssueId=" + other).body);
		assertEquals("{\"result\":false}", d.ajax("/AddChildIssue.action", "parentIssueId=" + other + "&childIssueId=" + other).body);
		Response list = d.ajax("/GetChildIssueList.action", "parentIssueId=" + parent);
		// Only child is listed; other was never linked.
		assertTrue(list.body, list.body.startsWith("[{\"id\":" + child + ",") && !list.body.contains("Tag build"));
		Response children = d.ajax("/FindIssueByParentChild.action", "projectId=" + d.projectId + "&parentChildIssue=2");
		assertTrue(children.body, children.body.contains("Write notes") && !children.body.contains("Tag build"));
		// the issue list of the parent's children shows the parent with its custom field value
		Response json = app.get("/IssueJson.action?projectKey=ISS&condition.parentIssueId=" + parent);
		assertTrue(json.body, json.body.contains("\"parentIssue\":{\"projectId\"") && json.body.contains("\"value\":\"North\""));
	}

	@Test
	public void checklistAndPreview() throws Exception {
		String token = IssueData.find(d.ajax("/EditAttachmentAsyncNewToken.action", "").body, "\"uploadSessionToken\":\"([^\"]+)\"");
		// The description holds two unchecked items, at index 0 and 1.
		Response added = d.ajax("/AddIssueAddAjax.action", "issue.projectId=" + d.projectId + "&issue.issueTypeId=" + d.type
				+ "&issue.summary=Checks&issue.priority=3&issue.description=" + WebApp.enc("- [ ] one\n- [ ] two") + "&uploadSessionToken=" + token);
		String id = d.id(IssueData.find(added.body, "\"issueKey\":\"([^\"]+)\""));
		String updated = app.one("SELECT updated FROM issue WHERE id = ?", Integer.valueOf(id));
		// The stamp from the row is sent with .0 appended, in the same form as the stale request
		// below.
		Response r = app.post("/Checklist.action", "type=issue.description&id=" + id + "&index=1&checked=true&projectId=" + d.projectId + "&updated=" + WebApp.enc(updated + ".0"));
		// The toggle answers 204 with no body; index 1 ticks the second item.
		assertEquals(204, r.status);
		assertEquals("- [ ] one\n- [x] two", app.one("SELECT description FROM issue WHERE id = ?", Integer.valueOf(id)));
		// a toggle on a description read before that change conflicts
		Response stale = app.post("/Checklist.action", "type=issue.description&id=" + id + "&index=0&checked=true&projectId=" + d.projectId
				+ "&updated=2000-01-01+00:00:00.0");
		assertEquals(409, stale.status);
		// The refused toggle leaves the text unchanged.
		assertEquals("- [ ] one\n- [x] two", app.one("SELECT description FROM issue WHERE id = ?", Integer.valueOf(id)));
		// Markup with ''bold'' and an issue key; the preview turns the key into a link to the
		// issue page.
		Response preview = app.post("/ContentPreviewPreviewAjax.action", "target=i&projectId=" + d.projectId + "&text=" + WebApp.enc("''bold'' ISS-2"));
		// The expected JSON escapes every slash as \/ and every quote as \".
		assertEquals("{\"html\":\"<strong>bold<\\/strong> <a href=\\\"\\/backlog\\/view\\/ISS-2\\\">ISS-2<\\/a>\"}", preview.body);
	}

	@Test
	public void starsAndWatchList() throws Exception {
		String key = d.addIssue("Star me");
		String id = d.id(key);
		// Stars the full view URL of the issue.
		Response star = d.ajax("/AddStar.action", "projectId=" + d.projectId + "&url=" + WebApp.enc("http://" + app.host() + "/view/" + key) + "&title=" + key);
		// The star id is read from the answer, next to its title.
		String starId = IssueData.find(star.body, "\"id\":(\\d+),\"title\":\"" + key + "\"");
		String stars = app.get("/ListStar.action?url=" + WebApp.enc("http://" + app.host() + "/view/" + key)).body;
		// The list marks join true for the owner and leaves out passwords and mail addresses.
		assertTrue(stars, stars.contains("\"join\":true") && stars.contains("\"id\":" + starId) && !stars.contains("password") && !stars.contains("mailAddress"));
		// a user outside the project does not get them
		Map<String, String> eve = UserAdminJobsTest.login(app, "eve", UserAdminJobsTest.addUser(app, "eve", 94));
		// Sent with eve's cookies instead of the owner's.
		String hidden = app.request("GET", app.host(), "/ListStar.action?url=" + WebApp.enc("http://" + app.host() + "/view/" + key), null, eve).body;
		assertTrue(hidden, hidden.contains("\"stars\":[]"));
		// A non-http URL is refused with 403.
		assertEquals(403, d.ajax("/AddStar.action", "projectId=" + d.projectId + "&url=ftp%3A%2F%2Fx&title=x").status);
		assertEquals(204, d.ajax("/DeleteStar.action", "projectId=" + d.projectId + "&id=" + starId).status);
		// The deleted star's row is gone.
		assertEquals(null, app.one("SELECT id FROM star WHERE id = ?", Integer.valueOf(starId)));
		// The watch item answer pairs the owner's user id with the issue id.
		assertEquals("{\"userId\":" + d.ownerId + ",\"issueId\":" + id + "}", d.ajax("/AddToWatchList.action", "issueId=" + id).body);
		assertTrue(d.ajax("/UpdateWatchItemNote.action", "issueId=" + id + "&note=look").body.contains("\"note\":\"look\""));
		Response items = app.get("/GetWatchItemsHTML.action");
		assertTrue(items.body, items.body.contains(key + "</a> Star me <span class=\"note\">look</span>"));
		// Marking notices as checked answers success true.
		assertEquals("{ \"success\": true }", app.get("/MarkAsNoticeChecked.action").body);
		d.ajax("/DeleteFromWatchList.action", "issueId=" + id);
		// Once the issue is removed, the list renders as an empty ul.
		assertEquals("<ul id=\"watchItems\"></ul>", app.get("/GetWatchItemsHTML.action").body.trim());
	}
}
