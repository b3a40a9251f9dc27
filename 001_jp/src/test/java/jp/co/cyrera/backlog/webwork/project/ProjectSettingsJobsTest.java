package jp.co.cyrera.backlog.webwork.project;

import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.addProject;
import static jp.co.cyrera.backlog.webwork.project.ProjectJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** The settings of a project: categories, versions and issue types (job 41). */
public class ProjectSettingsJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static String project;

	@BeforeClass
	public static void addTheProject() throws Exception {
		project = addProject(app, "SET", "Settings");
	}

	/** posts a form and checks that its page says it is done */
	static void done(String path, String body) throws Exception {
		Response r = app.post(path, body);
		assertTrue(r.toString(), r.status == 200 && r.body.contains("id=\"done\""));
	}

	@Test
	public void categoriesAreAddedEditedDeletedAndListed() throws Exception {
		assertTrue(app.get("/EditComponentDisplayAddInput.action?component.projectId=" + project).body.contains("name=\"component.name\""));
		done("/EditComponentAdd.action", "component.projectId=" + project + "&component.name=Frontend");
		done("/EditComponentAdd.action", "component.projectId=" + project + "&component.name=Backend");
		String list = app.get("/EditComponent.action?projectId=" + project).body;
		String front = find(list, "data-id=\"(\\d+)\"><td>Frontend<");
		assertTrue(list, list.contains("<td>Backend</td>"));
		assertTrue(app.get("/EditComponentDisplayUpdateInput.action?component.id=" + front).body.contains("value=\"Frontend\""));
		done("/EditComponentUpdate.action", "component.id=" + front + "&component.name=Web");
		String back = find(app.get("/EditComponent.action?projectId=" + project).body, "data-id=\"(\\d+)\"><td>Backend<");
		done("/EditComponentDelete.action", "component.id=" + back);
		list = app.get("/EditComponent.action?projectId=" + project).body;
		assertTrue(list, list.contains("<td>Web</td>") && !list.contains("Backend"));
	}

	@Test
	public void versionsAreAddedEditedDeletedAndListedAndTheirDatesMustBeInOrder() throws Exception {
		done("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v1&version.startDate=2026/01/01&version.referenceDate=2026/02/01");
		done("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v2&version.description=Second");
		String list = app.get("/EditVersion.action?projectId=" + project).body;
		String v1 = find(list, "data-id=\"(\\d+)\"><td>v1</td><td>2026/01/01</td><td>2026/02/01</td>");
		String v2 = find(list, "data-id=\"(\\d+)\"><td>v2</td>");
		done("/EditVersionUpdate.action", "version.id=" + v1 + "&version.name=v1.0&version.archived=true");
		assertEquals("v1.0 1", app.one("SELECT CONCAT(name, ' ', archived) FROM version WHERE id = ?", v1));
		done("/EditVersionDelete.action", "version.id=" + v2);
		assertFalse(app.get("/EditVersion.action?projectId=" + project).body.contains("<td>v2</td>"));

		Response reversed = app.post("/EditVersionAdd.action", "version.projectId=" + project + "&version.name=v3&version.startDate=2026/03/01&version.referenceDate=2026/02/01");
		assertTrue(reversed.body, reversed.body.contains("data-field=\"version.startDate\"") && reversed.body.contains("name=\"version.name\""));
		assertEquals("0", app.one("SELECT COUNT(*) FROM version WHERE project_id = ? AND name = 'v3'", project));
	}

	@Test
	public void issueTypesAreAddedEditedDeletedAndListed() throws Exception {
		String form = app.get("/EditIssueTypeDisplayAddInput.action?issueType.projectId=" + project).body;
		String color = find(form, "name=\"issueType.color\" value=\"([^\"]+)\"");
		done("/EditIssueTypeAdd.action", "issueType.projectId=" + project + "&issueType.name=Incident&issueType.color=" + WebApp.enc(color));
		done("/EditIssueTypeAdd.action", "issueType.projectId=" + project + "&issueType.name=Chore&issueType.color=" + WebApp.enc(color));
		String list = app.get("/EditIssueType.action?projectId=" + project).body;
		String incident = find(list, "data-id=\"(\\d+)\"><td style=\"color:[^\"]*\">Incident<");
		String chore = find(list, "data-id=\"(\\d+)\"><td style=\"color:[^\"]*\">Chore<");
		done("/EditIssueTypeUpdate.action", "issueType.id=" + incident + "&issueType.name=Outage&issueType.color=" + WebApp.enc(color));
		done("/EditIssueTypeDelete.action", "issueType.id=" + chore + "&afterIssueTypeId=" + incident);
		list = app.get("/EditIssueType.action?projectId=" + project).body;
		assertTrue(list, list.contains(">Outage<") && !list.contains(">Chore<"));
	}
}
