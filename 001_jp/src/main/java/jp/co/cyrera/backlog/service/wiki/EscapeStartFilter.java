/*
 * Finds two backslashes followed by one of the markup characters and swaps each such sequence for
 * a random placeholder. It records placeholder to character in a fresh map stored in the filter
 * context under ESCAPED_CHAR_MAP_KEY. Filters run in between then no longer see the character, and
 * EscapeEndFilter puts it back without the backslashes.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class EscapeStartFilter implements Filter {
    
    public static final String ESCAPED_CHAR_MAP_KEY = EscapeStartFilter.class.getName() + ".escapedCharMap";
    
    /**
     * エスケープ対象とする文字を定義
     */
    private static final String ESCAPE_TARGET_CHAR_PATTERN =
        "[" +
            "|" +     // 表
            "%" +     // 字色 / 背景色
            "'&*" +   // 強調
            "<>{}" +  // 引用
            "#+\\-" + // 見出し / リスト
            "\\[\\]"  +  // 取り消し線 / マクロ
            "\\\\" +  // 改行 / エスケープ
        "]";
    
    /**
     * The format string yields a regex of two literal backslashes followed by one class character,
     * captured as group 1; for input a\\|b the match is \\| and the output is a, a placeholder,
     * then b.
     */
    private static final Pattern ESCAPE_CHAR_PATTERN = 
        Pattern.compile(String.format("\\\\\\\\(%s)", ESCAPE_TARGET_CHAR_PATTERN));
    
    /* (non-Javadoc)
     * @see jp.co.cyrera.loom.filter.Filter#render(java.lang.CharSequence, jp.co.cyrera.loom.filter.FilterContext)
     */
    @Override
    public CharSequence render(CharSequence charSequence,
            FilterContext filterContext) {
        Map<String, String> escapedCharMap = new HashMap<String, String>();
        // The map is registered before scanning, so input with no matches still leaves an empty
        // map for EscapeEndFilter.
        filterContext.setParam(ESCAPED_CHAR_MAP_KEY, escapedCharMap);
        Matcher m = ESCAPE_CHAR_PATTERN.matcher(charSequence);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            String escapedChar = m.group(1);
            String mark = null;
            do {
                mark = RandomStringUtils.randomAlphanumeric(16);
            } while (escapedCharMap.containsKey(mark) || StringUtils.contains(charSequence, mark));
            escapedCharMap.put(mark, escapedChar);
            m.appendReplacement(sb, mark);
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
