// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// the standard engine, running its filter list in order. The list starts with the built-in
// filters (HTML escape, code, quote, table, list, header, link, emphasis, line break); callers
// insert their own filters into it through getFilters().
package jp.co.cyrera.loom.engine.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.loom.engine.WikiEngine;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;
import jp.co.cyrera.loom.filter.impl.CodeFilter;
import jp.co.cyrera.loom.filter.impl.EmphasisFilter;
import jp.co.cyrera.loom.filter.impl.HeaderFilter;
import jp.co.cyrera.loom.filter.impl.HtmlEscapeFilter;
import jp.co.cyrera.loom.filter.impl.LineBreakFilter;
import jp.co.cyrera.loom.filter.impl.LinkFilter;
import jp.co.cyrera.loom.filter.impl.ListFilter;
import jp.co.cyrera.loom.filter.impl.QuoteFilter;
import jp.co.cyrera.loom.filter.impl.TableFilter;
import jp.co.cyrera.loom.util.StringUtils;

public class BasicWikiEngine implements WikiEngine {

	private final List<Filter> filters = new ArrayList<Filter>();

	public BasicWikiEngine() {
		filters.add(new HtmlEscapeFilter());
		filters.add(new CodeFilter());
		filters.add(new QuoteFilter());
		filters.add(new TableFilter());
		filters.add(new ListFilter());
		filters.add(new HeaderFilter());
		filters.add(new LinkFilter());
		filters.add(new EmphasisFilter());
		filters.add(new LineBreakFilter());
	}

	/** The live list: changes apply to the next render. */
	public List<Filter> getFilters() {
		return filters;
	}

	public String render(String text, FilterContext ctx) {
		if (text == null || text.length() == 0)
			return text;
		CharSequence s = StringUtils.normalizeNewlines(text);
		for (Filter f : filters)
			s = f.render(s, ctx);
		return s.toString();
	}
}
