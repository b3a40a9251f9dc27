/*
 * Handles listing, adding, renaming and deleting a project's components (categories). Each action
 * follows the same path: find the target project or stored component, check permission through
 * authorizationService, load the project, record it as the current project id, then act and return
 * a result name. When the permission check fails, a user who can edit the project gets
 * "error.notjoined" and any other user gets "error.notfound". The request-bound component field
 * carries input in and, after update or delete, holds the stored entity for the view.
 */
package jp.co.cyrera.backlog.webwork.component;

import java.util.List;

import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class EditComponent extends BaseAction {
	private static final long serialVersionUID = -2415982163546619826L;
	private ComponentService componentService;
	private IssueService issueService;

	private Integer projectId;
	private Component component;
	private Project project;

	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public Integer getProjectId() {
		return projectId;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	@RequestParam
	public void setComponent(Component component) {
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Loads the current project lazily when no action has set this field; a successful action has
	 * already replaced it with the project it loaded.
	 */
	public Project getProject() {
		if (project == null) {
			project = getCurrentProject();
		}
		return project;
	}

	public String execute() throws Exception {
		// Fails only when neither the request nor the current project id gives a project; a
		// project id from the request takes precedence over the current one.
		if (projectId == null && getCurrentProjectId() == null) {
			return "error.notfound";
		}

		if (projectId == null) {
			projectId = getCurrentProjectId();
		}

		User loginUser = getLoginUser();
		// Listing is gated by the create-component permission rather than a view permission.
		boolean rc = authorizationService.canCreateComponent(loginUser, projectId);
		if (!rc) {
			log.info("権限のないユーザがコンポーネント(カテゴリ)の一覧にアクセスしました [projectId="
					+ projectId + ", user.id=" + getLoginUserId() + "]");
			if (authorizationService.canEditProject(loginUser, projectId)) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(projectId);
		if (project == null) {
			return "error.notfound";
		}

		// Recorded only after the project is confirmed to exist, so a later execute without a
		// projectId parameter falls back to this project.
		setCurrentProjectId(projectId);

		return "success";
	}

	public String displayAddInput() throws Exception {
		// Adding reads the project id from the submitted component, not from the projectId field.
		if (component == null || component.getProjectId() == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		boolean rc = authorizationService.canCreateComponent(loginUser, component.getProjectId());
		if (!rc) {
			log.info("権限のないユーザがコンポーネントを追加しようとしました [user.id=" + getLoginUserId() + "]");

			if (authorizationService.canEditProject(loginUser, component.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(component.getProjectId());
		if (project == null) {
			return "error.notfound";
		}

		setCurrentProjectId(component.getProjectId());

		return "success";
	}

	public String add() throws Exception {
		if (component == null || component.getProjectId() == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		boolean rc = authorizationService.canCreateComponent(loginUser, component.getProjectId());
		if (!rc) {
			log.info("権限のないユーザがコンポーネントを追加しようとしました [user.id=" + getLoginUserId() + "]");

			if (authorizationService.canEditProject(loginUser, component.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(component.getProjectId());
		if (project == null) {
			return "error.notfound";
		}

		setCurrentProjectId(component.getProjectId());

		// A fresh Component gets only the project id and name, so other submitted properties such
		// as an id are never passed to createComponent.
		Component component = new Component();
		component.setProjectId(this.component.getProjectId());
		component.setName(this.component.getName());

		componentService.createComponent(component);

		return "success";
	}

	public String displayUpdateInput() throws Exception {
		// Replaces the submitted component with the stored one so the form shows saved values; the
		// request must supply a component carrying an id.
		component = componentService.getComponent(component.getId());
		if (component == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		boolean rc = authorizationService.canEditComponent(loginUser, component.getId());
		if (!rc) {
			log.info("権限のないユーザがコンポーネントの編集画面にアクセスしました [component.id=" + component.getId() + ", user.id=" + getLoginUserId()
					+ "]");
			if (authorizationService.canEditProject(loginUser, component.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(component.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(component.getProjectId());

		return "success";
	}

	public String update() throws Exception {
		// Permission is checked against the stored entity, and the submitted component supplies
		// only its id and the new name.
		Component component = componentService.getComponent(this.component.getId());
		if (component == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		boolean rc = authorizationService.canEditComponent(loginUser, component.getId());
		if (!rc) {
			log.info("権限のないユーザがコンポーネントを更新しようとしました [component.id=" + component.getId() + ", user.id=" + getLoginUserId()
					+ "]");
			if (authorizationService.canEditProject(loginUser, component.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(component.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(component.getProjectId());

		// Only the name changes; the project id and any other stored fields keep their loaded
		// values.
		component.setName(this.component.getName());

		componentService.updateComponent(component);
		// The view receives the saved entity instead of the submitted input.
		this.component = component;
		return "success";
	}

	public String delete() throws Exception {

		Component component = componentService.getComponent(this.component.getId());
		if (component == null) {
			return "error.notfound";
		}

		User loginUser = getLoginUser();
		boolean rc = authorizationService.canEditComponent(loginUser, component.getId());
		if (!rc) {
			log.info("権限のないユーザがコンポーネントを削除しようとしました [component.id=" + component.getId() + ", user.id=" + getLoginUserId()
					+ "]");
			if (authorizationService.canEditProject(loginUser, component.getProjectId())) {
				return "error.notjoined";
			} else {
				return "error.notfound";
			}
		}

		project = projectService.getProject(component.getProjectId());
		if (project == null) {
			return "error.notfound";
		}
		setCurrentProjectId(component.getProjectId());

		// The issue ids returned by deleteComponent go straight to batchUpdateFirstComponent, so
		// that call has to come after the deletion.
		List<Integer> issueIds = componentService.deleteComponent(component);
		issueService.batchUpdateFirstComponent(issueIds);
		this.component = component;
		return "success";
	}

}
