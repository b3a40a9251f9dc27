// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// lines starting with 1 to 6 "*" become headings h1..h6. With the parameter
// "HeaderFilter.enable.h1.block.div" set to "true", each h1 section (the h1 and the lines up to
// the next h1) is wrapped in a div.
package jp.co.cyrera.loom.filter.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class HeaderFilter implements Filter {

	public static final String ENABLE_H1_BLOCK_DIV = "HeaderFilter.enable.h1.block.div";

	private static final Pattern HEADING = Pattern.compile("(?m)^(\\*{1,6})(?!\\*) *(.*)$");
	private static final Pattern H1_SECTION = Pattern.compile("(?m)^\\*(?!\\*).*(?:\r?\n(?!\\*(?!\\*)).*)*");
	private static final Pattern H1_BLOCK = Pattern.compile("(?m)^<h1>.*(?:\n(?!<h1>).*)*");

	/** Each h1 section of the (raw) text, in order, with its offsets. */
	public MatchResult[] toMatchResult(CharSequence text, FilterContext ctx) {
		List<MatchResult> results = new ArrayList<MatchResult>();
		Matcher m = H1_SECTION.matcher(text);
		while (m.find())
			results.add(m.toMatchResult());
		return results.toArray(new MatchResult[results.size()]);
	}

	public CharSequence render(CharSequence text, FilterContext ctx) {
		Matcher m = HEADING.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int level = m.group(1).length();
			m.appendReplacement(sb, Matcher.quoteReplacement("<h" + level + ">" + m.group(2).trim() + "</h" + level + ">"));
		}
		m.appendTail(sb);
		String s = sb.toString();
		if ("true".equals(ctx.getParam(ENABLE_H1_BLOCK_DIV)))
			s = H1_BLOCK.matcher(s).replaceAll("<div class=\"loom_h1_block\">$0</div>");
		return s;
	}
}
