// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// "&br;" and every line break not ending a block element become "<br />".
package jp.co.cyrera.loom.filter.impl;

import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.util.StringUtils;

public class LineBreakFilter implements Filter {

	private static final Pattern NEWLINE = Pattern.compile("(?<!</(?:h[1-6]|table|ul|ol|pre|blockquote|div)>)\n");

	public CharSequence render(CharSequence text, FilterContext ctx) {
		return StringUtils.replaceOutsideCode(text, s -> NEWLINE.matcher(s.replace("&amp;br;", "<br />")).replaceAll("<br />\n"));
	}
}
