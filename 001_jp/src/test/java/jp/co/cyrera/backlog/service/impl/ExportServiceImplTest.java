/*
 * Exports issues as CSV through ExportServiceImpl without a web request. setUp gives the thread an
 * xwork ActionContext with a value stack and a Japanese text provider. It also builds one issue
 * with a project, a parent id and one comment, and wires the four export converters. Each test
 * asks for ids 1 and 5. The proxy IssueService returns the issue only for id 1, so a single data
 * line follows the header.
 */
package jp.co.cyrera.backlog.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.impl.ExportDateConverter;
import jp.co.cyrera.backlog.support.impl.ExportDatetimeConverter;
import jp.co.cyrera.backlog.support.impl.ExportListConverter;
import jp.co.cyrera.backlog.support.impl.ExportObjectConverter;
import jp.co.cyrera.backlog.util.TextProviderUtil;

import org.junit.Before;
import org.junit.Test;

public class ExportServiceImplTest {

	private ExportServiceImpl service = new ExportServiceImpl();

	@Before
	public void setUp() {
		// Each test gets a fresh context, which holds the value stack and the text provider cache
		// filled below.
		ActionContext.setContext(new ActionContext(new HashMap<Object, Object>()));
		ActionContext.getContext().setValueStack(new OgnlValueStack());
		// the cache TextProviderUtil.getTextProvider() reads
		ActionContext.getContext().put("localizedTextProvider", TextProviderUtil.getTextProvider(Locale.JAPANESE));
		Project project = new Project();
		project.setKey("PRJ");
		project.setName("Proj");
		User ann = new User();
		ann.setName("Ann");
		Comment comment = new Comment();
		comment.setContent("c1");
		comment.setCreatedUser(ann);
		final Issue issue = new Issue();
		issue.setId(1);
		issue.setProjectId(2);
		issue.setKeyId(3);
		issue.setProject(project);
		issue.setSummary("He said \"hi\"");
		issue.setDescription("a,b");
		issue.setParentIssueId(9);
		issue.setComments(Arrays.asList(comment));
		// Any other method, and getIssue for any id other than 1, answers null.
		service.setIssueService((IssueService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IssueService.class },
				(proxy, method, args) -> "getIssue".equals(method.getName()) && issue.getId().equals(args[0]) ? issue : null));
		service.setObjectConverter(new ExportObjectConverter());
		service.setDateConverter(new ExportDateConverter());
		service.setDatetimeConverter(new ExportDatetimeConverter());
		service.setListConverter(new ExportListConverter());
	}

	private String[] exportCsv(boolean useParentIssue) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		service.getExportCsv(new Integer[] { 1, 5 }, os, useParentIssue).doExport();
		// The bytes are decoded as Windows-31J and split on CRLF, the charset and line end the
		// export writes.
		return new String(os.toByteArray(), "Windows-31J").split("\r\n");
	}

	@Test
	public void csvHasHeaderAndOneQuotedLinePerFoundIssue() throws Exception {
		String[] lines = exportCsv(true);
		assertEquals(2, lines.length);
		// Every field is quoted. The line opens with id, project id, project name and key id, then
		// the issue key built from the project key and key id.
		assertTrue(lines[1], lines[1].startsWith("\"1\",\"2\",\"Proj\",\"3\",\"PRJ-3\","));
		// An embedded quote is doubled, and the comma stays inside its quoted field.
		assertTrue(lines[1], lines[1].contains(",\"He said \"\"hi\"\"\",\"a,b\","));
		// Parent id 9 precedes the comment field, which is written as [ Ann] c1 from the author's
		// name and the content.
		assertTrue(lines[1], lines[1].endsWith(",\"9\",\"[ Ann] c1\",\"\",\"\",\"\",\"\""));
	}

	@Test
	public void parentIssueColumnLeftOutWithoutSubtasking() throws Exception {
		String[] lines = exportCsv(false);
		// The header loses exactly one field, and 9 no longer appears before the comment field.
		assertEquals(exportCsv(true)[0].split(",").length - 1, lines[0].split(",").length);
		assertTrue(lines[1], lines[1].endsWith(",\"\",\"[ Ann] c1\",\"\",\"\",\"\",\"\""));
	}
}
