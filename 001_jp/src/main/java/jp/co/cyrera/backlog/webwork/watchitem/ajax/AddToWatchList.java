/*
 * Adds the issue given by the issueId request parameter to the logged-in user's watch list and
 * writes the answer straight into the Ajax response. execute checks three things in order: that
 * the id was sent, that the user may read the issue, and that the issue exists. Only then does it
 * build a UserWatch and pass it to WatchItemService, echoing the user and issue ids back as JSON.
 * Every path returns NONE, since the response body has already been written.
 */
package jp.co.cyrera.backlog.webwork.watchitem.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.dto.watchitem.WatchItemType;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserWatch;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class AddToWatchList extends BaseAction {

    private static final long serialVersionUID = -1703564471424209455L;

    private WatchItemService watchItemService;
    private IssueService issueService;

    public void setWatchItemService(WatchItemService watchItemService) {
        this.watchItemService = watchItemService;
    }

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    private Integer issueId;

    @RequestParam
    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    @Override
    public String execute() throws Exception {
        // 課題IDが送信されていない場合
        if (issueId == null) {
            // A request without an id gets the same reply as an unknown issue, and the login user
            // is not read at all.
            AjaxHelper.responseNotFound();
            return NONE;
        }

        User loginUser = getLoginUser();

        // 閲覧権限がない場合
        if (!this.authorizationService.canReadIssue(loginUser, issueId)) {
            log.info("権限のないユーザが ウォッチ機能 を追加しようとしました [issue.id=" + issueId + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(JsonBuilder.json(
                    JsonBuilder.property("errors", JsonBuilder.array(getText("err.watchitem.authError")))).build(false));
            return NONE;
        }

        // 課題を取得できない場合
        Issue issue = issueService.getIssueWithoutComment(issueId);
        if (issue == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // ウォッチリストに追加
        UserWatch userWatch = new UserWatch();
        userWatch.setUserId(loginUser.getId());
        userWatch.setProjectId(issue.getProjectId());
        userWatch.setType(WatchItemType.ISSUE.getId());
        userWatch.setIssueId(issueId);
        watchItemService.addToWatchList(userWatch);

        AjaxHelper.responseJson(userWatchIssueJson(userWatch).build(false));
        return NONE;
    }

    /**
     * The reply holds only userId and issueId, both read back from the UserWatch that was passed
     * to addToWatchList.
     */
    private Json userWatchIssueJson(UserWatch userWatch) {
        Json json = json(
                property("userId", userWatch.getUserId()),
                property("issueId", userWatch.getIssueId()));
        return json;
    }

}
