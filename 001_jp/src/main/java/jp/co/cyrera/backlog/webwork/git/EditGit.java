/*
 * Controller actions for a project's Git setting and its repository display order. Each action
 * wraps its work in an anonymous EditDelegate and runs it through the superclass's execute.
 * execute and config load the stored setting into the git field for the view and choose a result
 * from it. enable and disable save a new setting of type 2 or 1, and update changes only the
 * commit-to-issue flag on the stored setting. editDisplayOrderAsync uses EditAsyncDelegate so that
 * its failures become HTTP status responses instead of error page results.
 */
package jp.co.cyrera.backlog.webwork.git;

import java.util.List;

import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Git;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.GitActionMixin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Gitの設定に関するコントローラです。
 */
public class EditGit extends AbstractGit implements GitActionMixin {

    private static final long serialVersionUID = -4430795795933768421L;
    /**
     * Result name returned by execute when the stored Git setting is internal, sending the view to
     * the repository list.
     */
    protected static final String GIT_REPO_LIST = "list";
    private Git git;
    /**
     * Repository ids bound from the request and passed unchanged to updateDisplayOrder.
     */
    private Integer[] repositoryIds;

    @RequestParam
    public void setGit(Git git) {
        this.git = git;
    }

    public Git getGit() {
        return git;
    }

    @RequestParam
    public void setRepositoryIds(Integer[] repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    /**
     * リポジトリが存在するか判定します。<br/>
     *
     * @return true:リポジトリが存在する / false:リポジトリが存在しない
     */
    public boolean hasRepositories() {
        // Lists repositories as seen by the login user and is true only when at least one is
        // returned.
        User user = getLoginUser();
        List<GitRepository> repositories = gitService.getRepositories(project, user);
        return CollectionUtils.isNotEmpty(repositories);
    }

    /**
     * Gitの設定を表示します。<br/>
     */
    public final String execute() throws Exception {
        return new EditDelegate() {
            @Override
            protected String delegate() {
                // The loaded setting stays in the field so the view can read it through getGit; a
                // null setting or a non-internal one gives SUCCESS.
                git = gitService.getGit(project);
                if (git != null && git.isInternal()) {
                    return GIT_REPO_LIST;
                } else {
                    return SUCCESS;
                }
            }
        }.execute();
    }

    /**
     * Gitを有効にします。<br/>
     */
    public final String enable() throws Exception {
        return new EditDelegate() {
            @Override
            protected String delegate() {
                // This local variable shadows the field, so the request-bound git is left as it
                // was. enable writes type 2 with commit-to-issue updates on, and disable writes
                // type 1 with them off.
                Git git = new Git();
                git.setType(2);
                git.setCommitIssueUpdate(true);
                git.setProjectId(project.getId());
                gitService.updateGit(project, getLoginUser(), git);
                setFlashMessage(getText("msg.editGit.enabled"));
                //履歴
                storeEnabledGitToSession(EditGit.this);
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * Gitを設定します。<br/>
     */
    public final String config() throws Exception {
        return new EditDelegate() {
            @Override
            protected String delegate() {
                git = gitService.getGit(project);
                // With no setting or one not in use, the "gitDisabled" result is shown instead of
                // the settings page.
                if (git == null || git.isNotUse()) {
                    return "gitDisabled";
                }
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * Gitを無効にします。<br/>
     */
    public final String disable() throws Exception {
        return new EditDelegate() {
            @Override
            protected String delegate() {
                Git git = new Git();
                git.setType(1);
                git.setCommitIssueUpdate(false);
                git.setProjectId(project.getId());
                gitService.updateGit(project, getLoginUser(), git);
                setFlashMessage(getText("msg.editGit.disabled"));
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * Gitの設定（コミットから課題を更新するか）を更新します。<br/>
     */
    public final String update() throws Exception {
        return new EditDelegate() {
            @Override
            protected String delegate() {
                Git orgGit = gitService.getGit(project);
                if (orgGit == null || orgGit.isNotUse()) {
                    return "gitDisabled";
                }
                // Only the flag is copied from the request-bound git, and a request with no git
                // clears it. Every other stored field is saved unchanged because orgGit comes from
                // the service.
                orgGit.setCommitIssueUpdate(git != null && git.isCommitIssueUpdate());
                gitService.updateGit(project, getLoginUser(), orgGit);
                setFlashMessage(getText("msg.editGit.saved"));
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * Gitの表示順を更新します。<br/>
     */
    public final String editDisplayOrderAsync() throws Exception {
        return new EditAsyncDelegate() {
            @Override
            protected String delegate() throws Exception {
                // With null or empty ids, "none" is returned without updating anything or writing
                // any response.
                if (ArrayUtils.isEmpty(repositoryIds)) {
                    return "none";
                }
                gitService.updateDisplayOrder(project.getId(), repositoryIds);
                AjaxHelper.responseNoContent();
                return "none";
            }
        }.execute();
    }


    /**
     * Overrides the not-found and not-joined outcomes to send 404 and 403 through AjaxHelper and
     * return "none", which suits Ajax callers that expect a status rather than a page.
     */
    abstract class EditAsyncDelegate extends EditDelegate {
        @Override
        protected String notFound() throws Exception {
            AjaxHelper.responseNotFound();
            return "none";
        }

        @Override
        protected String notJoined() throws Exception {
            AjaxHelper.responseForbidden();
            return "none";
        }
    }

}
