/*
 * Serves the page shown after an issue is created. execute finds the project by key in the current
 * space and checks that the login user may create issues there. It then loads the issue by key
 * along with its parent, so the view can read them through the getters. Each failure returns a
 * result name instead of "success". The project, issue and parent fields are filled in that order,
 * so after an early return the later getters give null.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.Collections;
import java.util.Objects;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.IssueAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class AddIssueComplete extends BaseAction implements ProjectAware, IssueAware {

    private static final long serialVersionUID = 1L;

    private IssueService issueService;
    private String projectKey;
    private String key;

    private Project project;
    private Issue issue;
    private Issue parentIssue;
    private String parentIssueName;

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @RequestParam
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    public Issue getParentIssue() {
        return parentIssue;
    }

    public String getParentIssueName() {
        return parentIssueName;
    }

    public String execute() {
        Space space = getCurrentSpace();
        project = projectService.getProjectByKey(space, projectKey);
        // A key unknown in the current space yields not-found before any permission check;
        // otherwise the project becomes the current project for the rest of the request.
        if (project == null) {
            return "error.notfound";
        } else {
            setCurrentProjectId(project.getId());
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canCreateIssue(loginUser, project.getId())) {
            log.info("権限のないユーザが課題を登録しようとしました [issue.projectId=" +
                    project.getId() + ", user.id=" + loginUser.getId() + "]");
            // Users who may edit the project but not create issues get "error.notjoined"; everyone
            // else gets the same not-found result as a missing project.
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        // 課題情報読込
        issue = issueService.getIssueWithoutCommentByKeyId(space, key);
        // An issue whose key exists but belongs to another project is treated as missing, and the
        // field is cleared so getIssue returns null; Objects.equals also copes with a null project
        // id.
        if (issue == null || !Objects.equals(issue.getProjectId(), project.getId())) {
            issue = null;
            return "error.notfound";
        }
        // Fills the parent issue in place through a one-element list; parentIssueName stays null
        // when the issue has no parent.
        issueService.injectParentIssueToResult(Collections.singletonList(issue));

        parentIssue = issue.getParentIssue();
        if (parentIssue != null) {
            parentIssueName = parentIssue.getKey();
        }

        return "success";
    }

    /**
     * 課題登録のトラッキング情報がセッションにあるかどうか
     */
    public boolean needAddedIssueTracking() {
        return hasValueInSession("AddedIssueTracking");
    }
}
