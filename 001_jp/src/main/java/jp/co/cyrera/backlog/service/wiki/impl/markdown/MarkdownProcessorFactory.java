/*
 * Holds parser settings and services, which are set through setters, and builds a
 * MarkdownProcessor with a new parser on each create call. The setters must be called before
 * create or createParser, because each parser takes the option flags, the time limit and the
 * services when it is built. A later change affects only parsers built after it.
 */
package jp.co.cyrera.backlog.service.wiki.impl.markdown;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;

import org.parboiled.Parboiled;

/**
 * Markdownパーサーを生成するファクトリクラス
 *
 */
public class MarkdownProcessorFactory {

	/**
	 * The parse time limit, in milliseconds, used unless setMaxParsingTimeInMillis is called.
	 */
	public static final long DEFAULT_MAX_PARSING_TIME = 2000L;

	private long maxParsingTimeInMillis = DEFAULT_MAX_PARSING_TIME;
	
	// パーサーの拡張オプション（ビットフラグ）
	private int options = 131064; 

	private ProjectService projectService;
	
	private GitService gitService;
	
	private PageService pageService;

	/**
	 * parserのオプションを指定します。parseする際に指定するオプションと同じものを指定してください
	 * 
	 * @param options オプション
	 */
	public void setOptions(int options) {
		this.options = options;
	}

	/**
	 * パースの制限時間を指定します
	 * 
	 * @param maxParsingTimeInMillis 最大パース時間
	 */
	public void setMaxParsingTimeInMillis(long maxParsingTimeInMillis) {
		this.maxParsingTimeInMillis = maxParsingTimeInMillis;
	}

	/**
	 * @param projectService プロジェクトサービス
	 */
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}
	
	/**
	 * @param pageService Wikiサービス
	 */
	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	/**
	 * @param gitService Gitサービス
	 */
	public void setGitService(GitService gitService) {
		this.gitService = gitService;
	}

	/**
	 * Markdownプロセッサを生成
	 * 
	 * @param backlogContext バックログ共通コンテキスト
	 * @param backlogFilterContext 文字列のバックログ変換用のコンテキスト
	 * @return Markdownプロセッサ
	 */
	public MarkdownProcessor create(BacklogContext backlogContext, BacklogFilterContext backlogFilterContext) {
		MarkdownParser parser = createParser();
		return new MarkdownProcessor(parser, backlogContext, backlogFilterContext, projectService, pageService);
	}

	/**
	 * パーサーを生成
	 * 
	 * @return パーサー
	 */
	public MarkdownParser createParser() {
		// Parboiled builds the parser class and passes these arguments to its constructor in this
		// order. The GitService goes only to the parser, while the processor gets the project and
		// page services.
		return Parboiled.createParser(MarkdownParser.class,
        		options, 
        		maxParsingTimeInMillis, 
        		MarkdownParser.DefaultParseRunnerProvider,
        		projectService,
        		gitService);
	}

}
