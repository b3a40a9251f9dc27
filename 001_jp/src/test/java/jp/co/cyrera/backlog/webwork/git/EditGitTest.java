/*
 * Drives the web app through its actions to check that enabling Git for a project writes a git row
 * and creates a folder under the repository root. It also checks that adding, renaming, reordering
 * and deleting repositories keep the database rows and the bare folders in step, and that
 * disabling drops them. The static helpers are shared with the other git test classes. gitRoot
 * must wrap the app so the root property is set before the app starts, and gitProject and
 * addRepository post with the session the app holds. Both tests share one app and one root folder,
 * so each uses its own project key.
 */
package jp.co.cyrera.backlog.webwork.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/**
 * Git enabled for a project, configured and disabled; repositories added, edited, reordered and deleted, and
 * the project's git activities. The bare repositories are those of the git server stand-in under backlog.git.root.
 */
public class EditGitTest {

	/**
	 * Shared by both tests; the class rule below starts and stops it around the whole class.
	 */
	public static WebApp app = new WebApp(false, 5);

	/**
	 * Wraps the app in the root setup, so the property is set before the app rule's own start step
	 * runs.
	 */
	@ClassRule
	public static TestRule chain = gitRoot(app);

	/** the shared start, with the git stand-in's bare repositories in a folder of this run */
	public static TestRule gitRoot(WebApp app) {
		// RuleChain runs the outer rule's before step first and then nests the app inside it.
		return RuleChain.outerRule(new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				// A new temporary folder for each chain built, so each test class that calls
				// gitRoot pushes into its own repositories.
				System.setProperty("backlog.git.root", Files.createTempDirectory("git-root").toFile().getPath());
			}
		}).around(app);
	}

	/** the folder of this run's bare repositories */
	public static File root() {
		// Reads the property at each call, so it gives the folder of whichever chain last set it
		// in this JVM.
		return new File(System.getProperty("backlog.git.root"));
	}

	/** a project added through the project action, with Git enabled; returns its id */
	public static String gitProject(WebApp app, String key) throws Exception {
		// The summary is the key itself, so project SHOP is also named SHOP.
		app.post("/EditProjectAdd.action", "project.key=" + key + "&project.name=" + key + "&project.textFormattingRule=markdown");
		// Finds the new project's id by the app's space key and the project key; a null id means
		// the add failed, caught here before Git is enabled.
		String id = app.one("SELECT p.id FROM project p JOIN space s ON s.id = p.space_id WHERE s.space_key = ? AND p.project_key = ?", app.key, key);
		assertNotNull(id);
		Response enabled = app.post("/EditGitEnable.action", "projectKey=" + key);
		// The body is the assertion message, so a failure shows the page that came back.
		assertTrue(enabled.body, enabled.body.contains("id=\"gitEnabled\""));
		return id;
	}

	/**
	 * Posts the add form and checks for the added marker; the description is sent form-encoded, so
	 * for name web the '+' makes it "web code".
	 */
	public static void addRepository(WebApp app, String project, String name) throws Exception {
		Response added = app.post("/EditRepositoryAddComplete.action", "projectKey=" + project + "&repository.name=" + name
				+ "&repository.description=" + name + "+code");
		assertTrue(added.body, added.body.contains("id=\"repositoryAdded\""));
	}

	/**
	 * Pulls the hidden settingUpdated value out of an edit form; the edit posts below send it back
	 * encoded with WebApp.enc, read from a form fetched just before.
	 */
	static String settingUpdated(String form) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"repository.settingUpdated\" value=\"([^\"]+)\"").matcher(form);
		assertTrue(form, m.find());
		return m.group(1);
	}

	@Test
	public void gitIsEnabledConfiguredAndDisabledAndRepositoriesAreManaged() throws Exception {
		String project = gitProject(app, "SHOP");
		// Right after enabling, the row must hold type 2 and commit_issue_update 1, joined into
		// one string so a single query checks both.
		assertEquals("2 1", app.one("SELECT CONCAT(type, ' ', commit_issue_update) FROM git WHERE project_id = ?", project));
		// Enabling creates a folder named by the space key and then the project key under the
		// root.
		assertTrue(new File(root(), app.key + "/SHOP").isDirectory());
		assertTrue(app.get("/EditGit.action?projectKey=SHOP").body.contains("id=\"editGitList\""));
		assertTrue(app.get("/EditGitConfig.action?projectKey=SHOP").body.contains("name=\"git.commitIssueUpdate\" value=\"true\" checked"));
		app.post("/EditGitUpdate.action", "projectKey=SHOP"); // the box unticked: a browser sends no git.* field
		assertEquals("0", app.one("SELECT commit_issue_update FROM git WHERE project_id = ?", project));

		addRepository(app, "SHOP", "web");
		addRepository(app, "SHOP", "api");
		// Each added repository becomes a bare folder name.git with a HEAD file.
		assertTrue(new File(root(), app.key + "/SHOP/web.git/HEAD").isFile() && new File(root(), app.key + "/SHOP/api.git/HEAD").isFile());
		String web = app.one("SELECT id FROM repository WHERE project_id = ? AND name = 'web'", project);
		String api = app.one("SELECT id FROM repository WHERE project_id = ? AND name = 'api'", project);
		String list = app.get("/EditRepository.action?projectKey=SHOP").body;
		// Checks web by its clone path and api by its page link, one form of link for each
		// repository.
		assertTrue(list, list.contains("/git/SHOP/web.git") && list.contains("/git/SHOP/api\">api</a>"));
		String activities = app.get("/ActivitiesAsync.action?projectKey=SHOP").body;
		// The project's activity list is not empty and mentions api.
		assertTrue(activities, activities.contains("\"activities\": [{") && activities.contains("api"));
		// no push yet: the code answers its placeholder id
		assertEquals("{\"id\":-1}", app.get("/RepositoryActivityIdAsync.action?projectKey=SHOP&repoName=web").body);

		// The edit form of web is loaded by name and must show the current name.
		String form = app.get("/EditRepositoryEdit.action?projectKey=SHOP&repoName=web").body;
		assertTrue(form, form.contains("value=\"web\""));
		// Renames web to shop and changes the description, keeping the id; the settingUpdated
		// value comes from the form just fetched.
		Response edited = app.post("/EditComplete.action", "projectKey=SHOP&repository.id=" + web + "&repository.name=shop&repository.description=Shop"
				+ "&repository.settingUpdated=" + WebApp.enc(settingUpdated(form)));
		assertTrue(edited.body, edited.body.contains("id=\"repositoryEdited\""));
		// Matches only if both the new name and the new description are stored under web's id.
		assertEquals("Shop", app.one("SELECT description FROM repository WHERE id = ? AND name = 'shop'", web));
		// The rename moves the bare folder: shop.git exists and web.git is gone.
		assertTrue(new File(root(), app.key + "/SHOP/shop.git").isDirectory() && !new File(root(), app.key + "/SHOP/web.git").exists());

		Map<String, String> ajax = new LinkedHashMap<>();
		// The reorder action is called as Ajax, with this header, and answers 204 with no page.
		ajax.put("X-Requested-With", "XMLHttpRequest");
		// repositoryIds repeats, api before web, the reverse of the order they were added in; the
		// admin list must then show api's row first.
		Response ordered = app.send("POST", app.host(), "/EditDisplayOrderAsync.action", "application/x-www-form-urlencoded",
				("projectKey=SHOP&repositoryIds=" + api + "&repositoryIds=" + web).getBytes(), ajax, app.cookies);
		assertEquals(ordered.toString(), 204, ordered.status);
		String admin = app.get("/EditRepositoryList.action?projectKey=SHOP").body;
		assertTrue(admin, admin.indexOf("data-id=\"" + api + "\"") < admin.indexOf("data-id=\"" + web + "\""));

		// Deleting api removes both its row and its bare folder.
		assertTrue(app.post("/EditRepositoryDelete.action", "projectKey=SHOP&repository.id=" + api).body.contains("id=\"repositoryDeleted\""));
		assertNull(app.one("SELECT id FROM repository WHERE id = ?", api));
		assertFalse(new File(root(), app.key + "/SHOP/api.git").exists());

		app.post("/EditGitDisable.action", "projectKey=SHOP");
		// After disabling, the git row stays with type 1.
		assertEquals("1", app.one("SELECT type FROM git WHERE project_id = ?", project));
		// No repository row is left for the project, the renamed shop included.
		assertNull(app.one("SELECT id FROM repository WHERE project_id = ?", project));
		// The config page now shows the disabled block.
		assertTrue(app.get("/EditGitConfig.action?projectKey=SHOP").body.contains("id=\"gitDisabled\""));
	}

	@Test
	public void aRepositoryNameInUseIsRefusedAndAnUnknownProjectIsNotFound() throws Exception {
		String project = gitProject(app, "DUP");
		addRepository(app, "DUP", "one");
		addRepository(app, "DUP", "two");
		// A third add reusing the name one is refused, and the answer marks the repository.name
		// field.
		Response again = app.post("/EditRepositoryAddComplete.action", "projectKey=DUP&repository.name=one");
		assertTrue(again.body, again.body.contains("data-field=\"repository.name\""));
		String two = app.one("SELECT id FROM repository WHERE project_id = ? AND name = 'two'", project);
		// Renaming two to one is refused the same way, with the settingUpdated value taken from
		// two's own edit form.
		Response renamed = app.post("/EditComplete.action", "projectKey=DUP&repository.id=" + two + "&repository.name=one&repository.settingUpdated="
				+ WebApp.enc(settingUpdated(app.get("/EditRepositoryEdit.action?projectKey=DUP&repoName=two").body)));
		assertTrue(renamed.body, renamed.body.contains("data-field=\"repository.name\""));
		// Neither refusal added or lost a row: the project still has two.
		assertEquals("2", app.one("SELECT COUNT(*) FROM repository WHERE project_id = ?", project));
		// A project key with no project answers 404.
		assertEquals(404, app.get("/EditGit.action?projectKey=NOPE").status);
	}
}
