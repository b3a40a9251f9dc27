/*
 * Turns an emoticon token into image HTML when the node is built. As a BacklogExtensionNode, its
 * HTML passes the serializer's inline-HTML filter unchanged.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.NewEmoticonConverter;

import org.pegdown.ast.InlineHtmlNode;

public class NewEmoticonNode extends InlineHtmlNode implements BacklogExtensionNode {

    public NewEmoticonNode(BacklogFilterContext ctx, String text) {
        super(toHtml(ctx, text));
    }

    /**
     * Compares the text with each emoticon in its written syntax; the first exact match yields the
     * image tag under the asset base path, and no match gives an empty string.
     */
    private static String toHtml(BacklogFilterContext ctx, String text) {
        // match the text against each emoticon written with its syntax
        for (String emoticon : NewEmoticonConverter.getAllEmoticons()) {
            String emoticonWithSyntax = NewEmoticonConverter.getEmoticonWithSyntax(emoticon);
            if (emoticonWithSyntax.equals(text)) {
                return NewEmoticonConverter.getImageTag(emoticon, ctx.getAssetBasePath());
            }
        }
        return "";
    }
}
