/*
 * Turns wiki markup into HTML for a space or a project by choosing a rendering engine from the
 * factory according to a text formatting rule, and also exposes engine lookup by rule or by file
 * extension plus a PDF export of a page. Every render overload builds or receives a filter context
 * and ends in the four-argument render0. That method fills the context from the current HTTP
 * request, the asset support and the project, then calls the engine. The formatting rule is
 * resolved from the project, then the space, then the configured empty rule. An engine failure
 * does not propagate; the input is HTML-escaped and wrapped in a markdown-body div instead.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.dto.AttachmentImageInfo;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.wiki.BacklogFilterContext;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngine;
import jp.co.cyrera.backlog.service.wiki.TextRenderingEngineFactory;
import jp.co.cyrera.backlog.service.wiki.WikiPdfBuilder;
import jp.co.cyrera.backlog.support.AssetSupport;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.Validate;
import org.seasar.framework.container.S2Container;

public class WikiServiceImpl extends BaseService implements WikiService {

	/** スペースに応じて適切なwikiレンダラーを取得してくるためのファクトリー */
	private TextRenderingEngineFactory textRenderingEngineFactory;

	/** リクエストを取得するためのコンテナ */
	private S2Container s2container;

	/** Wikiで利用するアセットを一意に決めるサポートクラス */
	private AssetSupport assetSupport;

	/** Wiki内容をPDF化するビルダ */
	WikiPdfBuilder wikiPdfBuilder;

	/** プロジェクト・スペースがテキスト整形形式を指定していない場合に使用するテキスト整形形式 */
	private String emptyTextFormattingRule;

	/** 標準テキスト整形形式 */
	private String defaultTextFormattingRule;

	public void setTextRenderingEngineFactory(TextRenderingEngineFactory textRenderingEngineFactory) {
		this.textRenderingEngineFactory = textRenderingEngineFactory;
	}

	public void setS2Container(S2Container s2container) {
		this.s2container = s2container;
	}

	public void setWikiPdfBuilder(WikiPdfBuilder wikiPdfBuilder) {
		this.wikiPdfBuilder = wikiPdfBuilder;
	}

	public void setDefaultTextFormattingRule(String defaultTextFormattingRule) {
		this.defaultTextFormattingRule = defaultTextFormattingRule;
	}

	/**
	 * 標準テキスト整形形式を取得する。
	 */
	@Override
	public String getDefaultTextFormattingRule() {
		return defaultTextFormattingRule;
	}

	public void setEmptyTextFormattingRule(String emptyTextFormattingRule) {
		this.emptyTextFormattingRule = emptyTextFormattingRule;
	}

	@Override
	public String getEmptyTextFormattingRule() {
		// Fallback rule returned by both decideTextFormattingRule overloads when neither the
		// project nor its space sets a rule.
		return emptyTextFormattingRule;
	}

	public void setAssetSupport(AssetSupport assetSupport) {
		this.assetSupport = assetSupport;
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param spaceId スペースID
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	@Override
	public String render(final String text, final Integer spaceId) {
		// The space is loaded by id and rendered on the space path, so no project id or key is put
		// into the context.
		Space space = spaceDao.getSpace(spaceId);
		return render(text, space);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param space スペース
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	@Override
	public String render(final String text, final Space space) {
		// A fresh context with its default settings; the space path takes no checklist or
		// attachment options.
		BacklogFilterContext ctx = new BacklogFilterContext();
		return render0(text, space, ctx);
	}

	/**
	 * チェックリストが無効の状態でWiki記法を解析し、wikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param project プロジェクト
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	@Override
	public String render(final String text, final Project project){
		// Delegates with the checklist flag false.
		return render(text, project, false);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param project プロジェクト
	 * @param checklistEnabled チェックリスト有効化/無効化
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	@Override
	public String render(final String text, final Project project, final boolean checklistEnabled) {
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setChecklistEnabled(checklistEnabled);
		return render0(text, project, ctx);
	}

	@Override
	public String render(final String text, final Project project, final boolean checklistEnabled, final AttachmentImageInfo attachmentImageInfo, final BacklogFilterContext ctx) {
		// The caller's context is modified in place, so any checklist flag or attachment info it
		// already held is overwritten before rendering.
		ctx.setChecklistEnabled(checklistEnabled);
		ctx.setAttachmentImageInfo(attachmentImageInfo);
		return render0(text, project, ctx);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param project プロジェクト
	 * @param engine レンダリングエンジン。
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	@Override
	public String render(final String text, final Project project, final TextRenderingEngine engine) {
		BacklogFilterContext ctx = new BacklogFilterContext();
		// The supplied engine replaces rule-based selection, but the project still supplies the
		// current project id and key to the context.
		return render0(text, project, ctx, engine);
	}

	@Override
	public String render(final String text, final Project project, final BacklogFilterContext ctx){
		return render0(text, project, ctx);
	}

	/**
	 * wiki記述をwikiページのHTML表現に変換して返す。HeaderFilter.enable.h1.block.div パラメータを有効にしてレンダリングする。
	 *
	 * @param text wiki記述
	 * @param project プロジェクト
	 * @param attachmentImageInfo 添付画像情報
	 * @return wikiページのHTML表現
	 */
	@Override
	public String renderWikiPage(final String text, final Project project, final AttachmentImageInfo attachmentImageInfo) {
		BacklogFilterContext ctx = new BacklogFilterContext();
		// Only this entry point sets the h1 block div header parameter, passing the string "true"
		// rather than a boolean.
		ctx.setParam("HeaderFilter.enable.h1.block.div", "true");
		ctx.setAttachmentImageInfo(attachmentImageInfo);
		return render0(text, project, ctx);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param space スペース
	 * @param ctx レンダラーに渡すコンテキスト
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	private String render0(final String text, final Space space, final BacklogFilterContext ctx) {

		// レンダリングで使用するエンジンを取得
		TextRenderingEngine engine = getTextRenderingEngine(space);

		// A null project makes render0 skip setting the current project id and key.
		return render0(text, null, ctx, engine);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param project プロジェクト
	 * @param ctx レンダラーに渡すコンテキスト
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	private String render0(final String text, final Project project, final BacklogFilterContext ctx){

		// レンダリングで使用するエンジンを取得
		TextRenderingEngine engine = getTextRenderingEngine(project);

		return render0(text, project, ctx, engine);
	}

	/**
	 * スペースに対応したレンダリングエンジンを取得する。
	 *
	 * @param space スペース
	 * @return 指定されたスペースに対応したレンダリングエンジン。
	 */
	@Override
	public TextRenderingEngine getTextRenderingEngine(final Space space) {

		// Validate.notNull throws a NullPointerException for a null space before any rule lookup.
		Validate.notNull(space);

		final String textFormattingRule = decideTextFormattingRule(space);
		final TextRenderingEngine engine = textRenderingEngineFactory.getEngine(textFormattingRule);

		return engine;
	}

	/**
	 * スペースに指定されテキスト整形形式を決定する。
	 *
	 * @param space スペース
	 * @return スペースに指定されたテキスト整形形式。指定されていない場合は、emptyTextFormattingRuleプロパティに設定されている値。
	 */
	private String decideTextFormattingRule(final Space space) {

		final String spaceTextFormattingRule = space.getTextFormattingRule();

		// Only null falls back; an empty string set on the space is returned unchanged.
		if (spaceTextFormattingRule != null) {

			return spaceTextFormattingRule;
		} else {

			return emptyTextFormattingRule;
		}
	}

	/**
	 * プロジェクトに対応したレンダリングエンジンを取得する。
	 *
	 * @param project プロジェクト
	 * @return 指定されたプロジェクトに対応したレンダリングエンジン。
	 */
	@Override
	public TextRenderingEngine getTextRenderingEngine(final Project project) {

		Validate.notNull(project);

		final String textFormattingRule = decideTextFormattingRule(project);
		final TextRenderingEngine engine = textRenderingEngineFactory.getEngine(textFormattingRule);

		return engine;
	}

	/**
	 * プロジェクトで指定されたテキスト整形形式を決定する。
	 *
	 * @param project プロジェクト
	 * @return プロジェクトに指定されたテキスト整形形式。探索経路は以下の通り。
	 * <ol>
	 * <li>プロジェクト
	 * <li>スペース
	 * <li>{@link #emptyTextFormattingRule}プロパティの値
	 * </ol>
	 */
	private String decideTextFormattingRule(final Project project) {

		final String projectTextFormattingRule = project.getTextFormattingRule();

		if (projectTextFormattingRule != null) {

			return projectTextFormattingRule;
		} else {

			BacklogContext backlogContext = getBacklogContext();

			Space space;

			// The space already held in the context is used first, which avoids a DAO lookup.
			// Otherwise the space is loaded by the project's space id. Example: if the project
			// rule is null and the context has no space, the loaded space's rule is returned, or
			// emptyTextFormattingRule if that is null too.
			if (backlogContext.getSpace() == null) {
				space = spaceDao.getSpace(project.getSpaceId());
			} else {
				space = backlogContext.getSpace();
			}

			String spaceTextFormattingRule = space.getTextFormattingRule();

			if (spaceTextFormattingRule != null) {

				return spaceTextFormattingRule;
			} else {

				return emptyTextFormattingRule;
			}
		}
	}

	@Override
	public byte[] renderWikiPageAsPdf(final User loginUser, final Page page, final Project project, final AttachmentImageInfo attachmentImageInfo){

		// レンダリング
		BacklogFilterContext ctx = new BacklogFilterContext();
		ctx.setAttachmentImageInfo(attachmentImageInfo);
		ctx.setChecklistEnabled(false);
		// defaultString turns a null page content into an empty string, so the engine always
		// receives non-null text; the checklist is forced off for PDF output.
		String wikiOriginalHtml = render0(StringUtils.defaultString(page.getContent()), project, ctx);

		// The rendered HTML, the login user, the page and the project key are passed to the
		// builder, whose byte array is returned unchanged.
		return wikiPdfBuilder.build(loginUser, page, project.getKey(), wikiOriginalHtml);
	}

	/**
	 * Wiki記法を解析しwikiページのHTML表現を返します。
	 *
	 * @param text Wiki記法文字列
	 * @param project プロジェクト
	 * @param ctx レンダラーに渡すコンテキスト
	 * @param engine レンダリングエンジン。
	 * @return Wiki記法を解析したwikiページのHTML表現
	 */
	private String render0(String text, Project project, BacklogFilterContext ctx, TextRenderingEngine engine){

		// リクエストを取得
		HttpServletRequest request = getRequest();

		// BacklogFilterContextのセットアップ
		ctx.setBasePath(request.getContextPath());
		// The base path and asset base path are written on every call, replacing any values left
		// in a context the caller reuses.
		ctx.setAssetBasePath(assetSupport.getAssetBasePath());
		// The project is null on the space path, and only then are the project id and key left
		// unset.
		if(project != null){
			ctx.setCurrentProjectId(project.getId());
			ctx.setCurrentProjectKey(project.getKey());
		}

		String renderedStr;
		// Throwable is caught, including Errors, so any engine failure is logged and replaced by
		// the escaped fallback below.
		try {
			// レンダリング
			renderedStr = engine.render(text, ctx);
		} catch(Throwable ex) {
			// レンダリングに失敗した場合は、エスケープしたテキストを返す。
			log.error(ex.getMessage(), ex);

			// Escaping keeps the raw markup visible as text. For example, "<b>x</b>" becomes
			// "&lt;b&gt;x&lt;/b&gt;" inside the markdown-body div.
			String escapedStr = StringEscapeUtils.escapeHtml4(text);
			renderedStr = "<div class=\"markdown-body\">" + escapedStr + "</div>";
		}

		return renderedStr;
	}

	/**
	 * コンテナからリクエストを取得する。
	 *
	 * @return リクエスト
	 */
	private HttpServletRequest getRequest() {
		// The request is fetched from the container on each call, so render0 always uses the
		// request in scope at that moment.
		return (HttpServletRequest) s2container.getComponent(HttpServletRequest.class);
	}

	/**
	 * 指定されたファイル向けに、レンダリングエンジンを取得する。
	 * <p>
	 * 拡張子から使用するレンダリングエンジンを推定する。
	 * </p>
	 *
	 * @param filename ファイル名
	 * @return 指定されたファイル向けに適切なレンダリングエンジン。見つかない場合は、<code>null</code>
	 * @see {@link TextRenderingEngine#getExtensions()}
	 */
	@Override
	public TextRenderingEngine findTextRenderingEngineForFile(String filename) {

		// FilenameUtils.getExtension returns the text after the last dot without the dot. For
		// example, "README.md" gives "md", and a name with no dot gives "".
		String extension = FilenameUtils.getExtension(filename);

		Map<String, TextRenderingEngine> engineMap = textRenderingEngineFactory.getEngineMap();

		// The first engine listing the extension wins, in the iteration order of the factory's
		// map, so which engine is chosen depends on that order when two engines claim the same
		// extension.
		for(TextRenderingEngine engine : engineMap.values()){

			Collection<String> extensions = engine.getExtensions();
			for(String candidate : extensions){

				if(extension.equals(candidate)){
					return engine;
				}
			}
		}

		// Null is returned when no engine lists the extension, so callers must check for it.
		return null;
	}

	/**
	 * ファクトリで表現される全てのレンダリングエンジンを取得する。
	 *
	 * @return 全てのレンダリングエンジン。
	 */
	@Override
	public Collection<TextRenderingEngine> getAllTextRenderingEngines() {
		// The engine map's values collection is returned as is, with no copy made here.
		Collection<TextRenderingEngine> engines = textRenderingEngineFactory.getEngineMap().values();
		return engines;
	}

	/**
	 * 指定したテキスト整形形式が有効かを判定する。
	 *
	 * @param textFormattingRule テキスト整形形式
	 * @return 指定したテキスト整形形式が有効であれば、<code>true</code>
	 */
	@Override
	public boolean isValidTextFormattingRule(String textFormattingRule) {

		// A rule counts as valid exactly when getEngine does not throw IllegalArgumentException;
		// other exceptions from the factory still propagate.
		try {
			textRenderingEngineFactory.getEngine(textFormattingRule);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
