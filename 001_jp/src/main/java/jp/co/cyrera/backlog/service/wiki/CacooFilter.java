/*
 * Expands "#cacoo(...)" tags into Cacoo embeds. Viewer forms become iframes built by
 * createReplacementForViewer: a path ending in "/view", then width and height, optionally followed
 * by a token and a number. The remaining forms, a diagram path with up to two numbers, become img
 * elements through group-reference replacement strings. Every viewer pass runs before the picture
 * passes, and each pass works on the previous pass's output.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

public class CacooFilter implements Filter {

    public static final int DEFAULT_VIEWER_OFFSET_WIDTH = 2;
    public static final int DEFAULT_VIEWER_OFFSET_HEIGHT = 30;
    public static final int DEFAULT_WIDTH = 400;
    public static final int DEFAULT_HEIGHT = 300;

    /**
     * The optional "/" after "view" lies outside group 1, so a trailing slash is dropped from the
     * embedded path.
     */
    private static final Pattern PATTERN_VIEWER_1 = Pattern
        .compile("#cacoo\\((/diagrams/[^,\\s/]+/view)/?,\\s*(\\d+),\\s*(\\d+)\\)");
    private static final Pattern PATTERN_VIEWER_2 = Pattern
        .compile("#cacoo\\((/diagrams/[^,\\s/]+/view)/?,\\s*(\\d+),\\s*(\\d+),\\s*([\\w\\d]+)\\)");
    private static final Pattern PATTERN_VIEWER_3 = Pattern
        .compile("#cacoo\\((/diagrams/[^,\\s/]+/view)/?,\\s*(\\d+),\\s*(\\d+),\\s*([\\w\\d]+),\\s*(\\d+)\\)");
    private static final String REPLACEMENT_VIEWER = "<iframe src=\"https://cacoo.com%s\" width=\"%d\" height=\"%d\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\"></iframe>";

    /**
     * Group 1 may contain "/" but no comma or whitespace, so only argument-free tags match; tags
     * with numbers are left to the next two patterns.
     */
    private static final Pattern PATTERN_PICT_1 = Pattern.compile("#cacoo\\((/diagrams/[^,\\s]+)\\)");
    private static final Pattern PATTERN_PICT_2 = Pattern.compile("#cacoo\\((/diagrams/[^,\\s/]+),\\s*(\\d+)\\)");
    private static final Pattern PATTERN_PICT_3 = Pattern
        .compile("#cacoo\\((/diagrams/[^,\\s/]+),\\s*(\\d+),\\s*(\\d+)\\)");
    private static final String REPLACEMENT_PICT_1 = "<img src=\"https://cacoo.com$1\" border=\"0\" />";
    private static final String REPLACEMENT_PICT_2 = "<img src=\"https://cacoo.com$1?width=$2\" width=\"$2\" border=\"0\" />";
    private static final String REPLACEMENT_PICT_3 = "<img src=\"https://cacoo.com$1?width=$2&amp;height=$3\" border=\"0\" />";

    private static final Pattern[] PATTERNS_VIEWER = new Pattern[] { PATTERN_VIEWER_1, PATTERN_VIEWER_2,
                                                                    PATTERN_VIEWER_3 };
    private static final Pattern[] PATTERNS_PICT = new Pattern[] { PATTERN_PICT_1, PATTERN_PICT_2, PATTERN_PICT_3 };
    private static final String[] REPLACEMENTS_PICT = new String[] { REPLACEMENT_PICT_1, REPLACEMENT_PICT_2,
                                                                    REPLACEMENT_PICT_3 };

    @Override
    public CharSequence render(CharSequence text, FilterContext ctx) {
        CharSequence work = text.toString();
        for (Pattern p : PATTERNS_VIEWER) {
            Matcher m = p.matcher(work);
            StringBuffer sb = new StringBuffer();
            // quoteReplacement makes any "$" or "\" in the built iframe literal, unlike the
            // picture replacements whose "$1" to "$3" are group references.
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement(createReplacementForViewer(m)));
            m.appendTail(sb);
            work = sb.toString();
        }
        for (int i = 0; i < PATTERNS_PICT.length; i++)
            work = PATTERNS_PICT[i].matcher(work).replaceAll(REPLACEMENTS_PICT[i]);
        return work;
    }

    /**
     * groupCount is fixed by the pattern that matched (3, 4 or 5), and it decides whether tm and
     * sn are added. Digit groups hold only digits, so parsing fails only past int range, which
     * falls back to the defaults.
     */
    String createReplacementForViewer(Matcher m) {
        int w;
        try {
            w = Integer.valueOf(m.group(2));
        } catch (NumberFormatException e) {
            w = DEFAULT_WIDTH;
        }
        int h;
        try {
            h = Integer.valueOf(m.group(3));
        } catch (NumberFormatException e) {
            h = DEFAULT_HEIGHT;
        }
        StringBuilder sb = new StringBuilder();
        // "&amp;" is used because the query ends up inside an HTML attribute.
        sb.append(m.group(1)).append("?w=").append(w).append("&amp;h=").append(h);
        if (m.groupCount() >= 4)
            sb.append("&amp;tm=").append(m.group(4));
        if (m.groupCount() >= 5) {
            // Starting at 1 means an unparsable value still adds sn=1, while an explicit 0 omits
            // sn, e.g. "#cacoo(/diagrams/d/view, 400, 300, t, 0)" gives
            // "/diagrams/d/view?w=400&amp;h=300&amp;tm=t".
            int sn = 1;
            try {
                sn = Integer.valueOf(m.group(5));
            } catch (NumberFormatException e) {
            }
            if (sn > 0)
                sb.append("&amp;sn=").append(sn);
        }
        // The iframe is larger than the diagram. For example, 400 and 300 give src
        // "?w=400&amp;h=300" in a 402 x 330 frame.
        return String.format(REPLACEMENT_VIEWER, sb.toString(), w + DEFAULT_VIEWER_OFFSET_WIDTH,
                             h + DEFAULT_VIEWER_OFFSET_HEIGHT);
    }
}
