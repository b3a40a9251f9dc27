// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// inline emphasis: '''italic''', ''bold'', %%strike%%, &color(fg[, bg]) { text }.
package jp.co.cyrera.loom.filter.impl;

import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.util.StringUtils;

public class EmphasisFilter implements Filter {

	private static final Pattern ITALIC = Pattern.compile("'''(.+?)'''");
	private static final Pattern BOLD = Pattern.compile("''(.+?)''");
	private static final Pattern STRIKE = Pattern.compile("%%(.+?)%%");
	private static final Pattern COLOR = Pattern.compile("&amp;color\\(([#\\w]+)\\) *\\{ *(.*?) *\\}");
	private static final Pattern COLOR_BG = Pattern.compile("&amp;color\\(([#\\w]+), *([#\\w]+)\\) *\\{ *(.*?) *\\}");

	public CharSequence render(CharSequence text, FilterContext ctx) {
		return StringUtils.replaceOutsideCode(text, s -> {
			s = ITALIC.matcher(s).replaceAll("<em>$1</em>");
			s = BOLD.matcher(s).replaceAll("<strong>$1</strong>");
			s = STRIKE.matcher(s).replaceAll("<del>$1</del>");
			s = COLOR_BG.matcher(s).replaceAll("<span style=\"color: $1; background-color: $2;\">$3</span>");
			return COLOR.matcher(s).replaceAll("<span style=\"color: $1;\">$2</span>");
		});
	}
}
