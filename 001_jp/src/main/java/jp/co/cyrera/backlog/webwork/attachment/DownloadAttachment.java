/*
 * Sends one stored attachment, chosen by attachmentId, to the client as a download. execute loads
 * the attachment, checks read permission, and on success hands its content and name to
 * DownloadHelper, returning "none" because the response is written directly rather than through a
 * view.
 */
package jp.co.cyrera.backlog.webwork.attachment;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public class DownloadAttachment extends BaseAction {
  private static final long serialVersionUID = 4333421701752946378L;

  private AttachmentService attachmentService;
  private IssueService issueService;
  private Integer attachmentId;

  public void setAttachmentService(AttachmentService attachmentService) {
    this.attachmentService = attachmentService;
  }

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public Integer getAttachmentId() {
    return attachmentId;
  }

  @RequestParam
  public void setAttachmentId(Integer attachmentId) {
    this.attachmentId = attachmentId;
  }

  /**
   * Returns the same value as getAttachmentId.
   */
  public Integer getId() {
    return attachmentId;
  }

  @Override
  public String execute() throws Exception {
    if (attachmentId == null) return "error.notfound";
    Attachment attachment = attachmentService.getAttachment(attachmentId);
    if (attachment == null) return "error.notfound";

    User loginUser = getLoginUser();
    // On denial the issue is loaded only to pick the result: "error.notjoined" for users who can
    // edit its project, "error.notfound" otherwise, including when the issue no longer exists.
    if (!authorizationService.canReadAttachment(loginUser, attachment)) {
      log.info("権限のないユーザが添付ファイルをダウンロードしようとしました [attachmentId=" + attachmentId
          + ", user.id=" + getLoginUserId() + "]");
      Issue issue = issueService.getIssueWithoutCommentAndComposite(attachment.getIssueId());
      if (issue != null && authorizationService.canEditProject(loginUser, issue.getProjectId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    HttpServletResponse response = ServletActionContext.getResponse();
    HttpServletRequest request = ServletActionContext.getRequest();
    DownloadHelper support = new DownloadHelper(request, response);
    // The content goes out under the stored attachment name; headers and copying are left to
    // DownloadHelper.
    support.download(attachment.getContent(), attachment.getName());
    return "none";
  }
}
