/*
 * Lists the three kinds of object that carry attachments. Each kind is bound to the names of its
 * view action, its image view action and its download action, so callers can pick the matching
 * action from the target alone.
 */
package jp.co.cyrera.backlog.dto;

public enum AttachmentTarget {

  /**
   * Each constant's arguments, in order, are the view action, the image action and the download
   * action name.
   */
  ISSUE("ViewAttachment.action", "ViewAttachmentImage.action", "downloadAttachment"), WIKI(
      "ViewWikiAttachment.action", "ViewWikiAttachmentImage.action", "downloadWikiAttachment"), PULL_REQUEST(
      "ViewPullRequestAttachment.action", "ViewPullRequestAttachmentImage.action", "downloadPullRequestAttachment");

  private String actionName;
  private String imageActionName;
  private String downloadActionName;

  private AttachmentTarget(String actionName, String imageActionName, String downloadActionName) {
    this.actionName = actionName;
    this.imageActionName = imageActionName;
    this.downloadActionName = downloadActionName;
  }

  public String getActionName() {
    return actionName;
  }

  public String getImageActionName() {
    return imageActionName;
  }

  public String getDownloadActionName() {
    return downloadActionName;
  }

}
