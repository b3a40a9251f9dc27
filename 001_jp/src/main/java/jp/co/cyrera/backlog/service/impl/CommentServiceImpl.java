/*
 * Stores, edits, deletes and reads issue comments and keeps related data in step. That data is the
 * per-issue record count check, the issue's search index and timestamp, the author's watch check
 * mark, and optionally project activity, activity notifications, mail and push notifications. The
 * public insert methods build on each other. insert and insertAndSendCommentMail first run their
 * WithoutAddActivity form and then record activity, and insertWithoutAddActivityAndIndex skips the
 * index and timestamp steps. Read methods page comments relative to a reference comment and set
 * the given Issue on each result. All collaborators are set through setters and are used without
 * null checks.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dao.CommentDao;
import jp.co.cyrera.backlog.dao.IssueDao;
import jp.co.cyrera.backlog.dao.UserDao;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IndexService;
import jp.co.cyrera.backlog.service.ProjectActivityNotifyService;
import jp.co.cyrera.backlog.service.ProjectActivityService;
import jp.co.cyrera.backlog.service.PushNotificationService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.SendMailService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WatchItemService;

import org.apache.commons.lang.StringUtils;

public class CommentServiceImpl extends BaseService implements CommentService {

    /**
     * Collaborators set by the setters below; each public method needs the ones it calls to be set
     * first.
     */
    private CommentDao commentDao;
    private IssueDao issueDao;
    private UserDao userDao;
    private UserService userService;
    private IndexService indexService;
    private RecordCountService recordCountService;
    private SendMailService sendMailService;
    private ProjectActivityService projectActivityService;
    private ProjectActivityNotifyService projectActivityNotifyService;
    private PushNotificationService pushNotificationService;
    private WatchItemService watchItemService;

    public void setCommentDao(CommentDao commentDao) {
        this.commentDao = commentDao;
    }

    public void setIssueDao(IssueDao issueDao) {
        this.issueDao = issueDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * @param indexService
     *            セットする indexService
     */
    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    /**
     * @param recordCountService
     *            セットする recordCountService
     */
    public void setRecordCountService(RecordCountService recordCountService) {
        this.recordCountService = recordCountService;
    }

    /**
     * @param sendMailService
     *            セットする sendMailService。
     */
    public void setSendMailService(SendMailService sendMailService) {
        this.sendMailService = sendMailService;
    }

    /**
     * @param projectActivityService
     *            セットする projectActivityService。
     */
    public void setProjectActivityService(ProjectActivityService projectActivityService) {
        this.projectActivityService = projectActivityService;
    }

    /**
     * @param projectActivityNotifyService
     *            セットする projectActivityNotifyService。
     */
    public void setProjectActivityNotifyService(ProjectActivityNotifyService projectActivityNotifyService) {
        this.projectActivityNotifyService = projectActivityNotifyService;
    }

    /**
     * @param pushNotificationService
     *            セットする pushNotificationService。
     */
    public void setPushNotificationService(PushNotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    /**
     * @param watchItemService
     *            セットする watchItemService
     */
    public void setWatchItemService(WatchItemService watchItemService) {
        this.watchItemService = watchItemService;
    }

    /**
     * 登録する。
     * <ul>
     * <li>Indexを追加する。</li>
     * </ul>
     * 
     */
    @Override
    public void insert(Space space, Comment comment) {
        // The comment is stored and indexed before the issue is read again and activity is
        // recorded; the returned activity is not used here.
        insertWithoutAddActivity(space, comment);
        Issue issue = issueDao.getIssue(comment.getIssueId());

        // ProjectActivityを追加
        projectActivityService.addIssueCommentedActivity(issue, comment);
    }

    @Override
    public void insertAndSendCommentMail(Space space, Comment comment, Integer[] notifiedUserIds) {
        // The activity returned here is passed to the notify service, so the notifications are
        // linked to this comment's activity with the commented reason.
        insertAndSendCommentMailWithoutAddActivity(space, comment, notifiedUserIds);
        Issue issue = issueDao.getIssue(comment.getIssueId());
        // ProjectActivityを追加
        ProjectActivity activity = projectActivityService.addIssueCommentedActivity(issue, comment);
        // ProjectActivityNotifyを追加
        projectActivityNotifyService.addCommentActivityNotify(activity, notifiedUserIds, comment,
            ProjectActivityNotify.REASON_COMMENTED);
    }

    @Override
    public void insertWithoutAddActivity(Space space, Comment comment) {
        // The comment count check for the issue runs before the insert, ahead of any write.
        recordCountService.getCommentCount(comment.getIssueId()).checkAddRecord();
        commentDao.insert(comment);

        // The issue is read after the insert so that reindexing includes the new comment.
        Issue issue = issueDao.getIssue(comment.getIssueId());

        // indexを更新する
        indexService.indexingIssue(space, issue);

        // 課題のタイムスタンプをコメントの作成日時と作成者で更新する
        issueDao.updateTimestamp(issue, comment.getCreated(), comment.getCreatedUserId());

        updateWatchItemCheckTime(issue, comment);
    }

    /**
     * Marks the issue as checked for the comment's author, using a User object that carries only
     * the id. A null issue or comment does nothing.
     */
    private void updateWatchItemCheckTime(Issue issue, Comment comment) {
        if (issue == null || comment == null) {
            return;
        }

        User user = new User();
        user.setId(comment.getCreatedUserId());
        watchItemService.markAsChecked(user, issue);
    }

    /**
     * 登録する。本文がある場合はメールとプッシュ通知を送信する。
     * <ul>
     * <li>Indexを追加する。</li>
     * </ul>
     * 
     */
    @Override
    public void insertAndSendCommentMailWithoutAddActivity(Space space, Comment comment, Integer[] notifiedUserIds) {
        // Both arguments are checked before anything is written, so a null argument throws and
        // leaves no partial insert.
        if (space == null) {
            throw new IllegalArgumentException("space is null.");
        }

        if (comment == null) {
            throw new IllegalArgumentException("comment is null.");
        }

        insertWithoutAddActivity(space, comment);
        // A comment with empty or null content is still stored, indexed and timestamped, but sends
        // no mail and no push.
        if (StringUtils.isNotEmpty(comment.getContent())) {
            User user = userDao.getUserByUserId(comment.getCreatedUserId());
            Issue issue = issueDao.getIssue(comment.getIssueId());
            // The loaded issue and author are set on the comment so the mail service receives a
            // fully filled comment.
            comment.setIssue(issue);
            comment.setCreatedUser(user);
            sendMailService.sendCommentMail(issue, comment, notifiedUserIds);
            // 通知の送信
            pushNotificationService.push(notifiedUserIds);
        }
    }

    /**
     * 登録する。副次的な処理とindexの追加は行いません。
     * <ul>
     * <li>recordCountService.getCommentCount()を呼び出します。</li>
     * <li>commentDao.insert()を呼び出します。</li>
     * <li>issueDao.getIssue()を呼び出します。</li>
     * <li>updateWatchItemCheckTimeを呼び出します。</li>
     * </ul>
     */
    @Override
    public void insertWithoutAddActivityAndIndex(Comment comment) {
        // Same steps as insertWithoutAddActivity minus reindexing and the issue timestamp update,
        // so the caller must refresh those if needed.
        recordCountService.getCommentCount(comment.getIssueId()).checkAddRecord();
        commentDao.insert(comment);
        Issue issue = issueDao.getIssue(comment.getIssueId());
        updateWatchItemCheckTime(issue, comment);
    }

    @Override
    public Comment getComment(Integer id) {
        return commentDao.getComment(id);
    }

    /**
     * 更新する。
     * <ul>
     * <li>Indexを更新する。</li>
     * </ul>
     * 
     */
    @Override
    public void update(Space space, Comment comment) {
        // Updating skips the record count check. The watch check mark goes to the comment's
        // created user, whoever made the edit.
        commentDao.update(comment);
        Issue issue = issueDao.getIssue(comment.getIssueId());
        indexService.indexingIssue(space, issue);

        updateWatchItemCheckTime(issue, comment);
    }

    /**
     * 指定されたコメントを削除する。<br>
     * changelogXmlが存在する場合、変更ログ自体は残したいので論理削除とする
     * <ul>
     * <li>Indexを更新する。</li>
     * </ul>
     * 
     */
    @Override
    public void delete(Space space, Comment comment) {
        // The stored copy decides the delete mode, so the id must exist; if no comment has that
        // id, getChangelogXml is called on null. Without changelog XML the row is removed; with
        // it, only the text is cleared and the changelog stays.
        Comment current = commentDao.getComment(comment.getId());
        if (StringUtils.isEmpty(current.getChangelogXml())) {
            commentDao.delete(comment);
        } else {
            current.setContent("");
            commentDao.update(current);
        }

        // The issue id is taken from the argument comment, not from the stored copy.
        Issue issue = issueDao.getIssue(comment.getIssueId());
        // indexを更新する
        indexService.indexingIssue(space, issue);
    }

    @Override
    public List<Comment> findByLastUpdated(Integer projectId, int limit) {
        // A null project id returns an empty immutable list without calling the DAO.
        if (projectId == null) {
            return Collections.emptyList();
        } else {
            return commentDao.findLastUpdatedByProjectId(projectId, limit);
        }
    }

    @Override
    public Integer countCommentByIssueId(Integer issueId) {
        return commentDao.countCommentByIssueId(issueId);
    }

    @Override
    public Integer countCommentHasContentByIssueId(Integer issueId) {
        return commentDao.countCommentHasContentByIssueId(issueId);
    }

    @Override
    public List<Comment> getNewerCommentByIssue(Issue issue, Integer fromId, boolean includeOrigin, int limit) {
        // Newer comments keep the DAO's order; only the issue is set on each.
        List<Comment> comments = getByIssue(issue, fromId, includeOrigin, limit, true);
        // IssueをCommentにセットする
        for (Comment comment : comments) {
            comment.setIssue(issue);
        }
        return comments;
    }

    @Override
    public List<Comment> getOlderCommentByIssue(Issue issue, Integer fromId, boolean includeOrigin, int limit) {
        // Older comments come back in reverse of the DAO's order; for example [c9, c8, c7] becomes
        // [c7, c8, c9].
        List<Comment> comments = getByIssue(issue, fromId, includeOrigin, limit, false);
        return reverseAndInjectIssue(issue, comments);
    }

    /**
     * Builds a new list from the last element to the first, and sets the issue on each comment
     * along the way.
     */
    private List<Comment> reverseAndInjectIssue(Issue issue, List<Comment> comments) {
        ArrayList<Comment> res = new ArrayList<Comment>(comments.size());
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment comment = comments.get(i);
            comment.setIssue(issue);
            res.add(comment);
        }
        return res;
    }

    /**
     * Turns fromId into that comment's created time for the DAO query. If fromId is null or
     * unknown, fromCreated stays null while fromId is still passed on. The issue must be non-null.
     */
    private List<Comment> getByIssue(Issue issue, Integer fromId, boolean includeOrigin, int limit, boolean newer) {
        Date fromCreated = null;
        if (fromId != null) {
            Comment from = commentDao.getComment(fromId);
            if (from != null) {
                fromCreated = from.getCreated();
            }
        }
        return commentDao.getCommentByIssueIdAndCreatedTime(issue.getId(), fromId, fromCreated, includeOrigin, limit,
            newer);
    }

    @Override
    public List<Comment> getLatestCommentByIssueId(Issue issue, boolean hasContent, String recentReadTime, int limit) {
        // The DAO call filters by content and recent read time; each result gets the given issue
        // set on it.
        List<Comment> comments = commentDao.getLatestCommentByIssueId(issue.getId(), hasContent, recentReadTime, limit);
        for (Comment comment : comments) {
            comment.setIssue(issue);
        }
        return comments;
    }

    @Override
    public List<Integer> getCommentIds(Integer issueId) {
        // The DAO returns comments carrying ids; the ids are copied out in the same order.
        List<Comment> comments = commentDao.getCommentAsIdByIssueId(issueId);
        ArrayList<Integer> ids = new ArrayList<Integer>(comments.size());
        for (Comment comment : comments) {
            ids.add(comment.getId());
        }
        return ids;
    }

    @Override
    public void addNotify(Comment comment, Integer[] notifiedUserId) {
        // Unlike insertAndSendCommentMail, the activity comes from addIssueCommentedNotifyActivity
        // and no comment is stored here; notifications are then linked to that activity.
        ProjectActivity activity = projectActivityService.addIssueCommentedNotifyActivity(comment);
        projectActivityNotifyService.addCommentActivityNotify(activity, notifiedUserId, comment,
            ProjectActivityNotify.REASON_COMMENTED);
    }
}
