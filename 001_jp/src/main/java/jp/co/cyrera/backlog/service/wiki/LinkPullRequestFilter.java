/*
 * Links PROJECT/repository#number references to pull request pages, but only for project keys and
 * repository names available to the session user. render first checks for the generic shape
 * cheaply, then loads the user's projects and repositories through the services. It caches each
 * list in the filter context and builds a pattern from their quoted names. If either list is
 * missing or empty, the text is returned unchanged.
 */
package jp.co.cyrera.backlog.service.wiki;

import java.util.List;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.git.GitRepository;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.GitService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.impl.BaseService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.UserSessionUtil;
import jp.co.cyrera.loom.filter.Filter;
import jp.co.cyrera.loom.filter.FilterContext;

import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class LinkPullRequestFilter extends BaseService implements Filter {
    /**
     * Serves only as a pre-check, never for replacement, so text without this shape skips the
     * service lookups.
     */
    private static final Pattern pattern =
            Pattern.compile("([A-Z0-9_]+)/([A-Za-z0-9_\\-\\.]+)#([1-9][0-9]*)");

    private ProjectService projectService;
    private GitService gitService;

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setGitService(GitService gitService) {
        this.gitService = gitService;
    }

    @Override
    public CharSequence render(CharSequence text, FilterContext filterContext) {
        if (!pattern.matcher(text).find()) {
            return text; // マッチするところが見つからない場合はそのまま返却
        }

        BacklogFilterContext ctx = (BacklogFilterContext) filterContext;

        // 存在するプロジェクトの一覧
        @SuppressWarnings("unchecked")
        List<Project> projects = (List<Project>) ctx.getParam("existProjects");

        // With no session or no user, projects stays null and the text is returned unchanged. A
        // null list is stored too, so a later render on this context finds null again and repeats
        // the lookup; only a loaded list is reused.
        if (projects == null) {
            S2Container container = SingletonS2ContainerFactory.getContainer();
            UserSession userSession = UserSessionUtil.getUserSession(container);
            if (userSession != null) {
                User user = userSession.getUser();
                if (user != null) {
                    projects = this.projectService.findByUserId(user.getId());
                }
            }
            ctx.setParam("existProjects", projects);
        }

        String existProjects = getExistProjects(projects);
        if (existProjects == null) {
            return text;
        }

        // 存在するリポジトリの一覧
        @SuppressWarnings("unchecked")
        List<GitRepository> repos =
                (List<GitRepository>) ctx.getParam("existRepositories");

        // Repositories follow the same lookup-and-cache scheme as projects, under their own
        // context key.
        if (repos == null) {
            S2Container container = SingletonS2ContainerFactory.getContainer();
            UserSession userSession = UserSessionUtil.getUserSession(container);
            if (userSession != null) {
                User user = userSession.getUser();
                if (user != null) {
                    repos = gitService.getRepositories(user, false);
                }
            }
            ctx.setParam("existRepositories", repos);
        }

        String existRepositories = getExistRepositories(repos);
        if (existRepositories == null) {
            return text;
        }

        // Example: projects A and B with repository web give
        // (\QA\E|\QB\E)/(\Qweb\E)#([1-9][0-9]*), and A/web#12 becomes <a
        // href="BASE/git/A/web/pullRequests/12">A/web#12</a>. Any listed project can pair with any
        // listed repository, and the number cannot start with zero.
        Pattern p =
                Pattern.compile(
                        "(" + existProjects + ")/(" + existRepositories + ")#([1-9][0-9]*)");
        String replacement =
                "<a href=\"" + ctx.getBasePath() + "/git/$1/$2/pullRequests/$3" + "\">$1/$2#$3</a>";
        return p.matcher(text).replaceAll(replacement);
    }

    /**
     * Joins the quoted project keys with | into a regex alternation; Pattern.quote stops
     * characters in a key from acting as regex syntax. Returns null for a null or empty list.
     */
    private String getExistProjects(List<Project> projects) {

        if (projects == null || projects.size() == 0) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            buf.append(Pattern.quote(project.getKey()));
            if (i < projects.size() - 1) {
                buf.append("|");
            }
        }

        return buf.toString();
    }

    /**
     * Works like getExistProjects, but over repository names.
     */
    private String getExistRepositories(List<GitRepository> repos) {

        if (repos == null || repos.size() == 0) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < repos.size(); i++) {
            GitRepository repo = repos.get(i);
            buf.append(Pattern.quote(repo.getName()));
            if (i < repos.size() - 1) {
                buf.append("|");
            }
        }

        return buf.toString();
    }

}
