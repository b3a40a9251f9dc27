/*
 * Links an SVN revision to basePath + "/rev/" + current project key + "/" + revision, shown as "r"
 * plus the revision, for example "r42".
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.Node;
import org.pegdown.ast.TextNode;

/**
 * SVNのリビジョンのリンク生成ノード。
 */
public class SvnRevisionNode extends ExpLinkNode {
    public SvnRevisionNode(BacklogFilterContext ctx, String revision) {
        // No title is given, so the link carries only its href and text.
        super(null /* title */, url(ctx, revision), child(revision));
    }

    private static String url(BacklogFilterContext ctx, String revision) {
        return ctx.getBasePath() + "/rev/" + ctx.getCurrentProjectKey() + "/" + revision;
    }

    private static Node child(String revision) {
        return new TextNode("r" + revision);
    }
}
