/*
 * Declares inserting NotifyResource entries and finding them by activity notify id or ids, by
 * Issue, by Comment or by pull request comment, plus overloads that mark a resource as read.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.PullRequestComment;

public interface NotifyResourceService {

    public void insert(NotifyResource notifyResource);

    public NotifyResource findByProjectActivityNotifyId(Long projectActivityNotifyId);

    public List<NotifyResource> findByProjectActivityNotifyIds(Long[] activityNotifyIds);

    public List<NotifyResource> findByRelatedIssue(Issue issue);

    /**
     * Keys are Comment objects, so lookups in the returned Map go by Comment's equals and
     * hashCode.
     */
    public Map<Comment, List<NotifyResource>> findByRelatedComment(Issue issue);

    public List<NotifyResource> findByComment(Comment comment);

    public List<NotifyResource> findByPullRequestComment(PullRequestComment pullRequestComment, Integer projectId);

    /**
     * Of the three markAsRead overloads, only this one returns void and takes no userId; the other
     * two return boolean.
     */
    public void markAsRead(Long notifyResourceId);

    public boolean markAsRead(Integer userId, Long notifyResourceId);

    public boolean markAsRead(Integer userId, String resource);
}
