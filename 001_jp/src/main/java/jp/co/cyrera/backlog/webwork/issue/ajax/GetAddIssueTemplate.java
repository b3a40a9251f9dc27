/*
 * Builds, for one project, the option lists a new-issue form needs and returns them as a single
 * JSON object. Once request binding sets projectId, execute answers a missing id or an unreadable
 * project with a forbidden response. It then gathers issue types, priorities, categories (from
 * components), users and versions (from milestones) and converts each through static
 * IssueToJsonConverter2 helpers. A customField entry is always added, and it holds the project's
 * attributes only when the current space's licence enables them.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetAddIssueTemplate extends BaseAction {

	private static final long serialVersionUID = 1L;

	protected IssueService issueService;

	protected IssueTypeService issueTypeService;
	
	protected ComponentService componentService;
	
	protected MilestoneService milestoneService;
	
	protected AttributeService attributeService;
	
	private Integer projectId;
	
	public void setIssueService(IssueService issueService) {
		this.issueService = issueService;
	}

	public void setIssueTypeService(IssueTypeService issueTypeService) {
		this.issueTypeService = issueTypeService;
	}
	
	public void setComponentService(ComponentService componentService) {
		this.componentService = componentService;
	}

	public void setMilestoneService(MilestoneService milestoneService) {
		this.milestoneService = milestoneService;
	}

	public void setAttributeService(AttributeService attributeService) {
		this.attributeService = attributeService;
	}

	@RequestParam
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * Reads the licence of the current space; execute uses it to choose between loading custom
	 * fields and sending an empty array.
	 */
	private boolean isAttributeAvailable() {
		return getCurrentSpace().getLicence().isAttribute();
	}

	@Override
	public String execute() throws Exception {
		// Both rejections here reply with a forbidden response, not a not-found result. They
		// return "none" because the response has already been written.
		if (projectId == null) {
			log.warn("projectId  が指定されていない");
			AjaxHelper.responseForbidden();
			return "none";
		}

		User loginUser = getLoginUser();
		// プロジェクトが読み取り可能かどうかをチェック
		if (authorizationService.canReadProject(loginUser, projectId) == false) {
			LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id="
					+ loginUser.getId() + ", project.id=" + projectId + "]");
			AjaxHelper.responseForbidden();
			return "none";
		}

		// The converter instance is used only for custom fields; every other list goes through
		// static converter methods.
		IssueToJsonConverter2 converter = IssueToJsonConverter2.create(
				attributeService, null, this);

		// These property names are the JSON keys of the response. category is filled from
		// components and version from milestones. The user list also depends on the login user's
		// id, which is passed to getProjectUsersAndDefaultUsers.
		Json json = JsonBuilder.json(
				JsonBuilder.property(
						"issueType",
						IssueToJsonConverter2.convertIssueTypes(issueTypeService.getIssueTypes(projectId))),
				JsonBuilder.property("priority",
						IssueToJsonConverter2.convertPriorities(Priority.availablePriorities())),
				JsonBuilder.property(
						"category", 
						IssueToJsonConverter2.convertComponents(componentService.getComponents(projectId))),
				JsonBuilder.property("user",
						IssueToJsonConverter2.convertUsers(issueService.getProjectUsersAndDefaultUsers(projectId, loginUser.getId()))),
				JsonBuilder.property("version", 
						IssueToJsonConverter2.convertVersions(milestoneService.getMilestones(projectId)))
		);

		// customField is set in both branches, so the key is always present. Without the attribute
		// licence it is an empty array rather than missing.
		if (isAttributeAvailable()) {
			json.add(JsonBuilder.property("customField", converter.convertAttributes(attributeService
							.getAttributesByProjectId(projectId))));
		} else {
			json.add(JsonBuilder.property("customField", JsonBuilder.array()));
		}

		// The whole object is written directly, and no view follows.
		AjaxHelper.responseJson(json);
		return "none";
	}

}
