/*
 * Turns #rev(number) into a revision link under the current project, leaving the text unchanged
 * when the context has no project key.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public final class LinkSvnRevisionFilter implements Filter {

    private static final Pattern pattern = Pattern.compile("#rev\\(([0-9]+)\\)");

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;
        if (ctx.getCurrentProjectKey() == null || ctx.getCurrentProjectKey().isEmpty()) {
            return text;
        }
        // Example: #rev(42) in project PROJ becomes <a href="BASE/rev/PROJ/42">r42</a>.
        String replacement =
                "<a href=\"" + ctx.getBasePath() + "/rev/" + ctx.getCurrentProjectKey() + "/$1"
                        + "\">r$1</a>";
        return pattern.matcher(text).replaceAll(replacement);
    }
}
