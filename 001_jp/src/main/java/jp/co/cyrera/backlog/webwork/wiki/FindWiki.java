/*
 * Searches a project's wiki pages. The tagName, query and sort parameters are written straight
 * into one FindWikiCondition, which also backs the pager and the count. execute resolves the
 * project, loads its setting and checks wiki read access. It then passes the condition to
 * PageService.findByCondition and exposes the list as result.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindWikiCondition;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.seasar.dao.pager.PagerViewHelper;

public class FindWiki extends BaseAction implements ProjectAware {

	private static final long serialVersionUID = -2697773865415557452L;

	/**
	 * Created eagerly so request setters can write into it before execute; the getters read the
	 * same object back.
	 */
	private FindWikiCondition condition = new FindWikiCondition();

	private PageService pageService;

	private Project project;
	private String projectKey;
	private List<Page> result;
	private ProjectSetting projectSetting;

	@RequestParam
	public void setTagName(String tagName) {
		condition.setTagName(tagName);
	}

	public String getTagName() {
		return condition.getTagName();
	}

	@RequestParam
	public void setQuery(String query) {
		condition.setQuery(query);
	}

	public String getQuery() {
		return condition.getQuery();
	}

	@RequestParam
	public void setSort(String sort) {
		condition.setSort(sort);
	}

	public String getSort() {
		return condition.getSort();
	}

	/**
	 * Read from the condition, not from the size of result.
	 */
	public int getCount() {
		return condition.getCount();
	}

	/**
	 * A new helper is built on each call around the same condition, so it always reflects the
	 * condition's current state.
	 */
	@RequestParam
	public PagerViewHelper getPagerViewHelper() {
		return new PagerViewHelper(condition);
	}

	/**
	 * Uses Page.encode on the tag name, the same encoding PageName applies to directory queries.
	 */
	public String getEncodedTagName() {
		return Page.encode(condition.getTagName());
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	@Override
	public Project getProject() {
		return project;
	}

	public String getProjectKey() {
		return projectKey;
	}

	@RequestParam
	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public List<Page> getResult() {
		return result;
	}

	public ProjectSetting getProjectSetting() {
		return this.projectSetting;
	}

	@Override
	public String execute() throws Exception {
		this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
		// Either a missing project or a null condition ends the search as not found.
		if (this.project == null || condition == null) {
			return "error.notfound";
		}

		// Loaded before the permission check, so projectSetting is already set even when access is
		// denied.
		this.projectSetting = projectService.getProjectSetting(project.getId());

		User loginUser = getLoginUser();

		// A denied search is logged with the user id; a user who can edit the project gets
		// "error.notjoined", and anyone else gets "error.notfound".
		if (!authorizationService.canReadWiki(loginUser, this.project.getId())) {
			log.info("権限のないユーザがWikiを検索しようとしました [user.id" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, this.project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		setCurrentProjectId(this.project.getId());

		// result stays null on every path that returns before this line.
		result = pageService.findByCondition(this.project, condition);
		return SUCCESS;
	}

}
