/*
 * Supplies the sidebar with a project's wiki pages and tags, resolving the project key within the
 * current space on every call.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import java.util.List;

import jp.co.cyrera.backlog.dto.PageTagDto;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.webwork.BaseAction;

/**
 * サイドバーのWiki情報の表示に関するリクエストを処理します。
 */
public class WikiSidebar extends BaseAction {

	private static final long serialVersionUID = -3757071776768687722L;

	private PageService pageService;

	public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }
	/**
	 * プロジェクトの全Wikiページを取得します。
	 *
	 * @param projectKey プロジェクトキー
	 * @return Wikiページの一覧
	 */
	public List<Page> getAllProjectPages(String projectKey) {
		// No project is cached; each call repeats the key lookup.
		return pageService.getAllProjectPages(projectService.getProjectByKey(getCurrentSpace(), projectKey));
	}

	/**
	 * プロジェクトの全Wikiタグを取得します。
	 *
	 * @param projectKey プロジェクトキー
	 * @return Wikiページタグの一覧
	 */
	public List<PageTagDto> getAllProjectTags(String projectKey) {
		// Tags come back as PageTagDto objects through getAllProjectTagDtos, unlike the PageTag
		// list in ViewWiki.
		return pageService.getAllProjectTagDtos(projectService.getProjectByKey(getCurrentSpace(), projectKey));
	}
}
