/*
 * Serves an issue, or one comment of it, in an embeddable view, and returns an empty
 * X-Frame-Options value for every request. Both execute and viewComment look up the issue by key
 * in the current space, then check that the login user may read it. When reading is denied, a user
 * who can edit the project gets "error.notjoined" and anyone else gets "error.notfound".
 * viewComment also loads the requested comment, checks that it belongs to that issue, and converts
 * it to JSON together with its notification resources. Services arrive through setters, and key
 * and commentId arrive as request parameters.
 */
package jp.co.cyrera.backlog.webwork.issue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.CommentToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public class ViewEmbed extends AbstractViewIssueAction implements XFrameOptionsConfigurable {
    private CommentService commentService;
    private StatusService statusService;

    private String key;
    /**
     * An int, so it is 0 when the request does not supply it.
     */
    private int commentId;
    private Json commentJson;

    @Override
    public String getXFrameOptions(HttpServletRequest request) {
        // The request is not consulted, so every caller gets the same value.
        return "";
    }

    public void setCommentService(CommentService commentService) {
        this.commentService = commentService;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    @Override
    public Project getProject() {
        // Null until execute or viewComment has loaded an issue, and still null when that lookup
        // fails.
        if (issue == null) {
            return null;
        }
        return issue.getProject();
    }

    public String getKey() {
        return key;
    }

    @RequestParam
    public void setKey(final String key) {
        this.key = key;
    }

    public int getCommentId() {
        return commentId;
    }

    @RequestParam
    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public Json getCommentJson() {
        return commentJson;
    }

    public String execute() throws Exception {
        // A missing or empty key ends the request before any database lookup.
        if (StringUtils.isEmpty(key)) {
            return "error.notfound";
        }

        issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(),
            key
        );

        if (issue == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canReadIssue(loginUser, issue.getId())) {
            log.info("権限のないユーザが課題を閲覧しようとしました [issueId=" + issue.getId() + ", user.id=" + getLoginUserId() + "]");
            // This split lets project editors learn they are not members, while everyone else sees
            // the same result as for an issue that does not exist.
            if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        return SUCCESS;
    }

    public String viewComment() throws Exception {
        if (StringUtils.isEmpty(key)) {
            return "error.notfound";
        }

        issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(),
            key
        );

        if (issue == null) {
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        if (!authorizationService.canReadIssue(loginUser, issue.getId())) {
            log.info("権限のないユーザが課題を閲覧しようとしました [issueId=" + issue.getId() + ", user.id=" + getLoginUserId() + "]");
            if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
                return "error.notjoined";
            } else {
                return "error.notfound";
            }
        }

        // the comment must belong to the requested issue
        Comment comment = commentService.getComment(commentId);
        // A comment that exists but was posted on another issue is treated as not found, the same
        // as a missing one.
        if ((comment == null) || !comment.getIssueId().equals(issue.getId())) {
            return "error.notfound";
        }
        
        // Narrows the issue's comments to this single comment before the issue is passed to
        // findByRelatedComment.
        issue.setComments(Arrays.asList(comment));
        Map<Comment, List<NotifyResource>> relatedComment = notifyResourceService.findByRelatedComment(issue);
        // Map.get gives null when the map has no entry for this comment, and that null is what the
        // converter receives.
        List<NotifyResource> notifyResources = relatedComment.get(comment);

        // The locale comes from the current space and the login user, so the JSON text follows
        // their language settings.
        LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser());
        CommentToJsonConverter converter = new CommentToJsonConverter(projectService, statusService, wikiService, locale);
        // getProject() here returns the loaded issue's project, which is non-null at this point
        // because the issue was found.
        commentJson = converter.convertComment(getProject(), issue, comment, notifyResources);
        
        return SUCCESS;
    }

    public String bigIconPath(String path) {
        // Passes the path to UserIconUtil to get the large icon variant, for use by the view.
        return UserIconUtil.getBigIconPath(path);
    }
}
