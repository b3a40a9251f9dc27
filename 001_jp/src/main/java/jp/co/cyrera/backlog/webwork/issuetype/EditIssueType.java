/*
 * Handles a project's issue types: listing, the add form and creation, the edit form and update,
 * and deletion with an optional replacement type. Each action method loads the project and checks
 * the login user's rights before any create, update or delete call on IssueTypeService. It also
 * records the project through setCurrentProjectId. Listing and creation are guarded by
 * canCreateComponent on the project, and editing and deletion by canEditIssueType on the type id.
 * A refused user gets error.notfound, or error.notjoined in execute, displayAddInput, add and
 * delete when they can still edit the project.
 */
package jp.co.cyrera.backlog.webwork.issuetype;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class EditIssueType extends BaseAction {

    private static final long serialVersionUID = -2415982163546619826L;

    private IssueTypeService issueTypeService;

    /**
     * Optional request value. execute falls back to the session's current project when it is
     * absent.
     */
    private Integer projectId;
    /**
     * Holds the request-bound form at first. update and delete replace it with the stored entity,
     * so the view shows saved values.
     */
    private IssueType issueType;
    /**
     * Optional replacement type passed to deleteIssueType. When present, it must be editable and
     * belong to the same project.
     */
    private Integer afterIssueTypeId;
    private Project project;

    public void setIssueTypeService(IssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    public Integer getProjectId() {
        return projectId;
    }

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @RequestParam
    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public Integer getAfterIssueTypeId() {
        return afterIssueTypeId;
    }

    @RequestParam
    public void setAfterIssueTypeId(Integer afterIssueTypeId) {
        this.afterIssueTypeId = afterIssueTypeId;
    }

    /**
     * Falls back to the session's current project when no action method has loaded one.
     */
    public Project getProject() {
        if (project == null) {
            project = getCurrentProject();
        }
        return project;
    }

    @Override
    public String execute() throws Exception {
        if (projectId == null && getCurrentProjectId() == null) {
            return "error.notfound";
        }
        if (projectId == null) {
            projectId = getCurrentProjectId();
        }

        project = projectService.getProject(projectId);
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateComponent(loginUser, projectId)) {
            log.info("権限のないユーザが課題種別の一覧にアクセスしました [projectId="
                    + projectId + ", user.id=" + getLoginUserId() + "]");
            if (authorizationService.canEditProject(loginUser, projectId)) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(projectId);
        return SUCCESS;
    }

    /**
     * Prepares the add form for the project named in issueType. The first entry of the service's
     * color list becomes the default color, so that list must not be empty when get(0) is read.
     */
    public String displayAddInput() throws Exception {
        if (issueType == null || issueType.getProjectId() == null) {
            return "error.notfound";
        }
        project = projectService.getProject(issueType.getProjectId());
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateComponent(loginUser, issueType.getProjectId())) {
            if (authorizationService.canEditProject(loginUser, issueType.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(issueType.getProjectId());
        // 色の初期値として先頭の色を設定
        issueType.setColor(getColorList().get(0));
        return SUCCESS;
    }

    /**
     * Only projectId, name and color are copied into a fresh IssueType, so any other bound field,
     * such as an id, never reaches createIssueType.
     */
    public String add() throws Exception {
        if (issueType == null || issueType.getProjectId() == null) {
            return "error.notfound";
        }
        project = projectService.getProject(issueType.getProjectId());
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateComponent(loginUser, issueType.getProjectId())) {
            log.info("権限のないユーザが課題種別を追加しようとしました [user.id="
                    + getLoginUserId() + "]");
            if (authorizationService.canEditProject(loginUser, issueType.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(issueType.getProjectId());
        // This local variable shadows the field. this.issueType below refers to the request-bound
        // form.
        IssueType issueType = new IssueType();
        issueType.setProjectId(this.issueType.getProjectId());
        issueType.setName(this.issueType.getName());
        issueType.setColor(this.issueType.getColor());
        issueTypeService.createIssueType(issueType);
        return SUCCESS;
    }

    /**
     * Rights are checked against the submitted id before loading. The form object is then replaced
     * by the stored type, so the form shows saved values.
     */
    public String displayUpdateInput() throws Exception {
        if (!authorizationService.canEditIssueType(getLoginUser(), issueType.getId())) {
            log.info("権限のないユーザが課題種別の編集画面にアクセスしました [issueType.id="
                    + issueType.getId() + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        issueType = issueTypeService.getIssueType(issueType.getId());
        if (issueType == null) return "error.notfound";
        project = projectService.getProject(issueType.getProjectId());
        if (project == null) return "error.notfound";

        setCurrentProjectId(issueType.getProjectId());
        return SUCCESS;
    }

    /**
     * Loads the stored type and overwrites only its name and color, so the project and other
     * stored fields are kept. The saved entity then replaces the form object.
     */
    public String update() throws Exception {
        if (!authorizationService.canEditIssueType(getLoginUser(), issueType.getId())) {
            log.info("権限のないユーザが課題種別を更新しようとしました [issueType.id="
                    + issueType.getId() + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }
        IssueType issueType = issueTypeService.getIssueType(this.issueType.getId());
        if (issueType == null) return "error.notfound";
        project = projectService.getProject(issueType.getProjectId());
        if (project == null) return "error.notfound";

        setCurrentProjectId(issueType.getProjectId());
        issueType.setName(this.issueType.getName());
        issueType.setColor(this.issueType.getColor());
        issueTypeService.updateIssueType(issueType);
        this.issueType = issueType;
        return SUCCESS;
    }

    /**
     * Loads the type first, so the rights check and the notjoined answer can use its project.
     */
    public String delete() throws Exception {
        IssueType issueType = issueTypeService.getIssueType(this.issueType.getId());
        if (issueType == null) return "error.notfound";
        project = projectService.getProject(issueType.getProjectId());
        if (project == null) return "error.notfound";
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssueType(loginUser, issueType.getId())) {
            log.info("権限のないユーザが課題種別を削除しようとしました [issueType.id="
                    + issueType.getId() + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, issueType.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        if (afterIssueTypeId != null) {
            if (!authorizationService.canEditIssueType(getLoginUser(), afterIssueTypeId)) {
                log.info("権限のないユーザが課題種別を付け替え削除しようとしました [issueType.id="
                        + issueType.getId() + ", afterIssueTypeId=" + afterIssueTypeId + ", user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
            IssueType afterIssueType = issueTypeService.getIssueType(afterIssueTypeId);
            // A missing replacement, or one in another project, is refused here. For example,
            // deleting a type of project 3 with a replacement from project 5 returns
            // error.notfound.
            if (afterIssueType == null || !issueType.getProjectId().equals(afterIssueType.getProjectId())) {
                log.info("権限のないユーザが課題種別を付け替え削除しようとしました [issueType.id="
                        + issueType.getId() + ", afterIssueTypeId=" + afterIssueTypeId + ", user.id=" + getLoginUserId() + "]");
                return "error.notfound";
            }
        }

        setCurrentProjectId(issueType.getProjectId());
        // afterIssueTypeId can still be null here when no replacement was submitted.
        issueTypeService.deleteIssueType(getCurrentSpace(), getLoginUser(), issueType, afterIssueTypeId);
        this.issueType = issueType;
        return SUCCESS;
    }

    /**
     * Calls the service on every access. displayAddInput takes the first element as the default
     * color.
     */
    public List<String> getColorList() {
        return issueTypeService.getColorList();
    }

}
