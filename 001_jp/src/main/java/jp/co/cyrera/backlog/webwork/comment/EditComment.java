/*
 * Adds a comment to an issue, either as a form post (add), whose string result selects the next
 * view, or as an Ajax call (addAjax), which writes its own HTTP response and returns "none". Both
 * load the issue named by the bound comment's issueId, check comment permission and reject blank
 * content. They then copy the issue id, the content and the issue's project id into a fresh
 * Comment, which CommentService inserts and mails to notifiedUserIds. The issue field inherited
 * from the parent class also feeds getProject and the user-list getters.
 */
package jp.co.cyrera.backlog.webwork.comment;

import java.util.List;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.issue.AbstractViewIssueAction;
import jp.co.cyrera.backlog.webwork.tracking.CommentActionMixin;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

public class EditComment extends AbstractViewIssueAction implements CommentActionMixin {

  private static final long serialVersionUID = -483916138316713353L;

  private CommentService commentService;

  private Comment comment;
  private Integer[] notifiedUserIds;
  private List<User> projectUsers;

  public void setCommentService(CommentService commentSercie) {
    this.commentService = commentSercie;
  }

  /**
   * Returns null until add or addAjax has loaded the issue.
   */
  @Override
  public Project getProject() {
    if (issue == null) {
      return null;
    } else {
      return issue.getProject();
    }
  }

  public Comment getComment() {
    return comment;
  }

  @RequestParam
  public void setComment(Comment comment) {
    this.comment = comment;
  }

  public Integer[] getNotifiedUserIds() {
    return notifiedUserIds;
  }

  @RequestParam
  public void setNotifiedUserIds(Integer[] notifiedUserIds) {
    this.notifiedUserIds = notifiedUserIds;
  }

  /**
   * Calling the action without a method name always yields the not-found result.
   */
  public String execute() throws Exception {
    return "error.notfound";
  }

  public String add() throws Exception {
    // Requires the comment request parameter to be bound; its issueId selects the issue.
    issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
    if (issue == null) {
      return "error.notfound";
    }
    User loginUser = getLoginUser();
    if (!authorizationService.canCreateComment(loginUser, comment.getIssueId())) {
      log.info("権限のないユーザがコメントを登録しようとしました [comment.issueId="
          + comment.getIssueId() + ", user.id=" + getLoginUserId() + "]");
      // Users who lack comment permission but can edit the project get error.notjoined; everyone
      // else gets error.notfound.
      if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }
    setCurrentProjectId(issue.getProjectId());

    if (StringUtils.isBlank(comment.getContent())) {
      // Developers get a no-update notice and other roles get a required-content error; in both
      // cases nothing is saved and noUpdate is returned.
      if (loginUser.getRole().isDeveloper()) {
        setFlashMessage(getText("msg.issue.switchStatus.noUpdate"));
      } else {
        setFlashMessage(getText("err.required.content"));
      }
      return "noUpdate";
    }

    // A new Comment is built instead of saving the bound one, so only issueId and content come
    // from the request and projectId always comes from the loaded issue.
    Comment comment = new Comment();
    comment.setIssueId(this.comment.getIssueId());
    comment.setContent(this.comment.getContent());
    comment.setProjectId(issue.getProjectId());
    commentService.insertAndSendCommentMail(getCurrentSpace(), comment, notifiedUserIds);
    this.comment = comment;

    return "success";
  }

  public String addAjax() throws Exception {
    issue = issueService.getIssueWithoutCommentAndComposite(comment.getIssueId());
    if (issue == null) {
      AjaxHelper.responseNotFound();
      return "none";
    }
    User loginUser = getLoginUser();
    if (!authorizationService.canCreateComment(loginUser, comment.getIssueId())) {
      log.info("権限のないユーザがコメントを登録しようとしました [comment.issueId="
          + comment.getIssueId() + ", user.id=" + getLoginUserId() + "]");
      // This mirrors add: project editors get a forbidden response and everyone else gets not
      // found.
      if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
        AjaxHelper.responseForbidden();
        return "none";
      }
      AjaxHelper.responseNotFound();
      return "none";
    }
    setCurrentProjectId(issue.getProjectId());

    // A blank comment is answered with a bad request whose summary depends on the user's role, and
    // nothing is saved.
    if (StringUtils.isBlank(comment.getContent())) {
      String summary;
      if (loginUser.getRole().isDeveloper()) {
        summary = getText("msg.issue.switchStatus.noUpdate");
      } else {
        summary = getText("err.required.content");
      }
      AjaxHelper.responseBodRequestJson(JsonBuilder.json(
          JsonBuilder.property("errorSummary", getText(summary)),
          JsonBuilder.property("errorDescription", getText(""))
      ).build(false));
      return "none";
    }

    Comment comment = new Comment();
    comment.setIssueId(this.comment.getIssueId());
    comment.setContent(this.comment.getContent());
    comment.setProjectId(issue.getProjectId());
    try {
      commentService.insertAndSendCommentMail(getCurrentSpace(), comment, notifiedUserIds);
    } catch (SQLRuntimeException e) {
      // The surrogate check on the content is tried first; when it finds nothing,
      // StringUtil.getIncorrectString derives the offending text from the exception.
      String incorrectString = StringUtil.containSurrogate(comment.getContent());
      if (!StringUtils.isNotEmpty(incorrectString)) {
        incorrectString = StringUtil.getIncorrectString(e);
      }
      AjaxHelper.responseBodRequestJson(JsonBuilder.json(
          JsonBuilder.property("errorSummary", getText("err.comment.incorrectString",
              incorrectString)),
          JsonBuilder.property("errorDescription", getText(""))
      ).build(false));
      return "none";
    }
    this.comment = comment;

    // After the insert, the issue is reloaded with its composite, attachment and shared-file data,
    // and the converted JSON becomes the success response body.
    Issue updatedIssue = issueService.getIssueWithCompositeAndAttachmentAndSharedFile(comment
        .getIssueId());
    storeAddedCommentToSession(this, issue, issue, this.notifiedUserIds);
    IssueToJsonConverter2 converter = IssueToJsonConverter2.create(this.attributeService,
        this.wikiService, this);
    Json json = converter.convertIssue(updatedIssue);
    AjaxHelper.responseJson(json);
    return "none";
  }

  /**
   * Loaded once and then cached. It uses the loaded issue's project and assigner, or the current
   * project and no assigner when no issue is loaded.
   */
  public List<User> getProjectUsers() {
    if (this.projectUsers == null) {
      this.projectUsers = this.issueService.getProjectUsersAndDefaultUsers(
          this.issue != null ? this.issue.getProjectId() : getCurrentProjectId(),
          this.issue != null ? this.issue.getAssignerId() : null);
    }
    return this.projectUsers;
  }

  /**
   * Queried again on every call. The login user is removed from the result, so the list only
   * excludes them when a ProjectUserDto compares equal to that User.
   */
  public List<? extends User> getProjectUsersExceptOwn() {
    Integer projectId = this.issue != null ? this.issue.getProjectId() : getCurrentProjectId();
    List<ProjectUserDto> users = this.projectService.findProjectUser(projectId);
    users.remove(getLoginUser());
    return users;
  }

}
