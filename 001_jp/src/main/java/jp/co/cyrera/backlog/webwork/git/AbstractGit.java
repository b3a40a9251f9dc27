/*
 * Shared base for git actions scoped to one project, which is chosen by the projectKey request
 * parameter. Subclasses run their work through the inner delegates. GitDelegate.execute calls
 * validate first and calls delegate only when validate returns null; otherwise it returns
 * validate's result name. EditDelegate and ReadDelegate load the project into the shared project
 * field, check git edit or read rights, and set the current project id. ReadDelegate also requires
 * an internal git for the project. The class also provides pjax template suffixes, the SSH
 * navigation display rule and surrogate-character checks on pull request text.
 */
package jp.co.cyrera.backlog.webwork.git;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserSshKey;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.PjaxAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractGit extends BaseAction implements ProjectAware, PjaxAware {

    private static final long serialVersionUID = 559062958474729793L;
    /**
     * Result names returned to the framework. ReadDelegate.gitNotFound returns GIT_NOT_FOUND when
     * the project has no internal git.
     */
    protected static final String GIT_NOT_FOUND = "gitNotFound";
    protected static final String GIT_DISABLED = "gitDisabled";
    protected static final String GIT_NOTPUSHED = "repoNotPushed";

    protected GitService gitService;
    protected UserService userService;
    protected IssueService issueService;

    protected String projectKey;
    protected Project project;

    private boolean pjax;

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    /**
     * Loads the project lazily on first call and caches it. Because the delegates' validate writes
     * the same field, a later call returns the validated project without another lookup.
     */
    @Override
    public Project getProject() {
        if (project == null) {
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        }
        return project;
    }

    /**
     * Reads the project field directly rather than calling getProject, so project must already be
     * loaded, as ReadDelegate ensures. Only a git record marked internal counts as available.
     */
    protected boolean isGitAvailable() {
        Git g = gitService.getGit(project);
        return (g != null) && (g.isInternal());
    }

    @Override
    public void setPjax(boolean pjax) {
        this.pjax = pjax;
    }

    @Override
    public boolean isPjax() {
        return pjax;
    }

    @Override
    public String getPjaxTemplateSuffix() {
        return pjax ? "_pjax" : "";
    }

    // プロフィールのSSHナビ表示条件
    public boolean showSSHNavigation() {
        HttpServletRequest request = ServletActionContext.getRequest();
        String hideSSSHNavigation = ServletUtil.getCookieValue(request, "hideSSHNavigation");
        return !hasSSHKey() && !"true".equalsIgnoreCase(hideSSSHNavigation);
    }

    /**
     * A key with null or empty content counts as no key. The returned key object is dereferenced,
     * so the service must return one.
     */
    public boolean hasSSHKey() {
        UserSshKey key = userService.getUserSshKey(getLoginUser());
        return StringUtils.isNotEmpty(key.getContent());
    }

    protected static abstract class GitDelegate {

        protected String execute() throws Exception {
            String validated = validate();
            // Any non-null value from validate is used as the result name, so delegate runs only
            // after validation has passed.
            if (validated != null) {
                return validated;
              }
            return delegate();
        }

        protected abstract String validate() throws Exception;

        protected abstract String delegate() throws Exception;

        protected String notFound() throws Exception {
            return "error.notfound";
        }

        protected String notJoined() throws Exception {
            return "error.notjoined";
        }

        /**
         * Has no default result name. A subclass that calls it must override it, or the call
         * throws UnsupportedOperationException.
         */
        protected String unauthorized() throws Exception {
          throw new UnsupportedOperationException();
        }

    }

    protected abstract class EditDelegate extends GitDelegate {

        @Override
        protected String validate() throws Exception {
            // Looks the project up by key again even if getProject already cached it, and stores
            // it in the outer field for the delegate to use.
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
            if (project == null) {
                return notFound();
            }
            User loginUser = getLoginUser();
            Integer projectId = project.getId();
            // A user without git edit rights who can still edit the project gets
            // "error.notjoined"; every other refused user gets "error.notfound".
            if (!authorizationService.canEditGit(loginUser, project)) {
                if (authorizationService.canEditProject(loginUser, projectId)) {
                    return notJoined();
                } else {
                    return notFound();
                }
            }
            setCurrentProjectId(projectId);
            return null;
        }

    }

    protected abstract class ReadDelegate extends GitDelegate {

        @Override
        protected String validate() throws Exception {
            project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
            if (project == null) {
                return notFound();
            }

            User loginUser = getLoginUser();
            Integer projectId = project.getId();
            // Same refusal rule as EditDelegate, but checked against git read rights.
            if (!authorizationService.canReadGit(loginUser, project)) {
                if (authorizationService.canEditProject(loginUser, projectId)) {
                    return notJoined();
                } else {
                    return notFound();
                }
            }

            setCurrentProjectId(projectId);

            // This check runs after the current project id is set, so a readable project without
            // an internal git returns GIT_NOT_FOUND with that id already recorded.
            if (!isGitAvailable()) {
                return gitNotFound();
            }
            return null;
        }

        protected String gitNotFound() throws Exception {
            return GIT_NOT_FOUND;
        }

    }

    /**
     * Checks both fields before returning, so each field that holds a surrogate gets its own field
     * error, and returns true if either one does. For example, a summary with a surrogate and a
     * clean description adds only the pullRequest.summary error. The text that containSurrogate
     * returns is inserted into the message.
     */
    protected final boolean hasSurrogate(PullRequest pullRequest) {
        String surrogateSummary = StringUtil.containSurrogate(pullRequest.getSummary());
        String surrogateDescription = StringUtil.containSurrogate(pullRequest.getDescription());

        boolean containSummary = StringUtils.isNotEmpty(surrogateSummary);
        boolean containDescription = StringUtils.isNotEmpty(surrogateDescription);
        if (containSummary) {
            addFieldError("pullRequest.summary", getText("err.incorrectString.surrogate", 
                    surrogateSummary, getText("lbl.summary")));
        }
        if (containDescription) {
            addFieldError("pullRequest.description", getText("err.incorrectString.surrogate",
                    surrogateDescription, getText("lbl.description")));
        }

        return (containSummary || containDescription);
    }

}
