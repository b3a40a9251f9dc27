/*
 * Answers an Ajax request with the choices an issue edit form needs for one project: issue types,
 * priorities, categories, users, versions, statuses, resolutions and custom fields, each turned
 * into JSON by IssueToJsonConverter2. execute first requires a projectId and read access to that
 * project, answering forbidden otherwise, then builds one JSON object and writes it. Custom fields
 * are filled only when the current space's licence enables attributes; otherwise the key is still
 * sent as an empty array.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertComponents;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertIssueTypes;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertPriorities;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertResolutions;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertStatuses;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertUsers;
import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertVersions;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Resolution;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetEditIssueTemplate extends BaseAction {

  /** シリアライズ用です。 */
  private static final long serialVersionUID = 1L;

  protected IssueService       issueService;
  protected IssueTypeService   issueTypeService;
  protected ComponentService   componentService;
  protected MilestoneService   milestoneService;
  protected AttributeService   attributeService;
  protected StatusService statusService;
  /**
   * Request parameter; execute refuses the request with forbidden when it is null.
   */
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

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  private boolean isAttributeAvailable() {
    // Read from the current space's licence on each request.
    return getCurrentSpace().getLicence().isAttribute();
  }

  @SuppressWarnings("unchecked")
  public String execute() throws Exception {

    // A missing project id is answered with forbidden, unlike the issue endpoints, which answer
    // not-found.
    if (projectId == null) {
      log.warn("projectId  が指定されていない");
      AjaxHelper.responseForbidden();
      return "none";
    }

    User loginUser = getLoginUser();

    // Read access to the project is the only permission checked; denial also answers forbidden.
    if (!authorizationService.canReadProject(loginUser, projectId)) {
      LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id="
          + projectId + "]");
      AjaxHelper.responseForbidden();
      return "none";
    }

    // Built without a wiki service; only convertAttributes is called on this instance below.
    IssueToJsonConverter2 converter = IssueToJsonConverter2.create(attributeService, null, this);
    // Priorities and resolutions come from fixed lists on their entity classes and statuses from
    // the service without a project id, while the other lists are scoped to projectId; the user
    // list adds default users to the members, looked up for the login user's id.
    Json json = json(
        property(
          "issueType",
          convertIssueTypes(issueTypeService.getIssueTypes(projectId))),
        property(
          "priority",
          convertPriorities(Priority.availablePriorities())),
        property(
          "category",
          convertComponents(componentService.getComponents(projectId))),
        property(
          "user",
          convertUsers(issueService.getProjectUsersAndDefaultUsers(projectId, loginUser.getId()))),
        property(
          "version",
          convertVersions(milestoneService.getMilestones(projectId))),
        property(
          "status",
          convertStatuses(statusService.getStatuses())),
        property(
          "resolution",
          convertResolutions(Resolution.resolutions(), this)));

    // The customField key is present in both branches, so clients can read it without checking for
    // it.
    if (isAttributeAvailable()) {
      json.add(property("customField",
          converter.convertAttributes(attributeService.getAttributesByProjectId(projectId))));
    } else {
      json.add(property("customField", array()));
    }

    AjaxHelper.responseJson(json);

    return "none";
  }
}
