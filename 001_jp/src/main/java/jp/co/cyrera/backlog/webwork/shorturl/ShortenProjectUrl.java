/*
 * Web action that turns a long project URL into a short alias and answers with JSON. Both handlers
 * follow the same path: they require a projectId, load the project and check that the login user
 * can read it. They then confirm that the submitted url starts with this server's base URL plus a
 * path specific to the handler, and get the stored short key through the service. The alias is
 * built from the base URL, the project key and the short key, and is written straight to the
 * response. Every rejection yields the same error.notfound result.
 */
package jp.co.cyrera.backlog.webwork.shorturl;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;

import java.io.Serializable;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectShortUrl;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.alias.ProjectShortUrlService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang3.StringUtils;

public class ShortenProjectUrl extends BaseAction implements Serializable {
    private static final long serialVersionUID = 6298565067654427721L;
    /**
     * Injected by the framework through the setter below, and used only to store or look up the
     * short key for a project and url pair.
     */
    private ProjectShortUrlService projectShortUrlService;

    private Integer projectId;

    private String url;

    public void setProjectShortUrlService(ProjectShortUrlService projectShortUrlService) {
        this.projectShortUrlService = projectShortUrlService;
    }

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @RequestParam
    public void setUrl(String url) {
        this.url = url;
    }

    public String forFindIssue() throws Exception {
        User loginUser = getLoginUser();

        // A missing projectId, an unknown project and a user without read access all return
        // error.notfound, so a caller cannot tell these cases apart.
        if (projectId == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(projectId);
        if (project == null) {
            return "error.notfound";
        }

        if (!authorizationService.canReadProject(loginUser, projectId)) {
            log.info("権限のないユーザが短いURLを保存しようとしました [project.id=" + projectId + ", user.id=" + loginUser.getId() + "]");
            return "error.notfound";
        }

        String baseURL = ServletUtil.getBaseUrl(ServletActionContext.getRequest()).toString();
        // Only URLs under this server's issue search path for the same project key are accepted.
        // For example, with base B and project key PRJ, the url must begin with B/find/PRJ.
        if (!StringUtils.startsWith(url, baseURL + "/find/" + project.getKey())) {
            return "error.notfound";
        }

        // The returned record supplies the short key that is placed at the end of the alias below.
        ProjectShortUrl projectShortUrl = projectShortUrlService.findOrCreate(projectId, url);

        String baseUrl = ServletUtil.getBaseUrl(ServletActionContext.getRequest()).toString();
        String newShortUrl = String.format("%s/alias/find/%s/%s", baseUrl, project.getKey(), projectShortUrl.getShortUrlKey());

        final String jsonFormat = "{\"success\":%s,\"url\":\"%s\"}";
        // The alias is JSON-escaped before it goes into the quoted url field. success is always
        // true here, because every failure has already returned.
        AjaxHelper.responseJson(String.format(jsonFormat, true, AjaxHelper.escapeJson(newShortUrl)));

        // NONE tells the framework to render no view, because the body has already been written.
        return Action.NONE;
    }

    public String forMultipleIssue() throws Exception {
        User loginUser = getLoginUser();

        if (projectId == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(projectId);
        if (project == null) {
            return "error.notfound";
        }

        if (!authorizationService.canReadProject(loginUser, projectId)) {
            log.info("権限のないユーザが短いURLを保存しようとしました [project.id=" + projectId + ", user.id=" + loginUser.getId() + "]");
            return "error.notfound";
        }

        String baseURL = ServletUtil.getBaseUrl(ServletActionContext.getRequest()).toString();
        // This handler follows the same steps as forFindIssue, but the url must start with the
        // base URL plus /MultipleIssue.action.
        if (!StringUtils.startsWith(url, baseURL + "/MultipleIssue.action")) {
            return "error.notfound";
        }

        ProjectShortUrl projectShortUrl = projectShortUrlService.findOrCreate(projectId, url);

        String baseUrl = ServletUtil.getBaseUrl(ServletActionContext.getRequest()).toString();
        // The alias uses the alias/issues path in place of alias/find, with the same project key
        // and short key.
        String newShortUrl = String.format("%s/alias/issues/%s/%s", baseUrl, project.getKey(), projectShortUrl.getShortUrlKey());

        final String jsonFormat = "{\"success\":%s,\"url\":\"%s\"}";
        AjaxHelper.responseJson(String.format(jsonFormat, true, AjaxHelper.escapeJson(newShortUrl)));

        return Action.NONE;
    }

}
