// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// escapes the HTML special characters of the wiki text, so that only the markup makes tags.
package jp.co.cyrera.loom.filter.impl;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class HtmlEscapeFilter implements Filter {

	public CharSequence render(CharSequence text, FilterContext ctx) {
		return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
