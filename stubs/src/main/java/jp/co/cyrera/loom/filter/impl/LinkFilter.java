// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// "[[label:url]]" and "[[label>url]]" become links, and bare http(s) URLs are linked.
package jp.co.cyrera.loom.filter.impl;

import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.util.StringUtils;

public class LinkFilter implements Filter {

	private static final Pattern LABELED = Pattern.compile("\\[\\[([^\\]]+?)(?::|&gt;)(https?://[^\\]\\s\"]+)\\]\\]");
	private static final Pattern URL = Pattern.compile("(?<![\"'=>/\\w])(https?://[-\\w:@&?=+,.!/~*'%$_;#()]+)");

	public CharSequence render(CharSequence text, FilterContext ctx) {
		return StringUtils.replaceOutsideCode(text, s -> {
			s = LABELED.matcher(s).replaceAll("<a href=\"$2\">$1</a>");
			return URL.matcher(s).replaceAll("<a href=\"$1\">$1</a>");
		});
	}
}
