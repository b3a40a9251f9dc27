/*
 * Replaces an emoticon tag with the image tag of the first EmoticonConverter.EMOTICONS entry whose
 * plain string equals the tag text exactly. The image path is built from the context's asset base
 * path.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.EmoticonConverter;

import org.pegdown.ast.InlineHtmlNode;

/**
 * 絵文字タグを変換
 * 
 */
public class EmoticonNode extends InlineHtmlNode implements BacklogExtensionNode  {

	/**
	 * コンストラクタ.
	 * 
	 * @param ctx コンテキスト
	 * @param text タグ内のテキスト
	 */
	public EmoticonNode(BacklogFilterContext ctx, String text) {
        super(toHtml(ctx, text));
    }

    private static String toHtml(BacklogFilterContext ctx, String text) {
        for (EmoticonConverter emoticon : EmoticonConverter.EMOTICONS) {
            if (emoticon.getPlainEmoticonString().equals(text)) {
                return emoticon.getImageTag(ctx.getAssetBasePath());
            }
        }
        // Text that matches no emoticon renders as nothing, and the original tag is dropped.
        return "";
    }

}
