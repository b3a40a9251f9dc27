/*
 * Web actions for a project's Git repositories: read-only and admin listings, create, update,
 * delete, and two JSON endpoints for Git activity. Page actions run inside ReadDelegate or
 * EditRepositoryDelegate; the latter adds a Git availability check after the inherited validation.
 * The two async actions do the project lookup, read permission and availability checks themselves
 * and answer each failure with 404. Create, and update when the name changes, reject a name that
 * already exists with a field error on "repository.name" and the INPUT result. The URL prefix
 * getters give the views the clone URL bases built by GitSupport.
 */
package jp.co.cyrera.backlog.webwork.git;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.Activity;
import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.support.GitSupport;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.GitActionMixin;

import org.apache.commons.lang.StringUtils;

public class EditRepository extends AbstractGit implements GitActionMixin {

    private static final long serialVersionUID = 609157552560026028L;

    private ProjectActivityService projectActivityService;
    private GitSupport gitSupport;
    private GitRepository repository;
    private String repoName;
    /**
     * Bound from the request and passed as-is, null included, to getGitActivitiesByProject.
     */
    private Long maxId;
    private List<GitRepository> repositories;


    public void setProjectActivityService(ProjectActivityService projectActivityService) {
        this.projectActivityService = projectActivityService;
    }

    public void setGitSupport(GitSupport gitSupport) {
        this.gitSupport = gitSupport;
    }

    @RequestParam
    public void setRepository(GitRepository repository) {
        this.repository = repository;
    }

    public GitRepository getRepository() {
        return repository;
    }

    @RequestParam
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoName() {
        return repoName;
    }

    public Long getMaxId() {
        return maxId;
    }

    @RequestParam
    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }


    public List<GitRepository> getRepositories() {
        return repositories;
    }

    /**
     * リポジトリURLのSSHプレフィックスを取得します。<br/>
     *
     * @return リポジトリURLのSSHプレフィックス
     */
    public String getSSHUrlPrefix() {
        Space space = getCurrentSpace();
        User user = getLoginUser();
        // The URL is built with an empty repository name and cut before its last ".git". For
        // example, a returned "X.git" becomes "X"; if no ".git" occurs, substringBeforeLast
        // returns the whole string.
        String url = gitSupport.getSSHUrl(space, project, user, "");
        return StringUtils.substringBeforeLast(url, ".git");
    }

    /**
     * リポジトリURLのHTTPプレフィックスを取得します。<br/>
     *
     * @return リポジトリURLのHTTPプレフィックス
     */
    public String getHTTPUrlPrefix() {
        Space space = getCurrentSpace();
        User user = getLoginUser();
        // Built the same way as the SSH prefix, from the HTTP URL.
        String url = gitSupport.getHTTPUrl(space, project, user, "");
        return StringUtils.substringBeforeLast(url, ".git");
    }

    /**
     * Gitリポジトリの一覧を表示します。<br/>
     *
     * @return SUCCESS:一覧
     */
    public String execute() throws Exception {
        return new ReadDelegate() {
            @Override
            protected String delegate() {
                // Read-only listing: it fills the same field as list but runs under ReadDelegate
                // rather than the edit delegate.
                User user = getLoginUser();
                repositories = gitService.getRepositories(project, user);
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * Gitアクティビティを表示します。<br/>
     */
    public String activitiesAsync() throws Exception {
        // No delegate is used here, so the project is resolved from projectKey by hand.
        this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        User loginUser = getLoginUser();
        // Lacking read permission is answered with 404, the same response as a missing project.
        if (!authorizationService.canReadGit(loginUser, project)) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        // The current project id is set before isGitAvailable is consulted.
        this.setCurrentProjectId(this.project.getId());
        if (!isGitAvailable()) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        List<Activity> activities = projectActivityService.getGitActivitiesByProject(loginUser, project, null, maxId);

        // Each activity is serialised by its own toJson and the results are joined with commas.
        // With no activities the body is "{ "activities": [] }".
        List<String> jsons = new ArrayList<>(activities.size());
        for (Activity activity : activities) {
            jsons.add(activity.toJson());
        }

        AjaxHelper.responseJson("{ \"activities\": [" + StringUtils.join(jsons, ',') + "] }");
        return NONE;
    }

    /**
     * リポジトリのアクティビティIDを取得します。<br/>
     */
    public String repositoryActivityIdAsync() throws Exception {
        this.project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            AjaxHelper.responseNotFound();
            return "none";
        }
        User loginUser = getLoginUser();
        if (!authorizationService.canReadGit(loginUser, project)) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        this.setCurrentProjectId(this.project.getId());
        if (!isGitAvailable()) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        // Looks up the Git activity for the requested repository name. A match with id 42 gives
        // the body {"id":42}, and no match gives 404.
        ProjectActivity projectActivity = projectActivityService.getGitProjectActivityByRepository(project, repoName, null);
        if (projectActivity == null) {
            AjaxHelper.responseNotFound();
            return "none";
        }

        AjaxHelper.responseJson(String.format("{\"id\":%d}", projectActivity.getId()));
        return NONE;
    }

    /**
     * リポジトリ一覧を表示
     */
    public String list() throws Exception {
        // Admin listing: same data as execute, but EditRepositoryDelegate returns "gitDisabled"
        // when Git is unavailable.
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                User user = getLoginUser();
                repositories = gitService.getRepositories(project, user);
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * リポジトリ追加画面を表示します。<br/>
     */
    public String add() throws Exception {
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                return SUCCESS;
            }
        }.execute();
    }


    /**
     * リポジトリを作成します。<br/>
     */
    public String addComplete() throws Exception {
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                // The name check uses the repository bound from the request, and the same lookup
                // by name that edit uses.
                if (isRepositoryExists(repository.getName())) {
                    addFieldError("repository.name", getText("err.git.repo.alreday.exists"));
                    return INPUT;
                } else {
                    User user = getLoginUser();
                    gitService.createRepository(project, user, repository);
                    //履歴リポジトリ情報をセット
                    storeAddedGitRepositoryToSession(EditRepository.this);
                    return SUCCESS;
                }
            }
        }.execute();
    }


    /**
     * リポジトリを編集画面を表示します。<br/>
     */
    public String edit() throws Exception {
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                User user = getLoginUser();
                repository = gitService.getRepository(project, user, repoName);
                if (repository == null) {
                    return "error.notfound";
                }
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * リポジトリを更新します。<br/>
     */
    public String editComplete() throws Exception {
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                User user = getLoginUser();
                // The current repository is fetched by the submitted id. The duplicate-name check
                // runs only when the name changed, so saving under the unchanged name does not
                // clash with itself.
                GitRepository beforeRepository = gitService.getRepository(project, user, repository.getId());
                if (beforeRepository == null) {
                    return "error.notfound";
                }
                String newRepoName = repository.getName();
                if (!beforeRepository.getName().equals(newRepoName)) {
                    if (isRepositoryExists(newRepoName)) {
                        addFieldError("repository.name", getText("err.git.repo.alreday.exists"));
                        return INPUT;
                    }
                }
                gitService.updateRepository(project, user, repository);
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * リポジトリを削除します。<br/>
     */
    public String delete() throws Exception {
        return new EditRepositoryDelegate() {
            @Override
            protected String delegate() {
                User user = getLoginUser();
                // The repository is fetched by id only to confirm it exists for this user; the
                // submitted repository, not beforeRepository, is what gets passed to
                // deleteRepository.
                GitRepository beforeRepository = gitService.getRepository(project, user, repository.getId());
                if (beforeRepository == null) {
                    return "error.notfound";
                }
                gitService.deleteRepository(project, user, repository);
                return SUCCESS;
            }
        }.execute();
    }

    /**
     * True when the service returns a repository with this name for the login user.
     */
    private boolean isRepositoryExists(String repoName) {
        User user = getLoginUser();
        GitRepository repo = gitService.getRepository(project, user, repoName);
        return repo != null;
    }

    /**
     * A null result from validate means continue. A result from the inherited validation is
     * returned first, and only then is Git availability checked.
     */
    abstract class EditRepositoryDelegate extends EditDelegate {
        @Override
        protected String validate() throws Exception {
            String ret = super.validate();
            if (ret != null) {
                return ret;
            }

            if (!isGitAvailable()) {
                return "gitDisabled";
            }

            return null;
        }
    }

    /**
     * True when the session holds a value under "EnabledGitTracking"; the next method checks
     * "AddedGitRepositoryTracking" in the same way.
     */
    public boolean needEnabledGitTracking() {
        return hasValueInSession("EnabledGitTracking");
    }

    public boolean needAddedGitRepositoryTracking() {
        return hasValueInSession("AddedGitRepositoryTracking");
    }

}
