/*
 * Web action that shows and saves a project's repository settings: execute loads the current
 * settings, and update validates and saves the submitted ones. Both resolve the project from the
 * request key, check edit permission, and record the project as current before touching the
 * settings. After a successful save, update passes the old and new settings to the tracking
 * mixin's session store. needUpdatedSubversionSettingTracking reports whether that session value
 * is present.
 */
package jp.co.cyrera.backlog.webwork.subversion;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Subversion;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.SubversionService;
import jp.co.cyrera.backlog.service.subversion.ConnectException;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.SubversionActionMixin;

import org.apache.commons.lang.StringUtils;

public class EditSubversion extends BaseAction implements SubversionActionMixin {
  private static final long  serialVersionUID = 9073173662384016702L;

  private SubversionService  subversionService;
  private String             projectKey;

  public void setSubversionService(SubversionService subversionService) {
    this.subversionService = subversionService;
  }

  @RequestParam
  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  public String getProjectKey() {
    return projectKey;
  }

  /**
   * Starts as an empty object, so update can call isExternal on it even when no subversion
   * parameter was bound. execute may replace it with null when the project has no settings.
   */
  private Subversion subversion = new Subversion();

  private Integer    repositoryType;
  private Project    project;

  public Subversion getSubversion() {
    return subversion;
  }

  @RequestParam
  public void setSubversion(Subversion subversion) {
    this.subversion = subversion;
  }

  public Integer getRepositoryType() {
    return repositoryType;
  }

  @RequestParam
  public void setRepositoryType(Integer repositoryType) {
    this.repositoryType = repositoryType;
  }

  public Project getProject() {
    // Falls back to the current project when neither action method has set the field yet.
    if (project == null) project = getCurrentProject();
    return project;
  }

  public final String execute() throws Exception {
    project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    if (project == null) return "error.notfound";

    User loginUser = getLoginUser();
    // Users who may edit the project but not its repository get "error.notjoined". Everyone else
    // gets "error.notfound", the same answer as for an unknown project key.
    if (!authorizationService.canEditSubversion(loginUser, project)) {
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }
    setCurrentProjectId(project.getId());

    subversion = subversionService.getSubversion(project);
    // For an internally hosted repository the URL is cleared before the form shows it.
    if (subversion != null && subversion.isInternal()) subversion.setUrl(null);

    return SUCCESS;
  }

  public final String update() throws Exception {
    project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    if (project == null) return "error.notfound";

    User loginUser = getLoginUser();
    if (!authorizationService.canEditSubversion(loginUser, project)) {
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }
    setCurrentProjectId(project.getId());

    // An external repository is rejected unless the space licence allows one. The URL check below
    // runs only when this check passes.
    if (!getCurrentSpace().getLicence().isSubversionExternal() && subversion.isExternal()) {
      addFieldError("subversion.type", getText("err.required.type"));
      return INPUT;
    }

    if (subversion.isExternal() && StringUtils.isBlank(subversion.getUrl())) {
      addFieldError("subversion.url", getText("err.required.url"));
      return INPUT;
    }

    // Read before the update so that the previous settings can be stored next to the new ones
    // afterwards.
    Subversion oldSubversion = subversionService.getSubversion(project);

    try {
      subversionService.updateSubversion(project, loginUser, subversion);
    } catch (ConnectException e) {
      addFieldError("subversion.url", getText("err.cannotConnect"));
      return INPUT;
    }

    setFlashMessage(getText("msg.editSubversion.saved"));

    storeUpdatedSubversionSettingToSession(this, oldSubversion, subversion);

    return SUCCESS;
  }

  public boolean needUpdatedSubversionSettingTracking() {
    return hasValueInSession("UpdatedSubversionSettingTracking");
  }
}
