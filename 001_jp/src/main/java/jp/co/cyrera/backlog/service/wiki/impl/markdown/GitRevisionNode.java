/*
 * Builds a link node to a commit page of the current project, labelled repository:revision. The
 * URL joins the context's base path, the project key, the repository and the full commit. The
 * label is a child text node with both of its parts HTML-escaped.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.Node;
import org.pegdown.ast.TextNode;

/**
 * Gitリビジョンタグを変換
 * 
 */
public class GitRevisionNode extends ExpLinkNode {

    private static final int GIT_ABBREV_COMMIT_LENGTH = 10;  // 短縮リビジョン表現のケタ数
    
	/**
	 * コンストラクタ.
	 * 
	 * @param ctx コンテキスト
	 * @param repository Gitリポジトリのキー
	 * @param commit コミットのリビジョン番号
	 */
	public GitRevisionNode(BacklogFilterContext ctx, String repository, String commit) {
		super(null, // title 
				url(ctx, repository, commit), 
				child(repository, commit));
	}

	private static String url(BacklogFilterContext ctx, String repository, String commit) {
		return ctx.getBasePath() + "/git/"
				+ ctx.getCurrentProjectKey() + "/"
				+ repository + "/commit/"
				+ commit;
	}

	private static Node child(String repository, String commit) {
        String abbrev;
        // A revision longer than 10 characters is cut to its first 10, so a 40-character hash
        // shows 10 characters and a 7-character one shows all 7.
        if (commit.length() > GIT_ABBREV_COMMIT_LENGTH) {
            abbrev = commit.substring(0, GIT_ABBREV_COMMIT_LENGTH);
        } else {
        	abbrev = commit;
        }
        return new TextNode(StringEscapeUtils.escapeHtml4(repository) + ":" + StringEscapeUtils.escapeHtml4(abbrev));
	}

}
