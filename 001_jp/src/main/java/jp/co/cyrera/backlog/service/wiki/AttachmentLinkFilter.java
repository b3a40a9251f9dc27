/*
 * Turns each "#attach(name:id)" tag into a download link whose path holds the id and URL-encoded
 * name, and whose text is the name as written.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class AttachmentLinkFilter implements Filter {

    private Pattern pattern;

    public AttachmentLinkFilter() {
        // ".+?" is reluctant, so the name ends at the first ":digits)" after it. For example,
        // "#attach(a:b.txt:12)" gives name "a:b.txt" and id 12.
        pattern = Pattern.compile("#attach\\((.+?):([0-9]+)\\)");
    }

    public CharSequence render(CharSequence text, FilterContext filterContext) {
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        // Built per call because the base path comes from the context. String.format fills %s with
        // the encoded name, then appendReplacement expands $2 to the id and $1 to the raw name,
        // e.g. "#attach(a.txt:12)" with base path "/b" links to "/b/downloadWikiAttachment/12/"
        // plus the encoded name.
        String fmt = "<a href=\"" + ctx.getBasePath() + "/downloadWikiAttachment/$2/%s\">$1</a>";

        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            CharSequence fileName = text.subSequence(m.start(1), m.end(1));
            String encodedName = UrlEncoder.encode(fileName.toString());
            String replacement = String.format(fmt, encodedName);
            m.appendReplacement(sb, replacement);
        }
        m.appendTail(sb);

        return sb.toString();
    }

}
