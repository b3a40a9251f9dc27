/*
 * Converts Markdown to HTML in two steps. The parser given at construction builds an AST from the
 * source with two newlines added to its end. A new MarkdownToHtmlSerializer, given the same
 * contexts and services, then renders that AST, and code blocks are drawn by
 * BacklogVerbatimSerializer. A parse that runs out of time gives null instead of HTML.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import java.util.Collections;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.pegdown.ParsingTimeoutException;
import org.pegdown.ast.RootNode;

/**
 * Markdownプロセッサ
 *
 */
public class MarkdownProcessor {

	private final MarkdownParser parser;

	private BacklogContext backlogContext;

	private BacklogFilterContext backlogFilterContext;

	private ProjectService projectService;

	private PageService pageService;

    /**
     * コンストラクタ.
     * 
     * @param parser Markdownパーサー
     * @param backlogContext バックログ共通コンテキスト
     * @param backlogFilterContext 文字列のバックログ変換用のコンテキスト
     * @param projectService プロジェクトサービス
     * @param pageService Wikiサービス
     */
	public MarkdownProcessor(MarkdownParser parser, 
			BacklogContext backlogContext,
			BacklogFilterContext backlogFilterContext,
			ProjectService projectService,
			PageService pageService) {
		this.parser = parser;
		this.backlogContext = backlogContext;
		this.backlogFilterContext = backlogFilterContext;
		this.projectService = projectService;
		this.pageService = pageService;
	}

	/**
	 * Markdownソースから、HTMLを生成
	 *  
	 * @param markdownSource Markdownソース
	 * @return Markdownから変換されたHTML
	 */
	public String markdownToHtml(String markdownSource) {
		return markdownToHtml(markdownSource.toCharArray());
	}

	/**
	 * Markdownソースから、HTMLを生成
	 * @param markdownSource Markdownソース
	 * @return Markdownから変換されたHTML
	 */
	public String markdownToHtml(char[] markdownSource) {
		try {
			RootNode astRoot = parser.parse(prepareSource(markdownSource), backlogContext, backlogFilterContext);
			// A new serializer is made for each call, and the map registers the verbatim
			// serializer under the key DEFAULT.
			MarkdownToHtmlSerializer serializer = 
					new MarkdownToHtmlSerializer(backlogContext, backlogFilterContext, projectService, pageService,
            			Collections.singletonMap("DEFAULT", BacklogVerbatimSerializer.INSTANCE));
			return serializer.toHtml(astRoot);
		} catch (ParsingTimeoutException e) {
			// Callers get null, not an exception, when parsing goes over the time limit, so they
			// must check the result.
			return null;
		}
	}

	/**
	 * ブロックを最終的な文章を構成するノードに変換するのに、末尾に余裕を持たせる
	 * 
	 * @param source 入力のマークダウン文字配列
	 * @return 末尾に改行を二つ加えた配列
	 */
	public char[] prepareSource(final char[] source) {
		// Copies the input into a new array two chars longer and leaves the argument unchanged. An
		// empty source becomes "\n\n".
		char[] src = new char[source.length + 2];
		System.arraycopy(source, 0, src, 0, source.length);
		src[source.length] = '\n';
		src[source.length + 1] = '\n';
		return src;
	}

}
