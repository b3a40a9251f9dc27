/*
 * Declares per-user activity notifications. They are added for an issue, comment, pull request
 * comment or project user of a ProjectActivity, and deleted by project id plus target id. A user's
 * notifications are fetched as a JSONObject between Long ids, then marked read or counted as new,
 * and a URL is built from an activity id.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.ProjectActivity;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.User;

import org.json.JSONObject;

public interface ProjectActivityNotifyService {

    /**
     * These are compile-time constants, so other classes get their values inlined, and a change
     * here takes effect there only once those classes are rebuilt.
     */
    public static final int DEFAULT_FETCH_LIMIT = 10;
    public static final int MAX_FETCH_LIMIT = 50;

    /**
     * Returns an org.json JSONObject rather than entities. count is a nullable Integer, and maxId
     * and minId are nullable Longs.
     */
    public JSONObject getActivityNotifiesByUser(Long maxId, Long minId, User user, Integer count);

    public void markAsRead(User loginUser);

    /**
     * The add methods share one shape: a ProjectActivity, an Integer array of user ids, the
     * target, and an Integer reason. addProjectUserActivityNotify takes a single target user id
     * instead of the array.
     */
    public void addIssueActivityNotify(ProjectActivity projectActivity, Integer[] activityUserIds, Issue issue, Integer reason);

    public void addCommentActivityNotify(ProjectActivity projectActivity, Integer[] activityUserIds, Comment comment, Integer reason);

    public int getNewlyNotifyCount(User loginUser);

    /**
     * dialogMode is a primitive boolean, so it cannot be null, while the Long activity id can.
     */
    public String convertIdToUrl(Long projectActivityId, User user, boolean dialogMode);

    public void deleteCommentActivityNotify(Integer projectId, Integer issueId);

    public void addProjectUserActivityNotify(ProjectActivity projectActivity, Integer targetUserId, Integer reason);

    public void deleteProjectUserActivityNotify(Integer projectId, Integer userId);

    public List<ProjectActivityNotify> findByProjectActivityId(Long id);

    public void addPullRequestCommentActivityNotify(ProjectActivity projectActivity, Integer[] activityUserIds, PullRequest pullRequest,
            PullRequestComment comment, Integer reason);

    public void deletePullRequestActivityNotify(Integer projectId, Integer pullRequestId);

}
