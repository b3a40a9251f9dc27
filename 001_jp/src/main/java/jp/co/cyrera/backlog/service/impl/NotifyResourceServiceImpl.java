/*
 * Looks up, stores and marks as read notification resources, each tied to a ProjectActivityNotify
 * that names the notified user. Lookups build a resource key string from project and entity ids
 * with the format constants, fetch rows by that key, then attach User objects to each row's notify
 * through one batched user query. The read-marking variants either act by id without a check or
 * first confirm that the notify belongs to the logged-in user.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dao.NotifyResourceDao;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.ProjectActivityNotify;
import jp.co.cyrera.backlog.entity.PullRequestComment;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.UserService;

import org.apache.commons.collections.CollectionUtils;

public class NotifyResourceServiceImpl implements NotifyResourceService {

    /**
     * Keys take the form type-projectId-entityId; for example, project 3 and issue 7 give
     * issue-3-7.
     */
    private static final String RESOURCE_ISSUE_QUERY_FORMAT = "issue-%d-%d";
    /**
     * The doubled percent sign formats to one literal percent sign, so project 3 and issue 7 give
     * comment-3-7-% with the comment id position left open.
     */
    private static final String RESOURCE_COMMENT_QUERY_FORMAT = "comment-%d-%d-%%";
    /**
     * Full comment key, e.g. comment-3-7-12 for comment 12; findByRelatedComment compares rows
     * against it exactly.
     */
    private static final String RESOURCE_COMMENT_FORMAT = "comment-%d-%d-%d";
    private static final String RESOURCE_PULL_REQUEST_COMMENT_FORMAT = "pullRequestComment-%d-%d-%d";

    private NotifyResourceDao notifyResourceDao;
    private UserService userService;

    public void setNotifyResourceDao(NotifyResourceDao notifyResourceDao) {
        this.notifyResourceDao = notifyResourceDao;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public NotifyResource findByProjectActivityNotifyId(Long id) {
        return notifyResourceDao.findByProjectActivityNotifyId(id);
    }

    @Override
    public List<NotifyResource> findByProjectActivityNotifyIds(Long[] ids) {
        return notifyResourceDao.findByProjectActivityNotifyIds(ids);
    }

    @Override
    public void insert(NotifyResource notifyResource) {
        notifyResourceDao.insert(notifyResource);
    }

    @Override
    public List<NotifyResource> findByRelatedIssue(Issue issue) {
        String resourceQuery = String.format(RESOURCE_ISSUE_QUERY_FORMAT, issue.getProjectId(), issue.getId());
        List<NotifyResource> notifyResources = notifyResourceDao.findByResource(resourceQuery);
        setUserToNotifyResources(notifyResources);
        return notifyResources;
    }

    /**
     * Fetches the rows for the issue's open comment key once, then for each of the issue's
     * comments collects the rows whose resource equals that comment's full key; every comment gets
     * an entry, empty when nothing matches.
     */
    @Override
    public Map<Comment, List<NotifyResource>> findByRelatedComment(Issue issue) {
        String resourceQuery = String.format(RESOURCE_COMMENT_QUERY_FORMAT, issue.getProjectId(), issue.getId());
        List<NotifyResource> notifyResources = notifyResourceDao.findByResource(resourceQuery);
        setUserToNotifyResources(notifyResources);

        Map<Comment, List<NotifyResource>> result = new HashMap<Comment, List<NotifyResource>>();
        for (Comment comment : issue.getComments()) {
            List<NotifyResource> comment2notifyResources = new ArrayList<NotifyResource>();
            String resource = String.format(RESOURCE_COMMENT_FORMAT, comment.getProjectId(), comment.getIssueId(),
                    comment.getId());
            for (NotifyResource notifyResource : notifyResources) {
                if (resource.equals(notifyResource.getResource())) {
                    comment2notifyResources.add(notifyResource);
                }
            }
            result.put(comment, comment2notifyResources);
        }
        return result;
    }

    @Override
    public List<NotifyResource> findByComment(Comment comment) {
        String resourceQuery = String.format(RESOURCE_COMMENT_FORMAT, comment.getProjectId(), comment.getIssueId(),
                comment.getId());
        List<NotifyResource> notifyResources = notifyResourceDao.findByResource(resourceQuery);
        setUserToNotifyResources(notifyResources);
        return notifyResources;
    }

    /**
     * The project id is passed separately because the key is built from it together with the pull
     * request id and the comment id.
     */
    @Override
    public List<NotifyResource> findByPullRequestComment(PullRequestComment comment, Integer projectId) {
        String resourceQuery = String.format(RESOURCE_PULL_REQUEST_COMMENT_FORMAT, projectId,
                comment.getPullRequestId(), comment.getId());
        List<NotifyResource> notifyResources = notifyResourceDao.findByResource(resourceQuery);
        setUserToNotifyResources(notifyResources);
        return notifyResources;
    }

    /**
     * Fills in notify users in place: distinct user ids are gathered in a set so one getUsers call
     * serves all rows, then each notify gets the user with the matching id. A notify whose user is
     * not returned keeps its user unset, and an empty or null list returns at once.
     */
    private void setUserToNotifyResources(List<NotifyResource> resources) {
        if (CollectionUtils.isEmpty(resources)) {
            return;
        }

        Set<Integer> userIds = new HashSet<Integer>();
        for (NotifyResource resource : resources) {
            ProjectActivityNotify notify = resource.getProjectActivityNotify();
            userIds.add(notify.getUserId());
        }

        List<User> users = userService.getUsers(new ArrayList<Integer>(userIds));
        for (NotifyResource resource : resources) {
            ProjectActivityNotify notify = resource.getProjectActivityNotify();
            for (User user : users) {
                if (user.getId().equals(notify.getUserId())) {
                    notify.setUser(user);
                    break;
                }
            }
        }
    }

    @Override
    public void markAsRead(Long id) {
        notifyResourceDao.updateResourceToRead(id);
    }

    /**
     * Marks the row read only when its notify belongs to loginUserId, returning whether it did.
     */
    @Override
    public boolean markAsRead(Integer loginUserId, Long id) {
        NotifyResource notifyResource = notifyResourceDao.findById(id);
        if (notifyResource.getProjectActivityNotify().getUserId().equals(loginUserId)) {
            markAsRead(id);
            return true;
        }
        return false;
    }

    /**
     * Marks every row returned for this resource that belongs to loginUserId; returns true if at
     * least one was marked, and false when none match or the DAO returns null.
     */
    @Override
    public boolean markAsRead(Integer loginUserId, String resource) {
        List<NotifyResource> notifyResources = notifyResourceDao.findByResource(resource);
        boolean result = false;
        if (notifyResources != null) {
            for (NotifyResource notifyResource : notifyResources) {
                if (notifyResource.getProjectActivityNotify().getUserId().equals(loginUserId)) {
                    markAsRead(notifyResource.getId());
                    result = true;
                }
            }
        }
        return result;
    }

}
