/*
 * Handles project administration for a space: listing its projects, showing and processing the
 * creation form, editing and updating a project, deleting through AJAX, and choosing the settings
 * menu by role. Request parameters bind into the project, projectSetting and dialogMode fields.
 * add and update copy only selected fields from those into a new or freshly loaded Project before
 * calling projectService. Each action method checks permissions through authorizationService
 * before changing or showing data. getProjectsJson depends on execute having filled the projects
 * list.
 */
package jp.co.cyrera.backlog.webwork.project;

import com.opensymphony.webwork.ServletActionContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.ProjectActionMixin;

import org.apache.commons.lang.StringUtils;

public class EditProject extends BaseAction implements ProjectActionMixin,
    XFrameOptionsConfigurable {
  private static final long serialVersionUID = 1591137338948581985L;

  private RecordCountService recordCountService;
  private WikiService wikiService;
  private IssueService issueService;
  private IssueTypeService issueTypeService;

  /**
   * Bound from the request. edit, update and menu replace it with the stored project, and add
   * writes the new id back into it.
   */
  private Project project;
  private ProjectSetting projectSetting;
  /**
   * Filled only by execute. getProjectsJson iterates it, so it stays null for the other actions.
   */
  private List<Project> projects;
  /**
   * Becomes true once execute finds at least one archived project in the space.
   */
  private boolean hasArchivedProject;
  /**
   * When true, add returns "success-dialog-mode" instead of SUCCESS.
   */
  private boolean dialogMode;


  @Override
  public String getXFrameOptions(HttpServletRequest request) {
    return "SAMEORIGIN";
  }

  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setIssueTypeService(IssueTypeService issueTypeService) {
    this.issueTypeService = issueTypeService;
  }

  @RequestParam
  public void setProject(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  @RequestParam
  public void setProjectSetting(ProjectSetting projectSetting) {
    this.projectSetting = projectSetting;
  }

  public ProjectSetting getProjectSetting() {
    return projectSetting;
  }

  public List<Project> getProjects() {
    return projects;
  }

  public boolean isHasArchivedProject() {
    return hasArchivedProject;
  }

  public String execute() throws Exception {
    if (!authorizationService.canCreateProject(getLoginUser(), getCurrentSpace())) {
      log.info("権限のないユーザがプロジェクト一覧を閲覧しようとしました [user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }

    projects = projectService.getProjects(getCurrentSpace());

    // hasAdmin only mirrors hasArchivedProject so the loop can stop. Example: for [active,
    // archived, archived], the flag is set on the second project and the loop breaks on the third
    // without checking it.
    boolean hasAdmin = false;
    for (Project p : projects) {
      if (hasAdmin) {
        break;
      }

      if (p.isArchived()) {
        hasAdmin = true;
        hasArchivedProject = true;
      }
    }
    // Drops any current project selection before the space-wide list is shown.
    clearCurrentProject();

    return "success";
  }

  public String displayAddInput() throws Exception {
    if (!authorizationService.canCreateProject(getLoginUser(), getCurrentSpace())) {
      log.info("権限のないユーザがプロジェクトを作成しようとしました [user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }

    // A project already bound from the request keeps its values. Only a missing one is created,
    // with charts and parent-child issues enabled where the licence allows them.
    if (project == null) {
      project = new Project();
      if (getCurrentSpace().getLicence().isGantt()) {
        project.setUseChart(true);
      }
      if (getCurrentSpace().getLicence().isParentChildIssue()) {
        project.setUseParentChildIssue(true);
      }
    }

    if (projectSetting == null) {
      projectSetting = ProjectSetting.getDefaultSettingForNewProject();
    }

    clearCurrentProject();

    return "success";
  }

  public boolean getDialogMode() {
    return dialogMode;
  }

  @RequestParam
  public void setDialogMode(boolean dialogMode) {
    this.dialogMode = dialogMode;
  }

  public String add() throws Exception {
    if (!authorizationService.canCreateProject(getLoginUser(), getCurrentSpace())) {
      log.info("権限のないユーザがプロジェクトを作成しようとしました [user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }
    // The space's project-count limit is checked first. When it is reached, INPUT is returned
    // without adding an action error.
    RecordCountDto recordCount = recordCountService.getProjectCount(getCurrentSpaceId());

    if (!recordCount.canAddRecord()) {
      return INPUT;
    }

    // Key uniqueness is checked only within the current space.
    if (projectService.existProjectByKey(getCurrentSpace(), project.getKey())) {
      addActionError(getText("err.exist.key", project.getKey()));
      return INPUT;
    }

    // This local shadows the field. From here on, this.project is the request data and project is
    // the new entity, and only the fields copied below reach createProject.
    Project project = new Project();
    project.setKey(this.project.getKey());
    project.setName(this.project.getName());
    // One request flag, useChart, drives both Gantt and burndown. Each is set only when the
    // licence includes it; otherwise the new entity keeps its default.
    if (getCurrentSpace().getLicence().isGantt()) {
      project.setUseGantt(this.project.getUseChart());
    }
    if (getCurrentSpace().getLicence().isBurndown()) {
      project.setUseBurndown(this.project.getUseChart());
      project.setUseResolvedForChart(this.project.getUseResolvedForChart());
    }
    if (getCurrentSpace().getLicence().isParentChildIssue()) {
      project.setUseParentChildIssue(this.project.getUseParentChildIssue());
    }
    project.setArchived(this.project.isArchived());
    String textFormattingRule = this.project.getTextFormattingRule();
    // An empty rule is stored as null. A non-empty rule must pass the wiki service check, or the
    // action ends with ERROR before anything is saved.
    if (StringUtils.isEmpty(textFormattingRule)) {
      project.setTextFormattingRule(null);
    } else if (!wikiService.isValidTextFormattingRule(textFormattingRule)) {
      return ERROR;
    } else {
      project.setTextFormattingRule(textFormattingRule);
    }

    ProjectSetting projectSetting = new ProjectSetting();

    // Null-safe unboxing: a missing setting or a null flag counts as false. Example: a request
    // without projectSetting gives canEditProjectLeader=false.
    boolean canEditProjectLeader =
        ((this.projectSetting == null || this.projectSetting
            .getProjectLeaderCanEditProjectLeader() == null) ? false : this.projectSetting
            .getProjectLeaderCanEditProjectLeader());
    projectSetting.setProjectLeaderCanEditProjectLeader(canEditProjectLeader);

    boolean useWikiTreeView =
        ((this.projectSetting == null || this.projectSetting
            .getUseWikiTreeView() == null) ? false : this.projectSetting
            .getUseWikiTreeView());
    projectSetting.setUseWikiTreeView(useWikiTreeView);
    projectService.createProject(getCurrentSpace(), project, projectSetting);

    setFlashMessage(getText("msg.addproject.complete"));

    // Copies the new entity's id into the bound project, so the tutorial lookup below and later
    // views can see it.
    this.project.setId(project.getId());

    List<Project> projects = projectService.getProjects(getCurrentSpace());
    // Tutorial issues are inserted only when the space holds at most one project after creation,
    // that is, when the new project is the first. With two or more projects nothing is added.
    if (projects.size() <= 1) {
      Project tutorialProject = projectService.getProject(this.project.getId());
      issueService.insertTutorialIssue(getCurrentSpace(), tutorialProject, getLoginUser());
    }

    storeCreatedProjectToSession(this, project, projectSetting);

    if (dialogMode) {
      return "success-dialog-mode";
    }
    return SUCCESS;
  }

  public String edit() throws Exception {
    // Replaces the bound project with the stored one looked up by its id. An unknown id gives not
    // found before any permission check.
    project = projectService.getProject(project.getId());
    if (project == null) {
      return "error.notfound";
    }

    if (!authorizationService.canEditProject(getLoginUser(), project.getId())) {
      log.info("権限のないユーザがプロジェクトを編集しようとしました [project.id=" + project.getId() + ", user.id="
          + getLoginUserId() + "]");
      return "error.notfound";
    }

    projectSetting = projectService.getProjectSetting(project.getId());

    setCurrentProjectId(project.getId());

    return "success";
  }

  public String update() throws Exception {
    // Loads the stored project into a local that shadows the field; request values are still read
    // from this.project.
    Project project = projectService.getProject(this.project.getId());
    if (project == null) {
      return "error.notfound";
    }

    if (!authorizationService.canEditProject(getLoginUser(), project.getId())) {
      log.info("権限のないユーザがプロジェクトを更新しようとしました [project.id=" + project.getId()
          + ", user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }

    // The uniqueness check runs only when the key changes, so saving a project under its own key
    // does not clash with itself.
    if (!project.getKey().equals(this.project.getKey())
        && projectService.existProjectByKey(getCurrentSpace(), this.project.getKey())) {
      addActionError(getText("err.exist.key", this.project.getKey()));
      return INPUT;
    }

    project.setKey(this.project.getKey());
    project.setName(this.project.getName());
    if (getCurrentSpace().getLicence().isGantt()) {
      project.setUseGantt(this.project.getUseChart());
    }
    if (getCurrentSpace().getLicence().isBurndown()) {
      project.setUseBurndown(this.project.getUseChart());
      project.setUseResolvedForChart(this.project.getUseResolvedForChart());
    }
    if (getCurrentSpace().getLicence().isParentChildIssue()) {
      project.setUseParentChildIssue(this.project.getUseParentChildIssue());
    }
    project.setArchived(this.project.isArchived());
    String textFormattingRule = this.project.getTextFormattingRule();
    if (StringUtils.isEmpty(textFormattingRule)) {
      project.setTextFormattingRule(null);
    } else if (!wikiService.isValidTextFormattingRule(textFormattingRule)) {
      return ERROR;
    } else {
      project.setTextFormattingRule(textFormattingRule);
    }

    // The setting is loaded from storage, so any field not assigned below keeps its stored value.
    ProjectSetting projectSetting = projectService.getProjectSetting(project.getId());

    // Only space admins may change whether the project leader can edit the leader. For everyone
    // else the stored value is kept, even if the request sends one.
    if (getLoginUser().getRole().isAdmin()) {
      boolean canEditProjectLeader =
          ((this.projectSetting == null || this.projectSetting
              .getProjectLeaderCanEditProjectLeader() == null) ? false : this.projectSetting
              .getProjectLeaderCanEditProjectLeader());
      projectSetting.setProjectLeaderCanEditProjectLeader(canEditProjectLeader);
    }

    // Unlike the leader flag, the wiki tree view flag is overwritten for every editor, and a
    // missing value resets it to false.
    boolean useUseWikiTreeView =
        ((this.projectSetting == null || this.projectSetting
            .getUseWikiTreeView() == null) ? false : this.projectSetting
            .getUseWikiTreeView());
    projectSetting.setUseWikiTreeView(useUseWikiTreeView);
    projectService.updateProject(project, projectSetting, getLoginUser());

    setFlashMessage(getText("msg.editProject.saved"));

    // The view after saving shows the stored entity rather than the raw request values.
    this.project = project;

    return SUCCESS;
  }

  private void handle(FunctionalInterface callback) {

  }

  public String deleteAjax() throws Exception {
    // Deletion needs both the space-level create permission and edit permission on the project
    // itself.
    if (!authorizationService.canCreateProject(getLoginUser(), getCurrentSpace())) {
      log.info("権限のないユーザがプロジェクトを削除しようとしました [project.id=" + project.getId() + ", user.id="
          + getLoginUserId() + "]");
      return "error.notfound";
    }

    // A request without an id stops here, before any lookup.
    if (project.getId() == null) {
      return "error.notfound";
    }
    Project project = projectService.getProject(this.project.getId());
    if (project == null) {
      return "error.notfound";
    }

    if (!authorizationService.canEditProject(getLoginUser(), project.getId())) {
      log.info("権限のないユーザがプロジェクトを削除しようとしました [project.id=" + project.getId() + ", user.id="
          + getLoginUserId() + "]");
      return "error.notfound";
    }

    projectService.deleteProject(project, getLoginUser());

    // Answers with an empty AJAX response; returning NONE keeps any view from rendering.
    AjaxHelper.responseNoContent();
    return NONE;
  }


  public final String menu() throws Exception {
    project = projectService.getProject(project.getId());
    if (project == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();

    // Either project edit permission or component creation permission opens the menu.
    if (!authorizationService.canEditProject(loginUser, project.getId())
        && !authorizationService.canCreateComponent(loginUser, project.getId())) {
      log.info("権限のないユーザがプロジェクトの設定メニューを閲覧しようとしました [project.id=" + project.getId()
          + ", user.id=" + getLoginUserId() + "]");
      return "error.notfound";
    }

    setCurrentProjectId(project.getId());

    // The result name picks the menu by role, checked in the order admin, project leader,
    // developer. An admin who is also the project leader therefore gets the admin menu.
    if (loginUser.getRole().isAdmin()) {
      return "admin";
    }

    if (isProjectLeader(loginUser, project)) {
      return "projectLeader";
    }

    return "developer";
  }

  /**
   * Needs projects filled by execute. The output has the form {"projects":[...]} with one object
   * per project, in list order.
   */
  public String getProjectsJson() {
    JsonArray<JsonBuilder> projectArray = JsonBuilder.array();

    for (Project project : projects) {
      projectArray.add(projectToJson(project));
    }

    return JsonBuilder.json(JsonBuilder.property("projects", projectArray)).build();
  }

  private Json projectToJson(Project project) {
    return JsonBuilder.json(JsonBuilder.property("id", project.getId()),
        JsonBuilder.property("key", project.getKey()),
        JsonBuilder.property("name", project.getName()),
        JsonBuilder.property("archive", project.isArchived()),
        JsonBuilder.property("icon", project.getIcon()),
        JsonBuilder.property("iconPath",
            getIconPath(project.getIcon())),
        JsonBuilder.property("displayOrder", project.getDisplayOrder()));
  }

  /**
   * Example: icon "project_icons/05.png" gives the asset base path plus "/project_icons/05.png",
   * while icon "a/b.png" gives the context path plus "/a/b.png".
   */
  private String getIconPath(String icon) {
    String basePath = ServletActionContext.getRequest().getContextPath();
    if (StringUtils.isNotEmpty(icon)) {
      if (icon.startsWith("project_icons/")) {
        return getAssetBasePath() + "/" + icon;
      } else {
        return basePath + "/" + icon;
      }
    }

    // With no icon set, a space that has its own image uses the space image action; otherwise the
    // bundled default icon is used.
    if (getCurrentSpace().isImg()) {
      return basePath + "/SpaceImage.action";
    }

    return getAssetBasePath() + "/images/_newUI/icon/project_icons/01.png";
  }

  /**
   * Reports whether the session holds a value under "CreatedProjectTracking".
   */
  public boolean needCreatedProjectTracking() {
    return hasValueInSession("CreatedProjectTracking");
  }
}
