/*
 * Turns [[name]] into links to wiki pages of the current project, marking links to pages that do
 * not exist with the deadlink class. Page names are fetched once per render, on the first match,
 * and only for a positive project id; otherwise no page counts as existing.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Wiki記法のリンク展開を行うフィルタ
 */
public class LinkWikiFilter extends BaseService implements Filter {

    /**
     * The name may not contain ] and must not begin with an optional / followed by something
     * shaped like an HTML tag, so [[<br>]] stays as it is.
     */
    private static final Pattern pattern = Pattern
            .compile("\\[\\[((?![/]?<[a-zA-Z][a-zA-Z0-9]?(?:.*)>)[^\\]]+)\\]\\]");

    private PageService   pageService;

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        if (StringUtils.isEmpty(ctx.getCurrentProjectKey())) {
            return text;
        }
        String wikiBaseURLPattern =
                "<a href=\"" + ctx.getBasePath() + "/wiki/" + ctx.getCurrentProjectKey() + "/{0}\" class=\"{1}\">{2}</a>";

        // [[wiki]] パターンを処理
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        int projectId = ctx.getCurrentProjectId();
        List<String> pages = null;
        boolean pageLoaded = false;
        while (m.find()) {
            if (!pageLoaded) {
                if (projectId > 0) {
                    pages = pageService.findPageNamesByProjectId(projectId);
                }
                pageLoaded = true;
            }
            String wikiName = m.group(1);
            // The matched name is HTML-escaped text; the unescaped form drives the existence check
            // and the URL, while the escaped form stays as the link text.
            String rawWikiName = StringEscapeUtils.unescapeHtml4(wikiName);
            boolean pageExist = false;
            if (pages != null && pages.contains(rawWikiName)) {
                pageExist = true;
            }
            // {0} gets the encoded name, {1} the class and {2} the label; each is quoted for
            // appendReplacement so any $ or backslash in it stays literal.
            m.appendReplacement(sb,
                    MessageFormat.format(wikiBaseURLPattern,
                            Matcher.quoteReplacement(EncodeUtil.encodeUrl(rawWikiName)),
                            pageExist ? "" : "deadlink", 
                            Matcher.quoteReplacement(wikiName)));
        }
        m.appendTail(sb);

        return sb.toString();
    }

}
