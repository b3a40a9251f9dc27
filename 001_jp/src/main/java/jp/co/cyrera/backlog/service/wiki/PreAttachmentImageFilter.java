package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

/**
 * #image記法 / #thumbnail記法でURLが指定されている場合、URL先頭の「h」を取り除いた形に置き換えるフィルタ
 */
public class PreAttachmentImageFilter implements Filter {

    static final String URL_REGXP = "h((ttp|ttps):\\/\\/[0-9a-zA-Z\\+\\-\\.\\$,;:&=%\\?!\\*~@#_\\(\\)\\/]+)";

    /**
     * Group 2 is the notation name and group 3 the URL after the h; only http and https URLs built
     * from the listed characters match, so a URL with spaces or quotes is left alone.
     */
    private Pattern pattern       = Pattern.compile("#((image|thumbnail))\\(" + URL_REGXP + "\\)");

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        Matcher m = pattern.matcher(text);
        String replacement = "#$2($3)";
        return m.replaceAll(replacement);
    }

}
