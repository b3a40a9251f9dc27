/*
 * Returns one issue as JSON, optionally with its parent issue embedded under parentIssue. execute
 * runs its checks in order: parameters present, issue found, project readable, issue readable;
 * each failure writes a not-found response and stops. The issue is looked up by id when given,
 * else by key within the current space, where a key made only of digits is first prefixed with the
 * project's key.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetIssue extends BaseAction {

  /** UID */
  private static final long serialVersionUID = 5139611202359773707L;

  private IssueService  issueService;
  private WikiService   wikiService;
  private AttributeService attributeService;
  /**
   * Only matters for key lookups, where it supplies the prefix for numeric keys.
   */
  private Integer       projectId;
  private Integer       issueId;
  private String        issueKey;
  private Boolean       includeParent;

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  @RequestParam
  public void setIssueId(Integer issueId) {
    this.issueId = issueId;
  }

  @RequestParam
  public void setIssueKey(String issueKey) {
    this.issueKey = issueKey;
  }

  public Boolean getIncludeParent() {
    // The parent is left out unless the parameter is sent as true.
    return includeParent == null ? Boolean.FALSE : includeParent;
  }

  @RequestParam
  public void setIncludeParent(Boolean includeParent) {
    this.includeParent = includeParent;
  }

  @SuppressWarnings("unchecked")
  public String execute() throws Exception {
    if (!verifyParameters()) {
      return "none";
    }

    User loginUser = getLoginUser();

    Issue issue = getRequestedIssue();
    if (issue == null) {
      AjaxHelper.responseNotFound();
      return "none";
    }

    if (!verifyProjectAuthorization(loginUser, issue.getProjectId())) {
      return "none";
    }

    if (!verifyIssueAuthorization(loginUser, issue)) {
      return "none";
    }

    IssueToJsonConverter2 converter = IssueToJsonConverter2.create(attributeService, wikiService, this);
    // The converter gets both the attribute and wiki services and is reused for the parent below.
    Json issueJson = converter.convertIssue(issue);

    if (getIncludeParent()) {
      Integer parentIssueId = issue.getParentIssueId();
      // The parent is fetched without comments and added only when the issue has a parent id.
      if (parentIssueId != null) {
        Issue parentIssue = issueService.getIssueWithoutComment(parentIssueId);
        issueJson.add(property("parentIssue", converter.convertIssue(parentIssue)));
      }
    }

    AjaxHelper.responseJson(issueJson);

    return "none";
  }

  private boolean verifyParameters() throws Exception {
    // Accepts an issueId alone, or a projectId together with an issueKey. Example: issueKey=12
    // with projectId=3 passes, while issueKey alone is rejected with not-found.
    if (issueId == null && !(projectId != null && issueKey != null)) {
      log.warn("issueId,issueKey が指定されていない");

      AjaxHelper.responseNotFound();
      return false;
    }
    return true;
  }

  private boolean verifyProjectAuthorization(User loginUser, Integer projectId) throws Exception {
    if (!authorizationService.canReadProject(loginUser, projectId)) {
      LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id="
        + projectId + "]");
      AjaxHelper.responseNotFound();
      return false;
    }
    return true;
  }

  private boolean verifyIssueAuthorization(User loginUser, Issue issue)
    throws Exception {
    if (!authorizationService.canReadIssue(loginUser, issue.getId())) {
      log.debug("課題の読み込み権限がありませんでした [issueId=" + issue.getId() + ", user.id="
        + loginUser.getId() + "]");
      AjaxHelper.responseNotFound();
      return false;
    }
    return true;
  }

  private Issue getRequestedIssue() {
    Issue issue;
    if (issueId != null) {
      issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFile(issueId);
    } else {
      // Example: issueKey "12" in a project whose key is ABC becomes "ABC-12"; a key such as
      // "ABC-12" is left as is.
      if (issueKey.matches("^[0-9]+$")) {
        // 数値だけのときはプロジェクトキーを付与
        issueKey = projectService.getProject(projectId).getKey() + "-" + issueKey;
      }

      // A runtime failure in the key lookup is logged and treated as no issue, so execute answers
      // not-found.
      try {
        issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(
          getCurrentSpace(), issueKey);
      } catch (RuntimeException e) {
        log.warn("", e);
        issue = null;
      }
    }

    return issue;
  }
}
