/*
 * Renders a code block node as a pre element around a code element, with a lang- class taken from
 * the block's trimmed, HTML-escaped type when that type is not empty. The text is printed
 * HTML-encoded.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import org.apache.commons.lang3.StringEscapeUtils;
import org.parboiled.common.StringUtils;
import org.pegdown.Printer;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.VerbatimNode;

/**
 * バックログ拡張のためのVerbatim要素のシリアライザ
 *
 */
public class BacklogVerbatimSerializer implements VerbatimSerializer {

	public static final VerbatimSerializer INSTANCE = new BacklogVerbatimSerializer();

	@Override
	public void serialize(VerbatimNode node, Printer printer) {
		printer.println().print("<pre class=\"loom_code prettyprint");
		if (!StringUtils.isEmpty(node.getType())) {
			printer.print(" lang-" + StringEscapeUtils.escapeHtml4(node.getType().trim()));
		}
		printer.print("\">" + "<code");
		printer.print(">");
		String text = node.getText();
		// Each leading newline is replaced by a br tag, one at a time: the text "\n\nx" prints two
		// br tags and then x.
		while (!text.isEmpty() && text.charAt(0) == '\n') {
			printer.print("<br/>");
			text = text.substring(1);
		}
		printer.printEncoded(text);
		printer.print("</code></pre>");
	}

}
