/*
 * Serves three views of a wiki page's history: the list of versions (showHistory), one stored
 * version (showVersion) and a diff between two versions (showVersionDiff). Each entry method runs
 * the same sequence. It finds the project by key in the current space, checks read access, records
 * the current project and then finds the page by name, stopping with an error result at the first
 * lookup that fails. The request parameters projectKey, name, version, fromVersion and toVersion
 * are set before the entry method runs. The fields it fills are read by the view through the
 * getters.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import com.opensymphony.webwork.ServletActionContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dto.wiki.Diff;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.PageHistoryWithoutContent;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageHistoryService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.PageAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * Wiki履歴の表示に関するリクエストを処理します。
 */
public class ViewWikiHistory extends BaseAction implements WikiConstants, ProjectAware, PageAware {

    private static final long serialVersionUID = -1289513167842211505L;

    private PageService pageService;

    private PageHistoryService pageHistoryService;

    private Project project;

    private String name;

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setPageHistoryService(PageHistoryService pageHistoryService) {
        this.pageHistoryService = pageHistoryService;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @RequestParam
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getEncodeName() {
        return Page.encode(name);
    }

    /**
     * Stays false unless showVersion sets it from a cookie.
     */
    private boolean mailNotify = false;

    public boolean isMailNotify() {
        return mailNotify;
    }


    /**
     * Replaced by each entry method's page lookup; the empty default remains only if the method
     * stops earlier.
     */
    private Page page = new Page();

    private String projectKey;

    private PageHistory pageHistory;

    private List<PageHistoryWithoutContent> pageHistories;

    private Integer version;

    private Integer fromVersion;

    private Integer toVersion;

    private Diff diff;

    private String wikiDiffAliasUrl;

    /**
     * Loaded only in showHistory; showVersion and showVersionDiff leave it null.
     */
    private ProjectSetting projectSetting;

    @Override
    public Page getPage() {
        return page;
    }

    /**
     * プロジェクトキーを設定します。
     *
     * @param projectKey プロジェクトキー
     */
    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public PageHistory getPageHistory() {
        return pageHistory;
    }

    public List<PageHistoryWithoutContent> getPageHistories() {
        return pageHistories;
    }

    public Integer getVersion() {
        return version;
    }

    @RequestParam
    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getFromVersion() {
        return fromVersion;
    }

    @RequestParam
    public void setFromVersion(Integer fromVersion) {
        this.fromVersion = fromVersion;
    }

    public Integer getToVersion() {
        return toVersion;
    }

    @RequestParam
    public void setToVersion(Integer toVersion) {
        this.toVersion = toVersion;
    }

    public Diff getDiff() {
        return diff;
    }

    public String getWikiDiffAliasUrl() {
        return wikiDiffAliasUrl;
    }

    public ProjectSetting getProjectSetting() {
        return projectSetting;
    }

    public String showHistory() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }
        projectSetting = projectService.getProjectSetting(project.getId());
        User loginUser = getLoginUser();
        // Without read access, a user who can edit the project gets error.notjoined and anyone
        // else gets error.notfound; the same rule repeats in the other two entry methods.
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(project.getId());

        page = pageService.getPageByName(project, name);
        if (page == null) {
            return "error.notfound";
        }
        // Only the WithoutContent form of each history entry is loaded for the list.
        pageHistories = pageHistoryService.findByPageIdWithoutContent(page.getId());
        return SUCCESS;
    }

    public String showVersion() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }
        User loginUser = getLoginUser();
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(project.getId());

        page = pageService.getPageByName(project, name);
        if (page == null) {
            return "error.notfound";
        }
        pageHistories = pageHistoryService.findByPageIdWithoutContent(page.getId());
        // A page with no history entries is reported as not found before any single version is
        // fetched.
        if (CollectionUtils.isEmpty(pageHistories)) {
            return "error.notfound";
        }

        // Fetches the full entry for the requested version; a null result gives error.notfound.
        pageHistory = pageHistoryService.findByPageIdAndVersion(page.getId(), version);
        if (pageHistory == null) {
            return "error.notfound";
        }

        // Read only on this path, so the flag stays false in the other two views.
        mailNotify = getMaiNotifyFromCookie();

        return SUCCESS;
    }

    public String showVersionDiff() throws Exception {
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }
        User loginUser = getLoginUser();
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        setCurrentProjectId(project.getId());

        page = pageService.getPageByName(project, name);
        if (page == null) {
            return "error.notfound";
        }

        pageHistories = pageHistoryService.findByPageIdWithoutContent(page.getId());
        if (CollectionUtils.isEmpty(pageHistories)) {
            return "error.notfound";
        }

        // The diff is computed from fromVersion and toVersion as given; a null result from the
        // service gives error.notfound.
        diff = pageHistoryService.diff(page, fromVersion, toVersion);

        if (diff == null) {
            return "error.notfound";
        }

        // Builds an absolute alias link from the request's base URL; for page id 42 comparing
        // versions 3 and 5, the path part is /alias/wiki/diff/42/3...5.
        wikiDiffAliasUrl = ServletUtil.getBaseUrl(ServletActionContext.getRequest()) + "/alias/wiki/diff/" + page.getId() + "/" + fromVersion + "..." + toVersion;

        return SUCCESS;
    }

    /**
     * CookieよりmaiNotifyの値を取得します。
     *
     * @return メールの配信を行うかのフラグ
     */
    private boolean getMaiNotifyFromCookie() {
        // Takes the request from the action context, since this class has no injected request
        // field.
        HttpServletRequest request = ServletActionContext.getRequest();
        String cookieValue = ServletUtil.getCookieValue(request, "wnhc");
        // Only the exact value 1 turns notification off; a missing cookie or any other value
        // yields true.
        if ("1".equals(cookieValue)) {
            return false;
        }
        return true;
    }

}
