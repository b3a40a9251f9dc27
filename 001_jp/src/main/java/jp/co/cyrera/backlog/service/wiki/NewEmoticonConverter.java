/*
 * Builds a static, ordered map from emoticon name to EmoticonConverter when the class loads. It
 * then answers name lookups and renders image tags for the ":name:" notation.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 新絵文字記法 ":名前:"。名前は EmoticonConverter.EMOTICONS のうち "(名前)" と書く絵文字の名前で、
 * 同じ画像に変換する。例えば ":sunflower:" は "(sunflower)" と同じ画像になる。
 */
public final class NewEmoticonConverter {

    /**
     * Matches only a whole plain string of one or more lowercase letters or digits in parentheses,
     * so "(sunflower)" gives "sunflower" and "(Sun)" is not taken.
     */
    private static final Pattern NAMED = Pattern.compile("\\(([a-z0-9]+)\\)");

    /** 名前と絵文字 (EMOTICONS の並び順、同じ名前は最初のもの) */
    private static final Map<String, EmoticonConverter> EMOTICONS = new LinkedHashMap<String, EmoticonConverter>();

    static {
        for (EmoticonConverter emoticon : EmoticonConverter.EMOTICONS) {
            Matcher m = NAMED.matcher(emoticon.getPlainEmoticonString());
            // The first emoticon with a name wins, and later duplicates are skipped.
            if (m.matches() && !EMOTICONS.containsKey(m.group(1))) {
                EMOTICONS.put(m.group(1), emoticon);
            }
        }
    }

    private NewEmoticonConverter() {
    }

    /**
     * @return 新絵文字記法で使える名前すべて
     */
    public static List<String> getAllEmoticons() {
        // Each call returns a fresh read-only copy of the names, so callers cannot change the map.
        return Collections.unmodifiableList(new ArrayList<String>(EMOTICONS.keySet()));
    }

    /**
     * @return 記法で書いた絵文字 (":名前:")
     */
    public static String getEmoticonWithSyntax(String emoticon) {
        return ":" + emoticon + ":";
    }

    /**
     * @return 絵文字の img タグ。名前が絵文字でなければ null
     */
    public static String getImageTag(String emoticon, String assetBasePath) {
        EmoticonConverter converter = EMOTICONS.get(emoticon);
        // Returns null for a name that is not in the map.
        return converter == null ? null : converter.getImageTag(assetBasePath);
    }
}
