/*
 * Writes the comments of one issue as a JSON array straight to the response and returns "none"
 * since nothing else is rendered. Each comment goes through a CommentToJsonConverter built with
 * the project, status and wiki services and a locale derived from the current space and the
 * session user.
 */
package jp.co.cyrera.backlog.webwork.multipleissue;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.CommentToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class CommentJson extends BaseAction {

  private static final long serialVersionUID = 1L;

  protected Integer issueId;
  protected IssueService issueService;
  private StatusService statusService;
  private WikiService wikiService;

  @RequestParam
  public void setIssueId(Integer issueId) {
    this.issueId = issueId;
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

  public String execute() throws Exception {

    // Starts empty, so a caller without read permission on the issue also receives an empty array
    // rather than an error.
    JsonArray json = JsonBuilder.array();
    if (issueId == null) {
      json = JsonBuilder.array(Collections.emptyList());
    } else if (authorizationService.canReadIssue(getUserSession().getUser(), issueId)) {
      Issue issue = issueService.getIssue(issueId);

      List<Comment> comments = issue.getComments();


      // The locale is built once per request and shared by every comment conversion below.
      LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getUserSession().getUser());

      CommentToJsonConverter converter =
          new CommentToJsonConverter(projectService, statusService, wikiService, locale);
      for (Comment c : comments) {
        json.add(converter.convertComment(issue.getProject(), issue, c, null));
      }
    }

    AjaxHelper.responseJson(json.build());
    return "none";
  }

  /**
   * Looks the session up in the Seasar singleton container on each call instead of keeping it in a
   * field.
   */
  private final UserSession getUserSession() {
    return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
  }
}
