// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// one step of the rendering chain; gets the previous step's output.
package jp.co.cyrera.loom.filter;

public interface Filter {

	CharSequence render(CharSequence text, FilterContext ctx);
}
