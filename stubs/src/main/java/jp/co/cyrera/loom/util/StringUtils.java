// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// text helpers of the engine and its filters.
package jp.co.cyrera.loom.util;

import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern CODE_BLOCK = Pattern.compile("<pre class=\"loom_code[^\"]*\">.*?</pre>", Pattern.DOTALL);

	/** CRLF and CR become LF. */
	public static String normalizeNewlines(String text) {
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** Applies op to the text outside code blocks, leaving their content as written. */
	public static String replaceOutsideCode(CharSequence text, UnaryOperator<String> op) {
		Matcher m = CODE_BLOCK.matcher(text);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			sb.append(op.apply(text.subSequence(last, m.start()).toString())).append(m.group());
			last = m.end();
		}
		sb.append(op.apply(text.subSequence(last, text.length()).toString()));
		return sb.toString();
	}
}
