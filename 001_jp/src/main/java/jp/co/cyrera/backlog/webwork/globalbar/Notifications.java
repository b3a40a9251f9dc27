/*
 * Handles the notification list, the unread counter, marking notifications as read, and resolving
 * one notification to its target. getNotifications and getNotReadCount write JSON directly, and
 * getNotReadCount is guarded by the same 60-second If-Modified-Since check that GlobalBar uses.
 * markAsRead sets the cookie named by COOKIE_NOTREADCOUNT_CACHE_DISABLED, so the next count poll
 * skips that check and sees the updated count. redirect turns an id into a url for the view, or
 * returns a not-found result.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.util.ClockWrapper;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.json.JSONObject;

public class Notifications extends AbstractGlobalBar implements Serializable {

    //
    // Constants
    //

    private static final long serialVersionUID = -6913800198297740409L;

    /**
     * Also read by GlobalBar.isUseCache. Its presence on a request forces a full count answer, and
     * every full answer removes it.
     */
    public static final String COOKIE_NOTREADCOUNT_CACHE_DISABLED = "nrccd";

    //
    // services
    //

    private ProjectActivityNotifyService projectActivityNotifyService;
    private PushNotificationService pushNotificationService;

    public void setProjectActivityNotifyService(final ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }
    public void setPushNotificationService(final PushNotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }
    //
    // [redirect] request parameters
    //

    private Long id;

    @RequestParam
    public void setId(final Long id) {
        this.id = id;
    }

    //
    // [get] request parameters
    //

    private Long maxId;
    private Long minId;
    private Integer limit;
    private boolean dialogMode;

    /**
     * The paging bounds and limit are boxed types, so a bound whose setter is never called stays
     * null and is passed to the service as null.
     */
    @RequestParam
    public void setMaxId(final Long maxId) {
        this.maxId = maxId;
    }

    @RequestParam
    public void setMinId(final Long minId) {
        this.minId = minId;
    }

    @RequestParam
    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    @RequestParam
    public void setDialogMode(final boolean dialogMode) {
        this.dialogMode = dialogMode;
    }

    //
    // [redirect] response params
    //

    private String url;

    public String getUrl() {
        return url;
    }

    //
    // actions
    //

    public String getNotifications() throws Exception {
        // maxId, minId and limit go straight to the service, which builds the whole JSON object.
        final JSONObject jsonObject = projectActivityNotifyService.getActivityNotifiesByUser(maxId, minId, getLoginUser(), limit);
        AjaxHelper.responseJson(jsonObject.toString());
        return NONE;
    }

    public String getNotReadCount() throws Exception {
        // A true result means status 304 has been set and no body may follow.
        if (isUseCache()) {
            return NONE;
        }
        final int count = projectActivityNotifyService.getNewlyNotifyCount(getLoginUser());
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("notReadCount", count);
        AjaxHelper.responseJson(jsonObject.toString());
        return NONE;
    }

    /**
     * Single-cookie version of the freshness test. It returns true only when the cookie is absent,
     * If-Modified-Since is present (getDateHeader returns -1 otherwise), and the current time is
     * at most 60,000 ms after the header time. For example, a header at T and a poll at T+30 s
     * with no cookie answers 304.
     */
    static boolean isUseCache() throws IOException {
        final HttpServletRequest request = ServletActionContext.getRequest();
        final HttpServletResponse response = ServletActionContext.getResponse();
        final String cacheDisabled = ServletUtil.getCookieValue(request, COOKIE_NOTREADCOUNT_CACHE_DISABLED);
        final long modifiedSince = request.getDateHeader("If-Modified-Since");
        final long now = ClockWrapper.now().getTime();
        final boolean ret = cacheDisabled == null && modifiedSince > 0 && now <= modifiedSince + 1 * 60 * 1000;
        if (ret) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            // A full answer sets Last-Modified to the current time and clears the cookie, so the
            // bypass lasts for exactly one full response.
            response.addDateHeader("Last-Modified", now);
            ServletUtil.removeCookie(response, COOKIE_NOTREADCOUNT_CACHE_DISABLED);
        }
        return ret;
    }

    public String markAsRead() throws Exception {
        projectActivityNotifyService.markAsRead(getLoginUser());
        // The cookie is added before the JSON body is written so that its header goes out with
        // this response. The next getNotReadCount then bypasses the 304 check.
        ServletUtil.addCookie(ServletActionContext.getResponse(), COOKIE_NOTREADCOUNT_CACHE_DISABLED, "true", 1);
        AjaxHelper.responseJson("{ \"success\": true }");
        // The push runs after the response body is written and targets only the login user's id.
        pushNotificationService.push(new Integer[]{getLoginUserId()});
        return NONE;
    }

    public String redirect() throws Exception {
        url = projectActivityNotifyService.convertIdToUrl(id, getLoginUser(), dialogMode);
        // A null url is treated as no access: the notification id and user id are logged, and the
        // action returns the error.notfound result.
        if (url == null) {
            log.info("権限のないユーザが通知先を閲覧しようとしました [id=" + id + ", user.id=" + getLoginUserId() + "]");
            return "error.notfound";
        }

        // On success the result view reads the resolved address through getUrl.
        return SUCCESS;
    }
}
