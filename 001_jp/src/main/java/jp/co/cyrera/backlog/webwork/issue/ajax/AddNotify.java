/*
 * Registers more users to be notified about an existing issue comment and returns the full
 * notification list for that comment as JSON. execute stores the comment in a field, and the
 * helper methods read it, so they only work once execute has loaded it. After the comment exists
 * and the login user is confirmed as its creator, the requested user ids are filtered. Each id
 * must belong to the project's users or default users and must not already be registered. Only if
 * some ids are left does it record an activity and its notify rows, then send mail and push
 * notices. The response always lists every notify resource on the comment, including any just
 * added.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.CommentToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

/**
 * 課題コメントの通知先ユーザーの登録を行う Action。
 * Ajax の REST API を実現する。
 *
 */
public final class AddNotify extends BaseAction {

    private static final long serialVersionUID = 2358011657413245683L;

    /**
     * コメントID
     */
    private Integer commentId;

    /**
     * 通知対象ユーザーリスト
     */
    private Integer[] notifyUsers;


    /**
     * 表示対象のコメント
     */
    private Comment comment;

    /**
     * メール送信管理サービス
     */
    private SendMailService sendMailService;

    /**
     * プッシュ通知管理サービス
     */
    private PushNotificationService pushNotificationService;

    /**
     * 課題管理サービス
     */
    protected IssueService issueService;

    /**
     * コメント管理サービス
     */
    private CommentService commentService;

    /**
     * プロジェクトアクティビティ管理サービス
     */
    private ProjectActivityService projectActivityService;

    /**
     * プロジェクトアクティビティ通知管理サービス
     */
    private ProjectActivityNotifyService projectActivityNotifyService;

    /**
     * コメント通知リソース管理サービス
     */
    private NotifyResourceService notifyResourceService;

    /**
     * 状態管理サービス
     */
    private StatusService statusService;

    /**
     * Wiki 管理サービス
     */
    private WikiService wikiService;

    /**
     * プッシュ通知管理サービスの設定
     * @param pushNotificationService プッシュ通知管理サービス
     */
    public void setPushNotificationService(PushNotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    /**
     * メール送信管理サービスの設定
     * @param sendMailService メール送信管理サービス
     */
    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    /**
     * コメント管理サービスの設定
     * @param commentService コメント管理サービス
     */
    public void setCommentService(CommentService commentService) {
        this.commentService = commentService;
    }

    /**
     * プロジェクトアクティビティ管理サービスの設定
     * @param projectActivityService プロジェクトアクティビティ管理サービス
     */
    public void setProjectActivityService(ProjectActivityService projectActivityService) {
        this.projectActivityService = projectActivityService;
    }

    /**
     * プロジェクトアクティビティ通知管理サービスの設定
     * @param projectActivityNotifyService プロジェクトアクティビティ通知管理サービス
     */
    public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

    /**
     * コメント通知リソース管理サービスの設定
     * @param notifyResourceService コメント通知リソース管理サービス
     */
    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    /**
     * 課題管理サービスの設定
     * @param issueService 課題管理サービス
     */
    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    /**
     * 状態管理サービスの設定
     * @param statusService 状態管理サービス
     */
    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    /**
     * Wiki 管理サービスの設定
     * @param wikiService Wiki 管理サービス
     */
    public void setWikiService(WikiService wikiService) {
        this.wikiService = wikiService;
    }

    /**
     * コメントIDの設定
     * @param commentId コメントID
     */
    @RequestParam
    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    /**
     * 通知対象ユーザーリスト設定
     * @param notifyUsers 通知対象ユーザーリスト
     */
    @RequestParam
    public void setNotifyUsers(Integer[] notifyUsers) {
        this.notifyUsers = notifyUsers;
    }

    /**
     * Answers 400 when the comment is missing and 403 when the caller did not write it. Otherwise
     * it always answers with the current notify list, even when nothing new was added.
     */
    @Override
    public String execute() throws Exception {
        comment = commentService.getComment(commentId);

        if (comment == null) {
            AjaxHelper.responseBadRequest();
            return NONE;
        }

        if (!verifyPermission()) {
            AjaxHelper.responseForbidden();
            return NONE;
        }

        // This local array shadows the request field and holds only the ids that survived
        // filtering.
        Integer notifyUsers[] = dropInvalidIds(this.notifyUsers);
        // If every id was filtered out, nothing is written or sent. The caller still gets the
        // existing list back.
        if (notifyUsers.length > 0) {
            registerData(notifyUsers);

            // メール通知とプッシュ通知
            sendMailService.sendCommentMailNotified(comment, notifyUsers);
            pushNotificationService.push(notifyUsers);
        }

        String json = loadNotifiedResourceJson().build();
        AjaxHelper.responseJson(json);

        return NONE;
    }

    /**
     * パーミッションチェック
     * @return ログインユーザーがコメントの作成者なら true
     */
    private boolean verifyPermission() {
        User loginUser = getLoginUser();
        // Compares with equals, so the comment's creator id and the login user's id must be equal
        // boxed values.
        if (comment.getCreatedUserId().equals(loginUser.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 無効なユーザーIDを除外する
     * @param users ユーザーIDの配列
     * @return 無効なユーザーIDを除外した配列
     */
    private Integer[] dropInvalidIds(Integer[] users) {
        // The ids are copied into a new ArrayList because the fixed-size list returned by
        // Arrays.asList does not support removal through its iterator.
        List<Integer> remaining = Collections.synchronizedList(new ArrayList<Integer>(Arrays.asList(users)));
        Iterator<Integer> iterator = remaining.iterator();

        // Both lookups run once, before the loop. Duplicate ids in the request are therefore not
        // collapsed: [1, 1] for a new project user keeps both entries.
        List<User> assigned = issueService.getProjectUsersAndDefaultUsers(comment.getProjectId(), getLoginUserId());
        List<NotifyResource> notified = notifyResourceService.findByComment(comment);

        while (iterator.hasNext()) {
            // Auto-unboxing means a null element in the request array throws a
            // NullPointerException here.
            int next = iterator.next();

            // Example: project users {1, 2, 3}, already notified {2}, request [1, 2, 5]. Id 2 is
            // dropped as already registered and id 5 as outside the project, which leaves [1].
            if (!isInProjectUser(next, assigned) || isInNotifiedUser(next, notified)) {
                iterator.remove();
            }
        }

        return remaining.toArray(new Integer[remaining.size()]);
    }

    /**
     * ユーザーIDがプロジェクトに所属しているかを調べる
     * @param userId ユーザーID
     * @param projectUsers プロジェクトに含まれるユーザーリスト
     * @return ユーザーIDがプロジェクトに所属していれば true
     */
    private boolean isInProjectUser(int userId, List<User> projectUsers) {
        for (User u : projectUsers) {
            // Linear scan over the project users, which makes the filtering cost request size
            // times project user count.
            if (u.getId() == userId) { return true; }
        }
        return false;
    }

    /**
     * ユーザーIDが登録済みかを調べる
     * @param userId ユーザーID
     * @param notifiedUsers 登録済みのユーザーリスト
     * @return ユーザーIDが登録済みなら true
     */
    private boolean isInNotifiedUser(int userId, List<NotifyResource> notifiedUsers) {
        for (NotifyResource n : notifiedUsers) {
            // Matches against the user id on each resource's ProjectActivityNotify, so every
            // resource must carry one.
            if (n.getProjectActivityNotify().getUserId() == userId) { return true; }
        }
        return false;
    }

    /**
     * 指定されたIDを登録する
     * @param appendUsers 追加IDユーザーリスト
     */
    private void registerData(Integer[] appendUsers) {
        // The activity is created first because the notify rows are attached to it. They are
        // recorded with the commented reason code.
        ProjectActivity activity = projectActivityService.addIssueCommentedNotifyActivity(comment);
        projectActivityNotifyService.addCommentActivityNotify(activity, appendUsers, comment, ProjectActivityNotify.REASON_COMMENTED);
    }

    /**
     * 既存の変更通知ユーザーをDBから読み込み、JSON形式に変換して返す
     */
    private JsonArray<Json> loadNotifiedResourceJson() {
        // Read after registerData, so users added in this request appear in the response.
        List<NotifyResource> resources = notifyResourceService.findByComment(comment);

        // The locale context is built from the current space and the login user.
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
        new CommentToJsonConverter(projectService, statusService, wikiService, locale);
        return CommentToJsonConverter.notifyResourceToJson(resources);
    }
}
