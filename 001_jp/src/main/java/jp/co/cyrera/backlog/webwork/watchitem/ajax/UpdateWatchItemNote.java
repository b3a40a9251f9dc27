/*
 * Replaces the note on the logged-in user's watch entry for the issue given by issueId. The checks
 * and their order match adding and removing a watch: id present, issue readable, then entry found.
 * After that, WatchItemService.updateNote gets the entry and the note text, and the answer echoes
 * userId, issueId and note as JSON. Every path writes the response itself and returns NONE.
 */
package jp.co.cyrera.backlog.webwork.watchitem.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserWatch;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class UpdateWatchItemNote extends BaseAction {

    private static final long serialVersionUID = 4175203271304845091L;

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

    private String note;

    @RequestParam
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String execute() throws Exception {
        // 課題IDが送信されていない場合
        if (issueId == null) {
            // Without an id nothing else runs, including the login lookup.
            AjaxHelper.responseNotFound();
            return NONE;
        }

        User loginUser = getLoginUser();

        // 閲覧権限がない場合
        if (!this.authorizationService.canReadIssue(loginUser, issueId)) {
            log.info("権限のないユーザが ウォッチ機能 を編集しようとしました [issue.id=" + issueId + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(JsonBuilder.json(
                    JsonBuilder.property("errors", JsonBuilder.array(getText("err.watchitem.authError")))).build(false));
            return NONE;
        }

        // ウォッチ項目を取得できない場合
        UserWatch target = this.watchItemService.findIssueWatchItem(loginUser, issueId);
        if (target == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // note is passed on exactly as received, with no null or length check here, so a request
        // without the parameter hands null to updateNote.
        watchItemService.updateNote(target, note);

        AjaxHelper.responseJson(userWatchIssueJson(target).build(false));
        return NONE;
    }

    /**
     * note is read from target after updateNote has run, so the echoed text matches the new note
     * only if updateNote writes it into that same object.
     */
    private Json userWatchIssueJson(UserWatch userWatch) {
        Json json = json(
                property("userId", userWatch.getUserId()),
                property("issueId", userWatch.getIssueId()),
                property("note", userWatch.getNote()));
        return json;
    }

}
