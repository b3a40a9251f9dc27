/*
 * Handles a request to view one wiki page of a project. It finds the project by key in the current
 * space, checks read access and records the current project. It then picks a result: the default
 * page when no name is given, the new-page form when the name is unknown, a redirect when the URI
 * path holds a raw slash, or success. The fields that execute fills are read by the view
 * afterwards through the getters, so execute must run first.
 */
package jp.co.cyrera.backlog.webwork.wiki;

import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.PageTag;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectSetting;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.PageAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.tracking.TrackingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

public class ViewWiki extends BaseAction implements WikiConstants, ProjectAware, PageAware, TrackingConstants, ServletRequestAware {

    private static final long serialVersionUID = -4034343232820578516L;

    private PageService pageService;

    private CacooSupport cacooSupport;

    /**
     * Injected through ServletRequestAware before execute, which reads its URI to detect slashes
     * in the page name.
     */
    protected HttpServletRequest request;

    private Project project;

    private String name;

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setCacooSupport(CacooSupport cacooSupport) {
        this.cacooSupport = cacooSupport;
    }

    public CacooSupport getCacooSupport() {
        return cacooSupport;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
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
     * Starts as an empty Page, so getPage returns a non-null value even when execute stops before
     * the lookup; execute replaces it.
     */
    private Page page = new Page();

    private String projectKey;

    private PageName pageName;

    private ProjectSetting projectSetting;

    private String redirectUrl;

    private DateFormatUtil dateFormatUtil;

    @Override
    public Page getPage() {
        return page;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public PageName getPageName() {
        return pageName;
    }

    public ProjectSetting getProjectSetting() {
        return projectSetting;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String execute() throws Exception {
        // プロジェクトを取得
        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }
        projectSetting = projectService.getProjectSetting(project.getId());
        User loginUser = getLoginUser();
        // A user who cannot read the project but can edit it gets error.notjoined; anyone else
        // without read access gets error.notfound.
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }
        // Recorded only after the access check passes.
        setCurrentProjectId(project.getId());

        if (StringUtils.isEmpty(name)) {
            //デフォルトページの表示
            return DEFAULT_PAGE;
        }

        // Wikiページ取得
        page = pageService.getPageByName(project, name);

        // An unknown name yields a fresh Page that carries only the requested name, for the
        // new-page form.
        if (page == null) {
            //存在しないページの場合、ページの新規作成
            page = new Page();
            page.setName(name);
            return NEW_WIKI;
        }
        pageName = new PageName(project, projectSetting, page);

        //ページ名の取得
        Pattern p = Pattern.compile("/wiki/" + project.getKey() + "/(.+)$");
        Matcher m = p.matcher(request.getRequestURI());
        String wikiPageName = m.find() ? m.group(1) : "";
        if (wikiPageName.contains("/")) {
            redirectUrl = "/wiki/" + project.getKey() + "/" + wikiPageName.replaceAll("/", "%2F");
            return "redirect";
        }

        return SUCCESS;
    }

    /**
     * プロジェクトの全Wikiページを取得します。
     *
     * @param projectKey プロジェクトキー
     * @return Wikiページの一覧
     */
    public List<Page> getAllProjectPages(String projectKey) {
        // Looks the project up again by key on each call instead of using the field set by
        // execute.
        return pageService.getAllProjectPages(projectService.getProjectByKey(getCurrentSpace(), projectKey));
    }

    /**
     * プロジェクトの全Wikiタグを取得します。
     *
     * @param projectKey プロジェクトキー
     * @return Wikiページタグの一覧
     */
    public List<PageTag> getAllProjectTags(String projectKey) {
        return pageService.getAllProjectTags(projectService.getProjectByKey(getCurrentSpace(), projectKey));
    }

    public String formatUpdated(Date date) {
        // Built lazily on the first call and reused for later calls on this instance.
        if (dateFormatUtil == null)
            dateFormatUtil = new DateFormatUtil(new DateTool(), null);
        return dateFormatUtil.formatHumanReadable(date, getText("ptn.dateTimeFormat"));
    }

    public boolean needAddedWikiTracking() {
        return hasValueInSession("AddedWikiTracking");
    }

    public boolean needUpdatedWikiTracking() {
        return hasValueInSession("UpdatedWikiTracking");
    }

}
