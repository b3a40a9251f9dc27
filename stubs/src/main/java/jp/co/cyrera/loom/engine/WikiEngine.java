// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// an engine turning wiki text into HTML.
package jp.co.cyrera.loom.engine;

import jp.co.cyrera.loom.filter.FilterContext;

public interface WikiEngine {

	String render(String text, FilterContext ctx);
}
