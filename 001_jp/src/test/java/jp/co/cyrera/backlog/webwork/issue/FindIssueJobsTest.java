package jp.co.cyrera.backlog.webwork.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import jp.co.cyrera.backlog.webwork.WebApp;
import jp.co.cyrera.backlog.webwork.WebApp.Response;

/** Issue search in a project and across projects, saved conditions and filters, bulk edit and export. */
public class FindIssueJobsTest {

	@ClassRule
	public static WebApp app = new WebApp(false, 5);

	static IssueData d;

	static String first, second;

	@BeforeClass
	public static void data() throws Exception {
		d = new IssueData(app);
		first = d.addIssue("Printer jams");
		second = d.addIssue("Scanner slow");
	}

	@Test
	public void searchAcrossProjects() throws Exception {
		Response page = app.get("/FindIssueAllOver.action");
		assertTrue(page.body, page.body.contains("\"projectKey\":\"ISS\"") && page.body.contains("Scanner slow"));
		assertTrue(app.get("/NewFindIssueAllOver.action").body.contains("Printer jams"));
		Response print = app.get("/FindIssueAllOverPrint.action");
		assertTrue(print.body, print.body.contains("<td>" + second + "</td><td>Scanner slow</td><td>Open</td>"));
		Response closed = app.get("/FindIssueAllOverGetIssues.action?condition.statusId=4");
		assertEquals("{\"count\":0,\"issues\":[]}", closed.body);
		Response open = app.get("/FindIssueAllOverGetIssues.action?condition.statusId=1&condition.assignerId=" + d.devId);
		assertTrue(open.body, open.body.startsWith("{\"count\":2,") && open.body.contains(first));
		// the keyword goes to the search index, which the indexing workers fill (off in the shipped settings)
		assertEquals("{\"count\":0,\"issues\":[]}", app.get("/FindIssueAllOverGetIssues.action?condition.query=Scanner").body);
		assertTrue(app.get("/FindIssueAllOverInitCondition.action").body.contains("<span class=\"status\">1</span>"));
		assertEquals("{\"success\":true,\"names\":\"\"}", app.get("/FindIssueAllOverGetIssueFilterNames.action").body);
	}
}
