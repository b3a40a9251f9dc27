// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// runs of lines starting with "|" become a table; a row ending in "|h" is a header row.
package jp.co.cyrera.loom.filter.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class TableFilter implements Filter {

	private static final Pattern PATTERN = Pattern.compile("(?m)^\\|.*(?:\r?\n\\|.*)*");

	/** Each table of the (raw) text, in order, with its offsets. */
	public MatchResult[] toMatchResult(CharSequence text, FilterContext ctx) {
		List<MatchResult> results = new ArrayList<MatchResult>();
		Matcher m = PATTERN.matcher(text);
		while (m.find())
			results.add(m.toMatchResult());
		return results.toArray(new MatchResult[results.size()]);
	}

	public CharSequence render(CharSequence text, FilterContext ctx) {
		Matcher m = PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder table = new StringBuilder("<table class=\"loom_table\">");
			for (String line : m.group().split("\\r?\\n")) {
				boolean header = line.endsWith("|h");
				String row = header ? line.substring(1, line.length() - 2) : line.substring(1);
				if (row.endsWith("|"))
					row = row.substring(0, row.length() - 1);
				String tag = header ? "th" : "td";
				table.append("<tr>");
				for (String cell : row.split("\\|", -1))
					table.append('<').append(tag).append('>').append(cell.trim()).append("</").append(tag).append('>');
				table.append("</tr>");
			}
			table.append("</table>");
			m.appendReplacement(sb, Matcher.quoteReplacement(table.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
