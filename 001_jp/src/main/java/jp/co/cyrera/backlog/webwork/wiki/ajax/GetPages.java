/*
 * Serves a project's wiki page hierarchy as JSON for an asynchronous request. It looks up the
 * project, rejects users without read access, and builds a label tree from all the project's pages
 * with Tree. It then writes only the root's children to the response and returns NONE, so no view
 * is rendered.
 */
package jp.co.cyrera.backlog.webwork.wiki.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.wiki.WikiConstants;

public class GetPages extends BaseAction implements
		WikiConstants {
	private static final long serialVersionUID = 4465900466529435788L;

	private PageService pageService;
	private Integer projectId;

	public String execute() throws Exception {
		Project project = projectService.getProject(projectId);
		if (project == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		// A user who may edit but not read the project is told they have not joined. Anyone else
		// without read access gets not-found, the same as for a missing project.
		if (!authorizationService.canReadProject(loginUser, project.getId())) {
			if (authorizationService.canEditProject(loginUser, project.getId())) {
				return "error.notjoined";
			}
			return "error.notfound";
		}
		List<Page> pages = pageService.getAllProjectPages(project);

		Tree.Node root = Tree.build(project, pages);

		ObjectMapper objectMapper = new ObjectMapper();
		String json = objectMapper.writeValueAsString(root.getChildren());

		AjaxHelper.responseJson(json);
		return NONE;
	}

	public void setPageService(PageService pageService) {
		this.pageService = pageService;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
}
