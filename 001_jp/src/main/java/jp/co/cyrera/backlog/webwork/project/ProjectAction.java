/*
 * Serves project icon images through the shared image-loading base class and exposes the login
 * user's project lists to views. The image hooks name the file by iconId and allow space admins,
 * or readers of the project whose id equals iconId. Images are cached for a year. The list getters
 * load the user's projects once per action and derive the active and archived lists from that
 * cached list. A separate JSON endpoint lists the project ids found for the userId parameter.
 */
package jp.co.cyrera.backlog.webwork.project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AbstractLoadImageAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class ProjectAction extends AbstractLoadImageAction {

  private static final long serialVersionUID = -7246613271309407350L;

  private static final String NULL_PROJECT_IMG_PATH = "/images/null-60_57.gif";

  /**
   * プロジェクトIconId
   */
  private Integer iconId = null;

  public Integer getIconId() {
    return iconId;
  }

  @RequestParam
  public void setIconId(Integer iconId) {
    this.iconId = iconId;
  }

  private Integer userId = null;

  public Integer getUserId() {
    return userId;
  }

  @RequestParam
  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  @Override
  protected String getImageName() {
    // The file name is the iconId as decimal text, so 12 gives "12".
    return getIconId().toString();
  }

  @Override
  protected String getNullImagePath() {
    return NULL_PROJECT_IMG_PATH;
  }

  @Override
  protected boolean canLoadImage(User loginUser, String imageName) {
    // The iconId is passed as the project id to the read check; admins of the current space pass
    // without it.
    return authorizationService.isAdmin(loginUser, getCurrentSpace())
        || authorizationService.canReadProject(loginUser, getIconId());
  }

  @Override
  protected boolean shouldShowDefault() {
    return false;
  }

  @Override
  protected long getMaxAge() {
    // 60*60*24*365 = 31,536,000 seconds. The product is computed in int, which it fits, and then
    // widened to long.
    return 60 * 60 * 24 * 365; // アイコン画像は1年
  }

  @Override
  protected File getImageDirectory() {
    return spaceResourceLocatorService.getProjectIconDirectory(getCurrentSpaceId());
  }

  @Override
  protected String getS3DirectoryKey(String spaceHash) {
    return spaceResourceLocatorService.getProjectIconS3Key(spaceHash);
  }

  @Override
  protected void prepare() {}

  private List<Project> projects = null;

  private List<Project> activeProjects = null;

  private List<Project> archivedProjects = null;

  /**
   * Loaded on the first call and reused for the rest of the action, so the same list object is
   * returned on later calls.
   */
  public List<Project> getProjects() {
    if (projects == null) {
      projects = projectService.findByUserId(getLoginUserId());
    }
    return this.projects;
  }

  /**
   * Filters the cached list once and keeps its order. Archived projects go to getArchivedProjects
   * instead, so the two lists split the full list between them.
   */
  public List<Project> getActiveProjects() {
    if (activeProjects == null) {
      activeProjects = new ArrayList<Project>();
      for (Project p : getProjects()) {
        if (!p.isArchived()) {
          activeProjects.add(p);
        }
      }
    }
    return activeProjects;
  }

  public List<Project> getArchivedProjects() {
    if (archivedProjects == null) {
      archivedProjects = new ArrayList<Project>();
      for (Project p : getProjects()) {
        if (p.isArchived()) {
          archivedProjects.add(p);
        }
      }
    }
    return archivedProjects;
  }

  public Project getProject(Integer projectId) {
    return projectService.getProject(projectId);
  }

  /**
   * Non-admins receive an empty immutable list rather than an error.
   */
  public List<Project> getProjectsInSpace() {
    if (!authorizationService.isAdmin(getLoginUser(), getCurrentSpace())) {
      return Collections.emptyList();
    }
    return projectService.getProjects(getCurrentSpace());
  }

  /**
   * Writes the JSON straight to the response, for example [{"id":3},{"id":7}]; SUCCESS is only the
   * returned result name.
   */
  public String getJoiningProjectsFromPartiesJson() throws Exception {
    String response =
        projectsToJson(projectService.findProjectsFromGroupByUserId(getUserId()));
    AjaxHelper.responseJson(response);
    return SUCCESS;
  }

  private String projectsToJson(List<Project> projects) {
    JsonArray projectArray = JsonBuilder.array();
    projects.stream().forEach(
        (Project project) -> projectArray.add(JsonBuilder.json(JsonBuilder.property("id",
            project.getId()))));

    return projectArray.build();
  }
}
