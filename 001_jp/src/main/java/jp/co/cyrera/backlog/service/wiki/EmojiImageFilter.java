/*
 * Passes the text through EmojiUtil.convert2docomo, then replaces every occurrence of each
 * EmojiConverter.EMOJI entry's emoji value, in array order, with that entry's image tag built from
 * the context's asset base path.
 */
package jp.co.cyrera.backlog.service.wiki;

import jp.co.cyrera.backlog.util.EmojiUtil;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.apache.commons.lang.StringUtils;

public final class EmojiImageFilter implements Filter {

    public CharSequence render(CharSequence text, FilterContext filterContext) {
        String result = text.toString();
        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        result = EmojiUtil.convert2docomo(result);

        for (EmojiConverter s : EmojiConverter.EMOJI) {
            // Appending "" turns the emoji value into the String that StringUtils.replace takes.
            if (result.indexOf(s.getEmoji()) != -1) {
                result = StringUtils.replace(result, s.getEmoji() + "", s.getImageTag(ctx.getAssetBasePath()));
            }
        }

        return result;
    }
}
