/*
 * Turns #rev(repository:commit) notations into links to a commit page under the current project,
 * shortening the link text to the first ten hex digits. Without a current project key the text is
 * returned unchanged.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;

public class LinkGitRevisionFilter implements Filter {
    public static final int ABBREV_COMMIT_LENGTH = 10;

    /**
     * A commit must be 10 to 40 lowercase hex digits and the repository name must start with a
     * letter or digit; the colon keeps this apart from the digits-only #rev(n) form.
     */
    private static final Pattern PATTERN =
            Pattern.compile("#rev\\(([a-zA-Z0-9]+[a-zA-Z0-9\\._-]*):([0-9a-f]{10,40})\\)");

    private static final String REPLACEMENT_FORMAT =
            "<a href=\"%s/git/%s/%s/commit/%s\">%s:%s</a>";

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        if (StringUtils.isBlank(ctx.getCurrentProjectKey())) {
            return text;
        }

        StringBuffer sb = new StringBuffer();
        Matcher m = PATTERN.matcher(text);

        while (m.find()) {
            m.appendReplacement(sb, createReplacement(ctx, m));
        }

        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Example: #rev(app:0123456789abcdef) becomes <a
     * href="BASE/git/PROJ/app/commit/0123456789abcdef">app:0123456789</a>, with BASE and PROJ
     * taken from the context.
     */
    String createReplacement(BacklogFilterContext ctx, Matcher m) {
        String repoName = m.group(1);
        String commit = m.group(2);

        String abbrev = commit;
        if (commit.length() > ABBREV_COMMIT_LENGTH) {
            abbrev = abbrev.substring(0, ABBREV_COMMIT_LENGTH);
        }

        return String.format(REPLACEMENT_FORMAT, ctx.getBasePath(), ctx.getCurrentProjectKey(),
                repoName, commit, repoName, abbrev);
    }
}
