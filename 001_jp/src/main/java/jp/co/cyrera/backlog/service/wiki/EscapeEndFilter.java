/*
 * Restores each character hidden by EscapeStartFilter, reading the placeholder-to-character map
 * that filter stored in the same context, so it must run later in the same chain.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.Map;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang3.StringUtils;

public class EscapeEndFilter implements Filter {

    /* (non-Javadoc)
     * @see jp.co.cyrera.loom.filter.Filter#render(java.lang.CharSequence, jp.co.cyrera.loom.filter.FilterContext)
     */
    @SuppressWarnings("unchecked")
    @Override
    public CharSequence render(CharSequence charSequence,
            FilterContext filterContext) {
        Map<String, String> escapedCharMap = (Map<String, String>) filterContext.getParam(EscapeStartFilter.ESCAPED_CHAR_MAP_KEY);
        String text = charSequence.toString();
        // Replacement order does not matter: each placeholder is a distinct 16-character
        // alphanumeric string and each value a single non-alphanumeric character, so no
        // replacement can form another placeholder.
        for (Map.Entry<String, String> entry : escapedCharMap.entrySet()) {
            text = StringUtils.replace(text, entry.getKey(), entry.getValue());
        }
        return text;
    }

}
