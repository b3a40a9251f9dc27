/*
 * Tests a project's settings pages: categories, versions, issue types, the theme with its icon and
 * header image, custom fields and stamps. One project, added once in addTheProject, holds all of
 * them, so the tests use names that do not clash and check only their own rows. done posts a form
 * and expects the done page. Lists are read back as HTML, where each row carries its id in
 * data-id, and find takes those ids out for the next edit or delete.
 */
package jp.co.cyrera.backlog.webwork.project;

import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The settings of a project: categories, versions and issue types. */
public class ProjectSettingsJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Id of the SET project, set once before any test, and read by every test and by addField's
	 * callers.
	 */
	static String project;

	/**
	 * Runs inside the ClassRule, so the app is already up when the project is added.
	 */
	@BeforeClass
	public static void addTheProject() throws Exception {
		project = addProject(app, "SET", "Settings");
	}

	/** posts a form and checks that its page says it is done */
	static void done(String path, String body) throws Exception {
		// Any status other than 200, or a page without the done marker, fails with the whole
		// response as the message.
		Response r = app.post(path, body);
		assertTrue(r.toString(), r.status == 200 && r.body.contains("id=\"done\""));
	}

	@Test
	public void categoriesAreAddedEditedDeletedAndListed() throws Exception {
		assertTrue(app.get("/EditComponentDisplayAddInput.action?component.projectId=" + project).body.contains("name=\"component.name\""));
		done("/EditComponentAdd.action", "component.projectId=" + project + "&component.name=Frontend");
		done("/EditComponentAdd.action", "component.projectId=" + project + "&component.name=Backend");
		String list = app.get("/EditComponent.action?projectId=" + project).body;
		// A row is matched by the name in its first cell, and its id comes from data-id.
		String front = find(list, "data-id=\"(\\d+)\"><td>Frontend<");
		assertTrue(list, list.contains("<td>Backend</td>"));
		assertTrue(app.get("/EditComponentDisplayUpdateInput.action?component.id=" + front).body.contains("value=\"Frontend\""));
		done("/EditComponentUpdate.action", "component.id=" + front + "&component.name=Web");
		String back = find(app.get("/EditComponent.action?projectId=" + project).body, "data-id=\"(\\d+)\"><td>Backend<");
		done("/EditComponentDelete.action", "component.id=" + back);
		list = app.get("/EditComponent.action?projectId=" + project).body;
		// Web has replaced Frontend, and Backend is gone from the whole page.
		assertTrue(list, list.contains("<td>Web</td>") && !list.contains("Backend"));
	}

	@Test
	public void versionsAreAddedEditedDeletedAndListedAndTheirDatesMustBeInOrder() throws Exception {
		// The list shows start and reference dates in the same slash format the form takes.
		done("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v1&version.startDate=2026/01/01&version.referenceDate=2026/02/01");
		// A version with a description and neither date is also accepted.
		done("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v2&version.description=Second");
		String list = app.get("/EditVersion.action?projectId=" + project).body;
		String v1 = find(list, "data-id=\"(\\d+)\"><td>v1</td><td>2026/01/01</td><td>2026/02/01</td>");
		String v2 = find(list, "data-id=\"(\\d+)\"><td>v2</td>");
		// archived=true is stored as 1, read back through CONCAT.
		done("/EditVersionUpdate.action", "version.id=" + v1 + "&version.name=v1.0&version.archived=true");
		assertEquals("v1.0 1", app.one("SELECT CONCAT(name, ' ', archived) FROM version WHERE id = ?", v1));
		done("/EditVersionDelete.action", "version.id=" + v2);
		assertFalse(app.get("/EditVersion.action?projectId=" + project).body.contains("<td>v2</td>"));

		// A start date later than the reference date is refused. The form comes back marking
		// version.startDate, and no v3 row is stored.
		Response reversed = app.post("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v3&version.startDate=2026/03/01&version.referenceDate=2026/02/01");
		assertTrue(reversed.body, reversed.body.contains("data-field=\"version.startDate\"") && reversed.body.contains("name=\"version.name\""));
		assertEquals("0", app.one("SELECT COUNT(*) FROM version WHERE project_id = ? AND name = 'v3'", project));
	}

	@Test
	public void issueTypesAreAddedEditedDeletedAndListed() throws Exception {
		String form = app.get("/EditIssueTypeDisplayAddInput.action?issueType.projectId=" + project).body;
		// The add form's default color is reused for every type and is URL-encoded into the form
		// body.
		String color = find(form, "name=\"issueType.color\" value=\"([^\"]+)\"");
		done("/EditIssueTypeAdd.action", "issueType.projectId=" + project + "&issueType.name=Incident&issueType.color=" + WebApp.enc(color));
		done("/EditIssueTypeAdd.action", "issueType.projectId=" + project + "&issueType.name=Chore&issueType.color=" + WebApp.enc(color));
		String list = app.get("/EditIssueType.action?projectId=" + project).body;
		// Each row's cell carries its color as a style, matched loosely.
		String incident = find(list, "data-id=\"(\\d+)\"><td style=\"color:[^\"]*\">Incident<");
		String chore = find(list, "data-id=\"(\\d+)\"><td style=\"color:[^\"]*\">Chore<");
		done("/EditIssueTypeUpdate.action", "issueType.id=" + incident + "&issueType.name=Outage&issueType.color=" + WebApp.enc(color));
		// Deleting Chore names the remaining type in afterIssueTypeId.
		done("/EditIssueTypeDelete.action", "issueType.id=" + chore + "&afterIssueTypeId=" + incident);
		list = app.get("/EditIssueType.action?projectId=" + project).body;
		assertTrue(list, list.contains(">Outage<") && !list.contains(">Chore<"));
	}

	/**
	 * Makes a blank RGB PNG of the given size in memory, ready to upload.
	 */
	static byte[] png(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void themeIconAndHeaderImageAreSavedAndServed() throws Exception {
		assertTrue(app.get("/EditThemeEdit.action?projectKey=SET").body.contains("name=\"themeType\""));
		Map<String, String> form = new LinkedHashMap<>();
		form.put("project.id", project);
		form.put("icon", "original");
		form.put("themeType", "2");
		form.put("headerBackgroundColorUse", "true");
		form.put("headerBackgroundColor", "#336699");
		// The icon goes up in the img part with icon set to original. The reply shows the icon URL
		// with a t parameter after the project id.
		Response icon = app.upload("/EditThemeUpdate.action", form, "img", "icon.png", png(120, 90), new LinkedHashMap<>());
		assertTrue(icon.body, icon.body.contains("id=\"icon\" src=\"/backlog/ProjectIcon.action?iconId=" + project + "&t="));
		assertEquals("2 #336699", app.one("SELECT CONCAT(theme_type, ' ', header_background_color) FROM project_theme WHERE project_id = ?", project));
		Response served = app.get("/ProjectIcon.action?iconId=" + project);
		assertEquals(served.contentType, 200, served.status);
		// The 120 by 90 upload is served 60 pixels wide.
		assertEquals(60, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(served.bytes)).getWidth());

		// Choosing the preset icon 02 with headerImage true is refused while the project has no
		// header image and the file is empty.
		form.put("icon", "02");
		form.put("headerImage", "true");
		// a header image is asked for when the project has none
		Response none = app.upload("/EditThemeUpdate.action", form, "headerImageFile", "", new byte[0], new LinkedHashMap<>());
		assertTrue(none.body, none.body.contains("The header image file is empty."));
		// header_image stays false, in whichever of 0, f or false the database prints it.
		assertTrue(app.one("SELECT header_image FROM project_theme WHERE project_id = ?", project).matches("0|f|false"));
		// A 300 by 40 header is stored and served 300 wide, and the icon becomes the preset path.
		Response header = app.upload("/EditThemeUpdate.action", form, "headerImageFile", "header.png", png(300, 40), new LinkedHashMap<>());
		assertTrue(header.body, header.body.contains("id=\"headerImage\""));
		assertEquals("project_icons/02.png", app.one("SELECT icon FROM project WHERE id = ?", project));
		assertEquals(300, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(app.get("/ProjectHeaderImageImage.action?projectId=" + project).bytes)).getWidth());
		// once stored, the header image is kept when the form is saved again without a file
		form.put("themeType", "3");
		Response again = app.upload("/EditThemeUpdate.action", form, "headerImageFile", "", new byte[0], new LinkedHashMap<>());
		// Saving again with themeType 3 and no file succeeds, and header_image reads 1.
		assertTrue(again.body, again.body.contains("The theme has been saved."));
		assertEquals("3 1", app.one("SELECT CONCAT(theme_type, ' ', header_image) FROM project_theme WHERE project_id = ?", project));
		assertEquals(300, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(app.get("/ProjectHeaderImageImage.action?projectId=" + project).bytes)).getWidth());

		form.put("icon", "original");
		form.remove("headerImage");
		// With icon original again and an empty img file, the form is refused and the preset icon
		// stays.
		Response empty = app.upload("/EditThemeUpdate.action", form, "img", "empty.png", new byte[0], new LinkedHashMap<>());
		assertTrue(empty.body, empty.body.contains("class=\"error\""));
		assertEquals("project_icons/02.png", app.one("SELECT icon FROM project WHERE id = ?", project));
	}

	/**
	 * Adds a required field of the given type with its property JSON URL-encoded. Returns the id
	 * of the list row matched by data-type and label.
	 */
	static String addField(String project, int type, String label, String json) throws Exception {
		done("/EditAttributeAdd.action", "attribute.projectId=" + project + "&attribute.attributeTypeId=" + type + "&attribute.label=" + label
				+ "&attribute.required=true&attribute.propertyJson=" + WebApp.enc(json));
		return find(app.get("/EditAttribute.action?projectId=" + project).body, "data-id=\"(\\d+)\" data-type=\"" + type + "\"><td>" + label + "<");
	}

	@Test
	public void customFieldsOfEachTypeAreAddedEditedDeletedListedAndCopied() throws Exception {
		assertTrue(app.get("/EditAttributeDisplayAddInput.action?attribute.projectId=" + project + "&attribute.attributeTypeId=4").body
				.contains("name=\"attribute.propertyJson\""));
		// Types 1 to 4 each get a property JSON of their own shape. The ids of all but Due are
		// kept for the edit, delete and copy steps.
		String text = addField(project, 1, "Note", "{\"uiType\":1}");
		String hours = addField(project, 2, "Hours", "{\"min\":0,\"max\":10,\"unit\":\"h\"}");
		addField(project, 3, "Due", "{\"initialValueType\":0,\"initialShift\":0}");
		String size = addField(project, 4, "Size", "{\"uiType\":1,\"seq\":2,\"items\":[{\"id\":1,\"label\":\"S\",\"displayOrder\":0},{\"id\":2,\"label\":\"L\",\"displayOrder\":1}]}");
		Response list = app.get("/EditAttributeListAsync.action?projectId=" + project);
		assertTrue(list.body, list.body.contains("\"Note\"") && list.body.contains("\"Hours\"") && list.body.contains("\"Due\"") && list.body.contains("\"Size\""));

		String edit = app.get("/EditAttributeDisplayUpdateInput.action?attribute.id=" + text).body;
		assertTrue(edit, edit.contains("value=\"Note\""));
		// The update sends back the updated value read from the edit form, URL-encoded. It renames
		// the field and changes its uiType.
		done("/EditAttributeUpdate.action", "attribute.id=" + text + "&attribute.updated=" + WebApp.enc(find(edit, "name=\"attribute.updated\" value=\"([^\"]+)\"")) + "&attribute.label=Remark&attribute.useIssueType=false&attribute.propertyJson=" + WebApp.enc("{\"uiType\":2}"));
		assertEquals("Remark", app.one("SELECT label FROM attribute WHERE id = ?", text));
		done("/EditAttributeDelete.action", "attribute.id=" + hours);
		assertFalse(app.get("/EditAttribute.action?projectId=" + project).body.contains(">Hours<"));

		String other = addProject(app, "COPY", "Copy");
		// Copying Size into COPY makes it that project's only field, so a single-row query finds
		// it.
		Response copied = app.post("/CopyAsync.action", "projectId=" + other + "&fromProjectId=" + project + "&attributeIds=" + size);
		assertTrue(copied.body, copied.body.startsWith("{\"success\":true"));
		assertEquals("Size", app.one("SELECT label FROM attribute WHERE project_id = ?", other));
		assertTrue(app.get("/ProjectAsync.action?projectId=" + other).body.startsWith("["));
	}

	@Test
	public void aCustomFieldWithoutItsIssueTypesOrWithAWrongRangeIsRefused() throws Exception {
		Response noTypes = app.post("/EditAttributeAdd.action", "attribute.projectId=" + project + "&attribute.attributeTypeId=1&attribute.label=X"
				+ "&attribute.useIssueType=true&attribute.propertyJson=" + WebApp.enc("{\"uiType\":1}"));
		// useIssueType true with no issue type is refused on useIssueType. A min of 5 above a max
		// of 1 is refused on property.numberBegin, and neither field is stored.
		assertTrue(noTypes.body, noTypes.body.contains("data-field=\"useIssueType\""));
		Response range = app.post("/EditAttributeAdd.action", "attribute.projectId=" + project + "&attribute.attributeTypeId=2&attribute.label=Y"
				+ "&attribute.useIssueType=false&attribute.propertyJson=" + WebApp.enc("{\"min\":5,\"max\":1}"));
		assertTrue(range.body, range.body.contains("data-field=\"property.numberBegin\""));
		assertEquals("0", app.one("SELECT COUNT(*) FROM attribute WHERE project_id = ? AND label IN ('X', 'Y')", project));
	}

	@Test
	public void stampsAreAddedListedAndDeleted() throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("projectId", project);
		// Stamps go up as the Filedata part. The reply marks a custom stamp and gives its id and
		// its URL, whose escaped slashes are turned back before the path is opened.
		Response one = app.upload("/AddStamp.action", form, "Filedata", "one.png", png(64, 64), new LinkedHashMap<>());
		assertTrue(one.body, one.body.contains("\"customStamp\":true"));
		String first = find(one.body, "\"id\":(\\d+)");
		assertEquals("image/png", app.get(find(one.body.replace("\\/", "/"), "\"url\":\"/backlog(/stamp/[^\"]+)\"")).contentType);
		app.upload("/AddStamp.action", form, "Filedata", "two.png", png(32, 32), new LinkedHashMap<>());
		Response list = app.get("/GetStamps.action?projectId=" + project);
		// split with limit -1 keeps trailing empty parts, so the part count minus one counts the
		// marker. Two stamps give three parts.
		assertEquals(list.body, 2, list.body.split("\"customStamp\":true", -1).length - 1);
		assertEquals(204, app.post("/DeleteStamp.action", "stampId=" + first).status);
		// The trailing comma keeps an id such as 12 from matching 123.
		assertFalse(app.get("/GetStamps.action?projectId=" + project).body.contains("\"id\":" + first + ","));
		// Without projectId the stamp list is 400.
		assertEquals(400, app.get("/GetStamps.action").status);
	}
}
