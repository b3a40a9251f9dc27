/*
 * Serves the global bar's per-user lists and polling counters. The *HTML actions load projects,
 * recent issues or recent wiki pages into fields and return "success", so a view can render them
 * through the getters. The *Json actions build the same lists as JSON strings from fixed format
 * templates, write them straight to the response and return NONE. getContentsByTimer is the
 * polling endpoint: isUseCache first decides whether the browser's copy is still fresh and answers
 * 304; otherwise the action returns the unread notification count and the unchecked watch count
 * together.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.UserRecentIssue;
import jp.co.cyrera.backlog.entity.UserRecentPage;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GlobalBar extends AbstractGlobalBar implements Serializable {

    //
    // constants
    //

    private static final long serialVersionUID = 8457520602390188215L;

    /**
     * String.format fills these templates by position. The %s slots take text already passed
     * through escapeJson, and %b writes a bare true or false. The argument order in the builder
     * methods must match the placeholder order exactly.
     */
    private static final String FORMAT_JSON_PROJECT       = "{ \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"archived\": %b, \"icon\": \"%s\", \"useSubversion\": %b, \"useGantt\": %b }";
    /**
     * The nested project object carries the owning project, so each entry is self-contained for
     * the client.
     */
    private static final String FORMAT_JSON_ISSUE         = "{ \"id\": %d, \"key\": \"%s\", \"summary\": \"%s\", \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"archived\": %b, \"icon\": \"%s\" } }";
    private static final String FORMAT_JSON_WIKI          = "{ \"id\": %d, \"name\": \"%s\", \"project\": { \"id\": %d, \"key\": \"%s\", \"name\": \"%s\", \"archived\": %b, \"icon\": \"%s\" } }";

    //
    // services
    //

    private UserService userService;
    /**
     * Injected through the setter below and used only by getNotificationsNotReadCount.
     */
    private ProjectActivityNotifyService projectActivityNotifyService;
    /**
     * Injected through the setter below and used only by getWatchItemUncheckedNoticeCount.
     */
    private WatchItemService watchItemService;

    public void setUserService(final UserService userService) {
        this.userService = userService;
    }

    public void setProjectActivityNotifyService(final ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

    public void setWatchItemService(final WatchItemService watchItemService) {
        this.watchItemService = watchItemService;
    }

    //
    // projects
    //

    private List<Project> projects;

    /**
     * Stays null until getProjectsHTML has run, unlike the two recent lists, which start empty.
     */
    public List<Project> getProjects() {
        return projects;
    }

    public String getProjectsHTML() throws Exception {
        // Runs the same query that getProjectsJsonContent uses, so the HTML and JSON views list
        // the same projects in the same order.
        projects = projectService.findByUserIdOrderRecent(getLoginUserId());
        return "success";
    }

    //
    // recently issues
    //

    private List<UserRecentIssue> recentIssues = new ArrayList<UserRecentIssue>();

    /**
     * Starts as an empty list, so a view rendered before getIssuesHTML sees no entries rather than
     * null.
     */
    public List<UserRecentIssue> getRecentIssues() {
        return recentIssues;
    }

    public String getIssuesHTML() throws Exception {
        recentIssues = userService.findUserRecentIssues(getLoginUser());
        return "success";
    }

    //
    // recently wikies
    //

    private List<UserRecentPage> recentPages = new ArrayList<UserRecentPage>();

    public List<UserRecentPage> getRecentPages() {
        return recentPages;
    }

    public String getWikisHTML() throws Exception {
        recentPages = userService.findUserRecentPages(getLoginUser());
        return "success";
    }

    //
    // json
    //

    public String getIssuesJson() throws Exception {
        // Wraps the list as {"issues": [...]}. The body is written here, so the action returns
        // NONE to skip result rendering.
        AjaxHelper.responseJson("{\"issues\": " + getRecentIssuesJsonContent() + "}");
        return NONE;
    }

    public String getWikisJson() throws Exception {
        AjaxHelper.responseJson("{\"wikis\": " + getRecentWikisJsonContent() + "}");
        return NONE;
    }

    public String getProjectsJson() throws Exception {
        AjaxHelper.responseJson("{\"projects\": " + getProjectsJsonContent() + "}");
        return NONE;
    }

    //
    // notifications/watchitems
    //

    public String getContentsByTimer() throws Exception {
        // When isUseCache returns true it has already set status 304, so nothing more may be
        // written.
        if (isUseCache()) {
            return NONE;
        }
        // Both service calls run before any JSON body is written, so a failure in either one
        // propagates before output.
        final int notificationNotReadCount = getNotificationsNotReadCount();
        final int watchUncheckedNoticeCount = getWatchItemUncheckedNoticeCount();

        // The resulting body has the form
        // {"notification":{"notReadCount":n},"watchItem":{"uncheckedNoticeCount":m}}.
        JSONObject jsonObject = new JSONObject();

        JSONObject notificationJsonObject = new JSONObject();
        notificationJsonObject.put("notReadCount", notificationNotReadCount);
        jsonObject.put("notification", notificationJsonObject);

        JSONObject watchItemJsonObject = new JSONObject();
        watchItemJsonObject.put("uncheckedNoticeCount", watchUncheckedNoticeCount);
        jsonObject.put("watchItem", watchItemJsonObject);

        AjaxHelper.responseJson(jsonObject.toString());
        return NONE;
    }

    //
    // json contents
    //

    private final String getProjectsJsonContent() throws Exception {
        return getProjectsJsonContent(projectService.findByUserIdOrderRecent(getLoginUserId()));
    }

    private final String getProjectsJsonContent(final List<Project> projects) throws Exception {
        // The role is read once, outside the loop, and decides whether any project may report
        // useSubversion as true.
        final boolean userIsDeveloper = getLoginUser().getRole().isDeveloper();

        final List<String> contents = new ArrayList<String>();

        for (final Project project : projects) {
            // useSubversion is true only for a developer on a project whose subversion setting is
            // not the not-use value. For example, a non-developer gets false for every project.
            contents.add(
                String.format(FORMAT_JSON_PROJECT
                , project.getId()
                , escapeJson(project.getKey())
                , escapeJson(project.getName())
                , project.isArchived()
                , getProjectIcon(project)
                , userIsDeveloper && !project.getSubversion().isNotUse()
                , project.getUseGantt())
            );
        }

        // An empty project list yields "[]", because joining no elements gives an empty string.
        return "[" + StringUtils.join(contents, ",") + "]";
    }

    private final String getRecentIssuesJsonContent() throws Exception {
        // Queries the service again instead of reading recentIssues, so this works even if
        // getIssuesHTML has not run.
        final List<UserRecentIssue> recents = userService.findUserRecentIssues(getLoginUser());
        final List<String> contents = new ArrayList<String>();

        for (final UserRecentIssue userRecentIssue : recents) {
            // The entry id comes from the recent-issue record, while the key and summary come from
            // the linked issue.
            final Issue issue = userRecentIssue.getIssue();
            final Project project = userRecentIssue.getProject();

            contents.add(
                String.format(FORMAT_JSON_ISSUE
                , userRecentIssue.getIssueId()
                , escapeJson(issue.getKey())
                , escapeJson(issue.getSummary())
                , project.getId()
                , escapeJson(project.getKey())
                , escapeJson(project.getName())
                , project.isArchived()
                , getProjectIcon(project))
            );
        }

        return "[" + StringUtils.join(contents, ",") + "]";
    }

    private final String getRecentWikisJsonContent() throws Exception {
        // Like the issue builder, this queries fresh rather than reusing recentPages, and takes
        // the page id from the recent-page record.
        final List<UserRecentPage> recents = userService.findUserRecentPages(getLoginUser());
        final List<String> contents = new ArrayList<String>();

        for (final UserRecentPage userRecentPage : recents) {
            final Page page = userRecentPage.getPage();
            final Project project = userRecentPage.getProject();

            contents.add(
                String.format(FORMAT_JSON_WIKI
                , userRecentPage.getPageId()
                , escapeJson(page.getName())
                , project.getId()
                , escapeJson(project.getKey())
                , escapeJson(project.getName())
                , project.isArchived()
                , getProjectIcon(project))
            );
        }

        return "[" + StringUtils.join(contents, ",") + "]";
    }

    /**
     * Decides whether the combined poll may answer 304. The copy counts as fresh only with an
     * If-Modified-Since header (getDateHeader gives -1 when it is absent) that is no more than
     * 60,000 ms old. For example, with a header time T, a poll at T+45 s is fresh and one at T+61
     * s is not. Either cache-disabled cookie being present forces a full answer.
     */
    static boolean isUseCache() throws IOException {
        final HttpServletRequest request = ServletActionContext.getRequest();
        final HttpServletResponse response = ServletActionContext.getResponse();
        final String cacheDisabledNotification = ServletUtil.getCookieValue(request, Notifications.COOKIE_NOTREADCOUNT_CACHE_DISABLED);
        final String cacheDisabledWatchItem = ServletUtil.getCookieValue(request, "disabled_cache_for_watch");
        final long modifiedSince = request.getDateHeader("If-Modified-Since");
        final long now = ClockWrapper.now().getTime();
        final boolean notTimeOver = modifiedSince > 0 && now <= modifiedSince + 1 * 60 * 1000;
        final boolean useCacheNotification = cacheDisabledNotification == null && notTimeOver;
        final boolean useCacheWatchItem = cacheDisabledWatchItem ==  null && notTimeOver;
        // The whole response becomes 304 only when both parts may be cached; if one part is stale,
        // both counts are sent.
        if (useCacheNotification && useCacheWatchItem) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            // A full answer stamps Last-Modified with the current time, which the browser can send
            // back as If-Modified-Since on its next poll. It also deletes both cookies, so each
            // one forces only a single full answer.
            response.addDateHeader("Last-Modified", now);
            ServletUtil.removeCookie(response, Notifications.COOKIE_NOTREADCOUNT_CACHE_DISABLED);
            ServletUtil.removeCookie(response, "disabled_cache_for_watch");
        }

        return useCacheNotification && useCacheWatchItem;
    }


    private int getNotificationsNotReadCount() {
        return projectActivityNotifyService.getNewlyNotifyCount(getLoginUser());
    }

    private int getWatchItemUncheckedNoticeCount() {
        return watchItemService.getUncheckedNoticeCount(getLoginUser());
    }
}
