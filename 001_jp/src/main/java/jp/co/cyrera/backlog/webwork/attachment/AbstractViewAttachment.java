/*
 * Base for actions that show an attachment inline as an image or PDF. Request setters fill
 * attachmentId, or the upload token and temporary id, and each entry point resolves the attachment
 * through the subclass hooks, checks its kind, then runs authCheck. The two output paths also
 * answer 304 when If-Modified-Since is not older than the attachment's update time, and only then
 * hand off to doOutput. Every step returns a string result key, and only "success" lets the next
 * step run; any other key is returned at once.
 */
package jp.co.cyrera.backlog.webwork.attachment;

import com.opensymphony.webwork.ServletActionContext;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.entity.Attachable;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

public abstract class AbstractViewAttachment<T extends Attachable> extends BaseAction implements AttachmentConstants {
  private static final long serialVersionUID = 7453876710849115567L;

  /** サムネイルの最大サイズ */
  public static final int MAX_THUMBNAIL_SIZE = 100;

  /**
   * Selects which kind test extensionCheck applies.
   */
  protected enum AttachmentType {
    image, pdf,
  };

  protected Integer attachmentId;
  protected String uploadSessionToken;
  protected String tmpId;
  protected T attachment;

  @RequestParam
  public void setAttachmentId(Integer attachmentId) {
    this.attachmentId = attachmentId;
  }

  @RequestParam
  public void setUploadSessionToken(String uploadSessionToken) {
    this.uploadSessionToken = uploadSessionToken;
  }

  @RequestParam
  public void setTmpId(String tmpId) {
    this.tmpId = tmpId;
  }

  public T getAttachment() {
    return attachment;
  }

  protected abstract T resolveAttachment(Integer attachmentId);

  protected abstract T resolveTemporary(String uploadSessionToken, String tmpId);

  /**
   * Must return "success" to let processing continue; any other key is passed straight back as the
   * action result.
   */
  protected abstract String authCheck(T attachment);

  protected abstract String doOutput(T attachment, HttpServletRequest request, HttpServletResponse response)
      throws Exception;

  /**
   * Only validates: it resolves by id, requires an image and returns authCheck's result without
   * writing any output or looking at temporary uploads.
   */
  @Override
  public String execute() throws Exception {
    if (attachmentId == null) return "error.notfound";
    attachment = resolveAttachment(attachmentId);
    String result = extensionCheck(attachment, AttachmentType.image);
    if (!result.equals("success")) return result;
    return authCheck(attachment);
  }

  public String outputImage() throws Exception {
    // Both the token and tmpId must be set to read a temporary upload; if either is missing the
    // stored attachment id is used instead.
    if (tmpId != null && uploadSessionToken != null) {
      attachment = resolveTemporary(uploadSessionToken, tmpId);
    } else {
      if (attachmentId == null) return "error.notfound";
      attachment = resolveAttachment(attachmentId);
    }

    String result = extensionCheck(attachment, AttachmentType.image);
    if (!result.equals("success")) return result;

    result = authCheck(attachment);
    if (!result.equals("success")) return result;

    if (log.isDebugEnabled()) {
      log.debug("Content-Type: " + attachment.getContentType());
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();

    // Runs after authCheck, so a 304 is only sent to a user who passed it.
    result = modifiedSinceCheck(attachment, request, response);
    if (!result.equals("success")) return result;

    return doOutput(attachment, request, response);
  }

  /**
   * Same steps as outputImage, but it accepts only stored attachments by id and requires a PDF.
   */
  public String outputPdf() throws Exception {
    if (attachmentId == null) return "error.notfound";
    attachment = resolveAttachment(attachmentId);

    String result = extensionCheck(attachment, AttachmentType.pdf);
    if (!result.equals("success")) return result;

    result = authCheck(attachment);
    if (!result.equals("success")) return result;

    if (log.isDebugEnabled()) {
      log.debug("Content-Type: " + attachment.getContentType());
    }

    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();

    result = modifiedSinceCheck(attachment, request, response);
    if (!result.equals("success")) return result;

    return doOutput(attachment, request, response);
  }

  /**
   * Chooses the filename charset by client: SJIS when ServletUtil reports IE, otherwise UTF-8.
   */
  protected String getCharset(HttpServletRequest request) {
    if (ServletUtil.isIE(request)) {
      return "SJIS";
    } else {
      return "UTF-8";
    }
  }

  /**
   * Encodes the name in charset and reinterprets the bytes as ISO-8859-1, so each byte becomes one
   * char; a UTF-8 character of three bytes turns into three Latin-1 chars that a Latin-1 header
   * writer emits byte for byte.
   */
  protected String encodeFilename(String filename, String charset) throws UnsupportedEncodingException {
    return new String(filename.getBytes(charset), "ISO-8859-1");
  }

  /**
   * A null attachment and a kind mismatch both yield "error.notfound"; only the mismatch is
   * logged.
   */
  private String extensionCheck(T attachment, AttachmentType type) {
    if (attachment == null) return "error.notfound";
    if (type == AttachmentType.image && !attachment.isImage()) {
      log.info("画像でない添付ファイルを直接表示しようとしました。[" + attachment.getName() + "]");
      return "error.notfound";
    }
    if (type == AttachmentType.pdf && !attachment.isPdf()) {
      log.info("PDFでない添付ファイルを直接表示しようとしました。[" + attachment.getName() + "]");
      return "error.notfound";
    }
    return "success";
  }

  private String modifiedSinceCheck(T attachment, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // getDateHeader returns -1 when the header is absent, so only a positive value leads to the
    // comparison.
    long modifiedSince = request.getDateHeader("If-Modified-Since");
    if (modifiedSince > 0) {
      Date modifiedSinceDate = new Date(modifiedSince);
      // A header date equal to or later than the update time means the client copy is current:
      // status 304 is set and "none" is returned so no view renders.
      if (modifiedSinceDate.compareTo(attachment.getUpdated()) >= 0) {
        if (log.isDebugEnabled()) {
          log.debug("If-Modified-Sinceヘッダより304を返しました");
        }
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return "none";
      }
    }
    return "success";
  }
}
