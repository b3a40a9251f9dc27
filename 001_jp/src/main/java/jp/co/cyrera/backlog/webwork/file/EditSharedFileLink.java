/*
 * Adds and removes links between shared files and either an issue or a wiki page. Each of the four
 * actions loads its target by id, resolves the owning project, requires permission to create
 * shared files even for removal, records the current project, and then hands the whole id list to
 * the shared-file service in one call. The ids arrive through setSharedFileId, which passes them
 * through ArrayUtil.removeNull first.
 */
package jp.co.cyrera.backlog.webwork.file;

import java.util.Arrays;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.PageService;
import jp.co.cyrera.backlog.service.SharedFileService;
import jp.co.cyrera.backlog.util.ArrayUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class EditSharedFileLink extends BaseAction {

    private static final long serialVersionUID = -8172597549897930008L;

    private IssueService        issueService;
    private PageService         pageService;
    private SharedFileService   sharedFileService;
    private Integer             issueId;
    private Integer             pageId;
    private Integer[]           sharedFileId;
    /**
     * Loaded target, kept in a field so the result view can read it through getIssue or getPage;
     * each action sets only one of the two.
     */
    private Issue               issue;
    private Page                page;

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setPageService(PageService pageService) {
        this.pageService = pageService;
    }

    public void setSharedFileService(SharedFileService sharedFileService) {
        this.sharedFileService = sharedFileService;
    }

    public Integer getIssueId() {
        return issueId;
    }

    @RequestParam
    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    public Integer getPageId() {
        return pageId;
    }

    @RequestParam
    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    public Integer[] getSharedFileId() {
        return sharedFileId;
    }

    @RequestParam
    public void setSharedFileId(Integer[] sharedFileId) {
        // The array is passed through ArrayUtil.removeNull before being stored, and
        // getSharedFileId returns the processed array.
        this.sharedFileId = ArrayUtil.removeNull(sharedFileId);
    }

    public Issue getIssue() {
        return issue;
    }

    public Page getPage() {
        return page;
    }

    /**
     * Links files to an issue. The issue is loaded without comments and composite data; here only
     * its project id is read before it goes to the service.
     */
    public final String add() throws Exception {
        issue = issueService.getIssueWithoutCommentAndComposite(issueId);
        if (issue == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(issue.getProjectId());
        User loginUser = getLoginUser();
        // Linking needs create permission on shared files; a refused user is logged with issue and
        // user ids, then gets not-joined if they can edit the project, else not-found.
        if (!authorizationService.canCreateSharedFile(loginUser, project)) {
            log.info("権限のないユーザが共有ファイルを課題にリンクしようとしました [issueId=" + issueId + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(issue.getProjectId());
        // The current project id is stored for the request before the service call.
        sharedFileService.createIssueSharedFileLink(issue, Arrays.asList(sharedFileId));
        return SUCCESS;
    }

    /**
     * Removes issue links. Here the issue comes from getIssueWithoutComment, and removal is gated
     * by the same create permission as adding.
     */
    public final String delete() throws Exception {
        issue = issueService.getIssueWithoutComment(issueId);
        if (issue == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(issue.getProjectId());
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateSharedFile(loginUser, project)) {
            log.info("権限のないユーザが課題から共有ファイルリンクを削除しようとしました [issueId=" + issueId + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(issue.getProjectId());
        sharedFileService.deleteIssueSharedFileLink(issue, Arrays.asList(sharedFileId));
        return SUCCESS;
    }

    /**
     * Page counterpart of add: the target is a wiki page found by pageId, and its project decides
     * the permission check.
     */
    public final String addPage() throws Exception {
        page = pageService.getPage(pageId);
        if (page == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(page.getProjectId());
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateSharedFile(loginUser, project)) {
            log.info("権限のないユーザが共有ファイルをWikiページにリンクしようとしました [pageId=" + pageId + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(page.getProjectId());
        sharedFileService.createPageSharedFileLink(page, Arrays.asList(sharedFileId));
        return SUCCESS;
    }

    /**
     * Unlinks files from a wiki page, with the same lookup and permission steps as addPage.
     */
    public final String deletePage() throws Exception {
        page = pageService.getPage(pageId);
        if (page == null) {
            return "error.notfound";
        }

        Project project = projectService.getProject(page.getProjectId());
        User loginUser = getLoginUser();
        if (!authorizationService.canCreateSharedFile(loginUser, project)) {
            log.info("権限のないユーザがWikiページから共有ファイルリンクを削除しようとしました [pageId=" + pageId + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(page.getProjectId());
        sharedFileService.deletePageSharedFileLink(page, Arrays.asList(sharedFileId));
        return SUCCESS;
    }

}
