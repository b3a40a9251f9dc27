/*
 * Renders wiki text to HTML with a BacklogTextRenderingEngine wrapped around a BasicWikiEngine and
 * compares the whole output. engine() registers EscapeStartFilter as a before filter against
 * HtmlEscapeFilter and EscapeEndFilter as an after filter against LineBreakFilter. Each test
 * builds its own engine.
 */
package jp.co.cyrera.backlog.service.wiki.impl;

import static org.junit.Assert.assertEquals;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.BasicWikiEngine;
import jp.co.cyrera.backlog.service.wiki.EscapeEndFilter;
import jp.co.cyrera.backlog.service.wiki.EscapeStartFilter;
import jp.co.cyrera.loom.filter.impl.HtmlEscapeFilter;
import jp.co.cyrera.loom.filter.impl.LineBreakFilter;

import org.junit.Test;

/**
 * Backlog wiki notation rendered to HTML through the engine as the web app assembles it.
 */
public class BacklogTextRenderingEngineTest {

	private BacklogTextRenderingEngine engine() {
		BasicWikiEngine wiki = new BasicWikiEngine();
		wiki.addBeforeFilter(HtmlEscapeFilter.class, new EscapeStartFilter());
		wiki.addAfterFilter(LineBreakFilter.class, new EscapeEndFilter());
		BacklogTextRenderingEngine engine = new BacklogTextRenderingEngine();
		engine.setWikiEngine(wiki);
		return engine;
	}

	@Test
	public void rendersWikiNotation() {
		// The sample mixes CRLF and LF line ends, a table row ending in h, nested and numbered
		// lists, inline styles, a &br; break, raw angle brackets and a link. The doubled backslash
		// stops the last * from starting a heading.
		String text = "* Title\r\n|a|b|h\n|1|2|\n- one\n-- two\n+ three\n''bold'' '''it''' %%old%% a&br;b <x>\n"
				+ "[[Site:http://example.com/]] \\\\* not a heading";
		// The raw <x> comes out escaped while the generated tags stay intact, and the trailing h
		// turns the first table row into th cells.
		assertEquals("<h1>Title</h1>\n"
				+ "<table class=\"loom_table\"><tr><th>a</th><th>b</th></tr><tr><td>1</td><td>2</td></tr></table>\n"
				+ "<ul><li>one<ul><li>two</li></ul></li></ul><ol><li>three</li></ol>\n"
				+ "<strong>bold</strong> <em>it</em> <del>old</del> a<br />b &lt;x&gt;<br />\n"
				+ "<a href=\"http://example.com/\">Site</a> * not a heading",
				engine().render(text, new BacklogFilterContext()));
	}

	@Test
	public void wrapsH1SectionsAndNumbersChecklists() {
		BacklogFilterContext ctx = new BacklogFilterContext();
		// With this parameter on, each h1 and the lines up to the next h1 are wrapped in a div.
		// Checklist items get checkboxes numbered from 0, and [x] marks one as checked.
		ctx.setParam("HeaderFilter.enable.h1.block.div", "true");
		ctx.setChecklistEnabled(true);
		assertEquals("<div class=\"loom_h1_block\"><h1>A</h1>\n"
				+ "<ul><li><input type=\"checkbox\" class=\"loom_checklist\" data-index=\"0\" />x</li>"
				+ "<li><input type=\"checkbox\" class=\"loom_checklist\" data-index=\"1\" checked=\"checked\" />y</li></ul></div>\n"
				+ "<div class=\"loom_h1_block\"><h1>B</h1></div>",
				engine().render("* A\n- [ ] x\n- [x] y\n* B", ctx));
	}
}
