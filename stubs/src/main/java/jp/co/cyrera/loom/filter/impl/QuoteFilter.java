// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// "{quote}...{/quote}" and runs of lines starting with ">" become blockquotes (the text is
// already HTML-escaped, so ">" arrives as "&gt;").
package jp.co.cyrera.loom.filter.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class QuoteFilter implements Filter {

	private static final Pattern BLOCK = Pattern.compile("\\{quote\\}\n?(.*?)\n?\\{/quote\\}", Pattern.DOTALL);
	private static final Pattern LINES = Pattern.compile("(?m)^&gt;.*(?:\n&gt;.*)*");

	public CharSequence render(CharSequence text, FilterContext ctx) {
		String s = BLOCK.matcher(text).replaceAll("<blockquote>$1</blockquote>");
		Matcher m = LINES.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String body = m.group().replaceAll("(?m)^&gt; ?", "");
			m.appendReplacement(sb, Matcher.quoteReplacement("<blockquote>" + body + "</blockquote>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
