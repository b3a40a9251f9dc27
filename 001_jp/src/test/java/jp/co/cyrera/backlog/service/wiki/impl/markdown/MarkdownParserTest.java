/*
 * Checks that the parser and HTML serializer turn Backlog revision references into links under the
 * context's base path and project key, leave a malformed reference as text, and render a table of
 * contents for the [toc] marker.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.junit.Test;
import org.parboiled.Parboiled;

public class MarkdownParserTest {

	@Test
	public void backlogRevisionLinksAndTableOfContents() {
		MarkdownParser parser = Parboiled.createParser(MarkdownParser.class, 131064, 2000L,
				MarkdownParser.DefaultParseRunnerProvider, null, null);
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setBasePath("/backlog");
		ctx.setCurrentProjectKey("PRJ");
		// The parsed document is serialized with the same context that set the base path and
		// project key, which is where the link URLs below take their prefix and project.
		String html = new MarkdownToHtmlSerializer(null, ctx, null, null,
				Collections.singletonMap("DEFAULT", BacklogVerbatimSerializer.INSTANCE))
				.toHtml(parser.parse("# Title\n\n[toc]\n\nsee #rev(12) and #rev(app:0123456789abcdef) and #rev(12x)\n\n".toCharArray(), null, ctx));
		assertEquals(true, html.contains("<a href=\"/backlog/rev/PRJ/12\">r12</a>"));
		// The commit label keeps only the first ten characters of the hash after the repository
		// name, so 0123456789abcdef is shown as app:0123456789.
		assertEquals(true, html.contains("<a href=\"/backlog/git/PRJ/app/commit/0123456789abcdef\">app:0123456789</a>"));
		// The trailing x keeps #rev(12x) from matching, so the text passes through unlinked.
		assertEquals(true, html.contains("#rev(12x)"));
		assertEquals(true, html.contains("loom-table-of-content"));
	}
}
