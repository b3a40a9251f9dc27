/*
 * Builds the list of users taking part in an issue, keeping only users whose id appears in the
 * given project user list. When comment ids are given, it first loads up to 50 of the newest
 * comments onto the issue. It then fetches notify resources keyed by comment. Users are added in
 * this order: the assigner, the creator, then for each comment any user named as the original
 * assigner in its changelog, the comment author and every notified user. Duplicates are skipped by
 * id.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueParticipantService;
import jp.co.cyrera.backlog.service.NotifyResourceService;

import org.apache.commons.collections.CollectionUtils;

public class IssueParticipantServiceImpl extends BaseService implements IssueParticipantService {

    private CommentService commentService;
    private NotifyResourceService notifyResourceService;
    /**
     * Caps how many comments are loaded and also picks which comment id becomes the lower boundary
     * of the query.
     */
    private final static int COLLECT_COMMENT_LIMIT = 50;

    public void setCommentService(CommentService commentService) {
        this.commentService = commentService;
    }

    public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
        this.notifyResourceService = notifyResourceService;
    }

    @Override
    public List<User> collectParticipants(
        List<ProjectUserDto> projectUsers,
        final Issue issue) {
        // This overload fetches every comment id of the issue itself and then uses the
        // three-argument version.
        List<Integer> commentIds = commentService.getCommentIds(issue.getId());
        return collectParticipants(projectUsers, issue, commentIds);
    }

    @Override
    public List<User> collectParticipants(
        List<ProjectUserDto> projectUsers,
        final Issue issue,
        List<Integer> commentIds) {
        List<User> participants = new ArrayList<>();

        // 直近のコメントをQueryで取ってくる
        if ( CollectionUtils.isNotEmpty(commentIds) ) {
            // Sorting newest-first by id lets the boundary be read by position. For ids [3, 10,
            // 7], the sorted list is [10, 7, 3]. That is fewer than 50 ids, so fromId is 3, the
            // oldest. With 60 ids, fromId is the 50th-largest.
            List<Integer> descSorted = commentIds.stream()
                .sorted((n1, n2) -> n2.compareTo(n1))
                .collect(Collectors.toList());
            Integer fromId;
            if (descSorted.size() < COLLECT_COMMENT_LIMIT) {
                fromId = descSorted.get(descSorted.size() - 1);
            } else {
                fromId = descSorted.get((COLLECT_COMMENT_LIMIT - 1));
            }
            List<Comment> comments =
                commentService.getNewerCommentByIssue(issue, fromId, true, COLLECT_COMMENT_LIMIT);
            // This replaces the issue's comment list. When no ids are given, the loop below uses
            // whatever comments the issue already carries.
            issue.setComments(comments);
        }

        // コメントに紐づく通知先を取得
        Map<Comment, List<NotifyResource>> notifyResourceMap = notifyResourceService.findByRelatedComment(issue);

        // The assigner is added only when the id and the loaded user are both present.
        if (issue.getAssignerId() != null && issue.getAssigner() != null && issue.getAssigner().getId() != null) {
            appendUserIfMatch(projectUsers, issue.getAssigner(), participants);
        }
        appendUserIfMatch(projectUsers, issue.getCreatedUser(), participants);
        for (Comment c : issue.getComments()) {
            ChangelogProperty p = c.getChangelog().getProperty("assigner");
            if (p != null) {
                // The changelog holds the former assigner by name, so the matching project user is
                // found by comparing names.
                projectUsers.stream()
                    .filter(user -> user.getName().equals(p.getOriginalValue()))
                    .findFirst()
                    .ifPresent(user -> {
                        appendUserIfMatch(projectUsers, user, participants);
                    });
            }
            appendUserIfMatch(projectUsers, c.getCreatedUser(), participants);
            // The lookup uses the Comment object as the key, so a comment with no entry simply
            // adds no notified users.
            List<NotifyResource> notifyResources = notifyResourceMap.get(c);
            if (notifyResources != null) {
                notifyResources.stream().forEach(res -> {
                    // 取得できるはずなのでnullはここではチェックしない
                    appendUserIfMatch(projectUsers, res.getProjectActivityNotify().getUser(), participants);
                });
            }
        }

        return participants;
    }

    /**
     * Adds target only when its id is among the project users' ids and not already in the list.
     * This keeps the list to project members with no repeats, in first-seen order. The same list
     * is returned and then mutated further by the caller.
     */
    private List<User> appendUserIfMatch(List<ProjectUserDto> projectUsers, User target, List<User> append) {
        if (projectUsers.stream().anyMatch(u -> u.getId().equals(target.getId())) && !append.stream().anyMatch(a -> a.getId().equals(target.getId()))) {
            append.add(target);
        }
        return append;
    }
}
