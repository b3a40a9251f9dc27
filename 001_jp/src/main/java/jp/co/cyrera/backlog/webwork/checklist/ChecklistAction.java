/*
 * Handles an Ajax request that checks or unchecks one checklist item inside an issue's
 * description. execute requires every request parameter and a type naming the issue description.
 * executeForIssueDescription then checks edit permission, loads the issue, confirms it belongs to
 * projectId and hands the change to ChecklistService. Each path writes its HTTP response itself
 * through AjaxHelper and returns "none": no content on success, not found for bad input, conflict
 * on a stale update, and a bad request with a JSON error otherwise.
 */
package jp.co.cyrera.backlog.webwork.checklist;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.service.checklist.ChecklistService;
import jp.co.cyrera.backlog.util.SQLExceptionMessage;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;
import org.seasar.dao.NotSingleRowUpdatedRuntimeException;
import org.seasar.framework.exception.SQLRuntimeException;

public class ChecklistAction extends BaseAction {

  private static final long serialVersionUID = -2381694780638744733L;

  /**
   * The only supported value of the type parameter; any other type gets a not-found response.
   */
  private static final String TYPE_ISSUE_DESCRIPTON = "issue.description";

  private ChecklistService checklistService;
  private IssueService issueService;
  private StatusService statusService;
  private WikiService wikiService;
  private CommentService commentService;
  private AttributeService attributeService;

  private String type;
  private Integer id;
  private Integer index;
  private Boolean checked;
  private Integer projectId;
  private Timestamp updated;

  public void setChecklistService(ChecklistService checklistService) {
    this.checklistService = checklistService;
  }

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  public void setCommentService(CommentService commentService) {
    this.commentService = commentService;
  }

  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  @RequestParam
  public void setType(String type) {
    this.type = type;
  }

  @RequestParam
  public void setId(Integer id) {
    this.id = id;
  }

  @RequestParam
  public void setIndex(Integer index) {
    this.index = index;
  }

  @RequestParam
  public void setChecked(Boolean checked) {
    this.checked = checked;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  @RequestParam
  public void setUpdated(Timestamp updated) {
    this.updated = updated;
  }

  /**
   * Any missing parameter is answered with not found rather than bad request, so a malformed
   * request looks the same as one for an unknown issue.
   */
  public String execute() throws Exception {
    if (type == null) {
      log.warn("type が指定されていない");
      return notFound();
    }
    if (id == null) {
      log.warn("id が指定されていない");
      return notFound();
    }
    if (index == null) {
      log.warn("index が指定されていない");
      return notFound();
    }
    if (checked == null) {
      log.warn("checked が指定されていない");
      return notFound();
    }
    if (checked == null) {
      log.warn("checked が指定されていない");
      return notFound();
    }
    if (updated == null) {
      log.warn("updated が指定されていない");
      return notFound();
    }

    if (TYPE_ISSUE_DESCRIPTON.equals(type)) {
      return executeForIssueDescription();
    } else {
      return notFound();
    }
  }

  private String executeForIssueDescription() throws Exception {
    User loginUser = getLoginUser();
    if (!authorizationService.canEditIssue(loginUser, id)) {
      LOG.debug("課題の編集権限がありませんでした [user.id=" + loginUser.getId() + ", issue.id="
          + id + "]");
      return notFound();
    }
    Issue issue = issueService.getIssueWithoutComment(id);
    if (issue == null) {
      LOG.debug("課題が存在しませんでした");
      return notFound();
    }
    // If projectId is null or differs from the issue's project, equals returns false and the
    // request ends in not found.
    if (!issue.getProjectId().equals(projectId)) {
      LOG.debug("プロジェクトIDが不一致でした [projectId=" + projectId + ", issue.projectId="
          + issue.getProjectId() + "]");
      return notFound();
    }
    // The client's timestamp is put on the issue before the update; a
    // NotSingleRowUpdatedRuntimeException from the service is answered below as a conflict.
    issue.setUpdated(updated);
    try {
      issue.getAttachments().clear();
      checklistService.changeChecklistInIssueDescription(getCurrentSpace(), issue, index, checked);
      AjaxHelper.responseNoContent();
      return "none";
    } catch (NotSingleRowUpdatedRuntimeException e) {
      return onConflict();
    } catch (SQLRuntimeException e) {
      // On an SQL failure, any characters that StringUtil.containSurrogate reports in the
      // description are quoted in the error; if it reports none, the SQL exception's message is
      // used.
      String surrogates = StringUtil.containSurrogate(issue.getDescription());
      if (StringUtils.isNotEmpty(surrogates)) {
        return onInvalidated(getText("err.comment.incorrectString", surrogates));
      } else {
        return onInvalidated(SQLExceptionMessage.get(e));
      }
    }
  }

  private String notFound() throws Exception {
    AjaxHelper.responseNotFound();
    return "none";
  }

  /**
   * Sends a bad-request response whose JSON body has errorSummary set to message and an empty
   * errorDescription.
   */
  public String onInvalidated(String message) throws Exception {
    AjaxHelper.responseBodRequestJson(JsonBuilder.json(
        JsonBuilder.property("errorSummary", message),
        JsonBuilder.property("errorDescription", "")
    ).build());
    return "none";
  }

  /**
   * Both conflict texts come from message keys, so the client receives a localized title and body.
   */
  private String onConflict() throws Exception {
    AjaxHelper.responseConflictJson(JsonBuilder.json(
        JsonBuilder.property("errorSummary", getText("err.issue.update.conflicted.title")),
        JsonBuilder.property("errorDescription", getText("err.issue.update.conflicted.content"))
    ).build());
    return "none";
  }

}
