/*
 * Sends all attachments of an issue, found by its key, as one archive. execute loads the issue,
 * sums the attachment sizes while checking read permission on each one, then picks directDownload
 * when the total exceeds copyDownloadThreshold and copyDownload otherwise. Both build the archive
 * through attachmentService and write it to the servlet response, and both turn an IOException
 * into BacklogRuntimeException. execute logs failures, rethrows BacklogRuntimeException and ends
 * any other error with "none".
 */
package jp.co.cyrera.backlog.webwork.attachment;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttachmentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.support.DownloadHelper;
import jp.co.cyrera.backlog.util.PathUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.poi.util.IOUtils;

public class DownloadAllAttachment extends BaseAction {
  private static final long serialVersionUID = 942376531655664412L;

  private AttachmentService attachmentService;
  private IssueService issueService;

  private String key;
  private Issue issue;

  public void setAttachmentService(AttachmentService attachmentService) {
    this.attachmentService = attachmentService;
  }

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  @RequestParam
  public void setKey(String key) {
    this.key = key;
  }

  public Issue getIssue() {
    return issue;
  }

  private static final int MAX_COPY_DOWNLOAD_THREASHOLD = 1024 * 1024 * 10; // 10MiB
  private int copyDownloadThreshold = MAX_COPY_DOWNLOAD_THREASHOLD;

  /**
   * The cap is 10485760 bytes; only smaller values are accepted, so the threshold can be lowered
   * but a larger value leaves it unchanged.
   */
  public void setCopyDownloadThreshold(int copyDownloadThreshold) {
    if (copyDownloadThreshold < MAX_COPY_DOWNLOAD_THREASHOLD) {
      this.copyDownloadThreshold = copyDownloadThreshold;
    }
  }

  @Override
  public String execute() throws Exception {
    if (StringUtils.isEmpty(key)) {
      return "error.notfound";
    }

    // 課題を取得する
    issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(), key);
    if (issue == null) {
      return "error.notfound";
    }

    // すべての添付ファイルを取得
    List<Attachment> attachments = issue.getAttachments();
    if (attachments == null || attachments.isEmpty()) {
      return "error.notfound";
    }

    // 添付ファイルの閲覧権限があるかチェック
    // 1つでも権限がない場合はチェックNG
    User loginUser = getLoginUser();
    // The total drives the choice of download path and the monitoring log line.
    int totalSize = 0;
    for (Attachment attachment : attachments) {
      totalSize += attachment.getSize();
      // One unreadable attachment fails the whole download; users who can edit the project get
      // "error.notjoined", everyone else "error.notfound".
      if (!authorizationService.canReadAttachment(loginUser, attachment)) {
        log.info("権限のないユーザが添付ファイルをダウンロードしようとしました [attachmentId=" + attachment.getId()
            + ", user.id=" + getLoginUserId() + "]");
        if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
          return "error.notjoined";
        } else {
          return "error.notfound";
        }
      }
    }

    try {
      StopWatch watch = new StopWatch();
      watch.start();
      // 課題キーからアーカイブファイル名の作成
      String downloadFileName = attachmentService.createArchiveFileName(key);
      // With the default threshold a 12 MiB total streams directly and a 5 MiB total goes through
      // a temp file; exactly 10485760 bytes also uses the temp file because the test is strictly
      // greater.
      if (totalSize > copyDownloadThreshold) {
        directDownload(attachments, downloadFileName);
      } else {
        copyDownload(attachments, downloadFileName);
      }
      watch.stop();
      String msg = String.format("[MON][%d] compress attachments (%d bytes) %d [ms]", issue.getId(), totalSize, watch.getTime());
      log.info(msg);
      return "none";
    } catch (Throwable e) {
      log.error("圧縮ファイルのダウンロードに失敗しました。", e);
      if (log.isDebugEnabled()) {
        log.debug(e, e);
      }
      if (e instanceof BacklogRuntimeException) {
        throw (BacklogRuntimeException) e;
      }
      return "none";
    }
  }

  /**
   * 直接ダウンロードします。
   */
  private void directDownload(List<Attachment> attachments, String downloadFileName) {
    // Sets the content type and headers before writing, then writes the archive straight into the
    // response stream; the stream is flushed here but not closed.
    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();
    DownloadHelper support = new DownloadHelper(request, response);
    // Entries go under a directory named after the download file without its extension, and entry
    // names are encoded according to the current language and isOverseas.
    String directoryName = PathUtil.removeFileExtension(downloadFileName);
    String encoding = support.getZipEncoding(getCurrentLang(), isOverseas());
    try {
      OutputStream os = response.getOutputStream();
      support.setContentTypeAndHeader(downloadFileName);
      attachmentService.outputArchiveFile(os, directoryName, attachments, encoding);
      os.flush();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new BacklogRuntimeException("err.attachment.archived.download.failed");
    }
  }

  /**
   * 一度一時ファイルに書き出し、コピーしながらダウンロードします。
   * その後ファイルを削除します。
   */
  private void copyDownload(List<Attachment> attachments, String downloadFileName) {
    // Writes the archive to a temp file first, then has DownloadHelper copy that file to the
    // response; the split time separates archive writing from copying in the log line.
    HttpServletRequest request = ServletActionContext.getRequest();
    HttpServletResponse response = ServletActionContext.getResponse();
    DownloadHelper support = new DownloadHelper(request, response);
    String directoryName = PathUtil.removeFileExtension(downloadFileName);
    String encoding = support.getZipEncoding(getCurrentLang(), isOverseas());

    File out = null;
    FileOutputStream os = null;
    StopWatch watch = new StopWatch();
    try {
      out = File.createTempFile("DownloadAllAttachment-", ".zip");
      os = new FileOutputStream(out);
      watch.start();
      attachmentService.outputArchiveFile(os, directoryName, attachments, encoding);
      watch.split();
      long st = watch.getSplitTime();
      support.download(out, downloadFileName);
      watch.stop();
      long tt = watch.getTime();
      String msg = String.format("[MON][%d] write to file (%d bytes) %d [ms] / copy to stream %d [ms] ",
          issue.getId(), out.length(), st, (tt - st));
      log.info(msg);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new BacklogRuntimeException("err.attachment.archived.download.failed");
    } finally {
      // Runs on success and on failure, so the temp file is always deleted after use; out is still
      // null only when createTempFile itself threw.
      IOUtils.closeQuietly(os);
      if (out != null) {
        out.delete();
      }
    }
  }
}
