/*
 * Holds an attachment's target kind and id, plus an optional upload session token, in final
 * fields; the two-argument constructor leaves the token null.
 */
package jp.co.cyrera.backlog.dto;

public class AttachmentImageInfo {

  public final AttachmentTarget target;
  public final Integer          targetId;
  public final String           uploadSessionToken;

  public AttachmentImageInfo(AttachmentTarget attachmentTarget, Integer targetId) {
    this(attachmentTarget, targetId, null);
  }

  public AttachmentImageInfo(AttachmentTarget attachmentTarget, Integer targetId, String uploadSessionToken) {
    this.target = attachmentTarget;
    this.targetId = targetId;
    this.uploadSessionToken = uploadSessionToken;
  }

}
