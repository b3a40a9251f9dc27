// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// "{code}...{/code}" becomes a pre block; its line breaks are kept as character references so
// that the line-based filters after it leave the block alone.
package jp.co.cyrera.loom.filter.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class CodeFilter implements Filter {

	private static final Pattern PATTERN = Pattern.compile("\\{code\\}\n?(.*?)\n?\\{/code\\}", Pattern.DOTALL);

	public CharSequence render(CharSequence text, FilterContext ctx) {
		Matcher m = PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String code = m.group(1).replace("\n", "&#10;");
			m.appendReplacement(sb, Matcher.quoteReplacement("<pre class=\"loom_code prettyprint\">" + code + "</pre>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
