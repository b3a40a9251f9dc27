/*
 * Serves the global-bar list of watched items for the login user. getWatchItemsHTML loads the
 * items into watchItems for the view chosen by SUCCESS. markAsNoticeChecked marks the user's
 * notices as checked through WatchItemService, sets a cookie and answers with JSON.
 */
package jp.co.cyrera.backlog.webwork.globalbar;

import com.opensymphony.webwork.ServletActionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class WatchItem extends AbstractGlobalBar implements Serializable {
    private static final long serialVersionUID = 1776867996500002437L;
    /**
     * Name of the cookie that markAsNoticeChecked sets to "true".
     */
    public static final String COOKIE_DISABLED_CACHE = "disabled_cache_for_watch";
    private WatchItemService watchItemService;

    public void setWatchItemService(WatchItemService watchItemService) {
        this.watchItemService = watchItemService;
    }

    /**
     * Stays an empty list until getWatchItemsHTML has run.
     */
    private List<jp.co.cyrera.backlog.dto.watchitem.WatchItem> watchItems = new ArrayList<jp.co.cyrera.backlog.dto.watchitem.WatchItem>();

    public List<jp.co.cyrera.backlog.dto.watchitem.WatchItem> getWatchItems() {
        return watchItems;
    }

    public String getWatchItemsHTML() throws Exception {
        this.watchItems = watchItemService.findWatchItems(getLoginUser());
        return SUCCESS;
    }

    /**
     * Returns NONE because the JSON body is written directly, after the service call and the
     * cookie.
     */
    public String markAsNoticeChecked() throws Exception {
        watchItemService.markAsNoticeChecked(getLoginUser());
        ServletUtil.addCookie(ServletActionContext.getResponse(), COOKIE_DISABLED_CACHE, "true", 1);
        AjaxHelper.responseJson("{ \"success\": true }");
        return NONE;
    }
}
