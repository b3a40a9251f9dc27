/*
 * Deletes an issue named by the id in the request. The issue is reloaded from the service, and the
 * login user's delete right is checked against its project in the current space. Only then is it
 * deleted and a flash message set.
 */
package jp.co.cyrera.backlog.webwork.issue;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DeleteIssue extends BaseAction {

    private static final long serialVersionUID = 5165743414782092141L;

    private IssueService issueService;

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request parameters
    ///////////////////////////////////////////////////////////////////////////
    private Issue issue = new Issue();

    @RequestParam
    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

    public String execute() throws Exception {
        // Only the id of the bound issue is read; the field starts as an empty Issue, so it is not
        // null when the request sends no issue parameter.
        Issue issue = issueService.getIssueWithoutComment(this.issue.getId());
        if (issue == null) {
            return "error.notfound";
        }

        // 権限チェック
        User loginUser = getLoginUser();
        Space currentSpace = getCurrentSpace();
        if (!authorizationService.canDeleteIssue(loginUser, currentSpace, issue.getProjectId())) {
            log.info("権限のないユーザが課題を削除しようとしました [issue.id=" +
                    issue.getId() + ", user.id=" + loginUser.getId() + "]");
            // Users with edit rights on the project get "error.notjoined"; others get the same
            // not-found result as a missing issue.
            if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        setCurrentProjectId(issue.getProjectId());

        // 課題削除
        issueService.deleteIssue(currentSpace, issue);

        // The message takes the key from the reloaded issue, not from the bound one, which holds
        // only request values.
        setFlashMessage(getText("msg.deleteIssue.completed", issue.getKey()));

        return "success";
    }
}
