/*
 * Collects what one mail-post job gathers while it is processed: the parsed mail, its attachments,
 * the matched posting rule, the target project, the space, the sending user and three licence
 * flags, all held in mutable fields that are set one at a time. Three setters (setMail, setRule,
 * setProject) also copy values into the single IssuePostMailLog held from construction, so the log
 * fills in as the context does, and getLog returns that same object. hasError reads the errors
 * recorded on that log. The setters that copy into the log dereference their argument, so they
 * need a non-null value.
 */
package jp.co.cyrera.backlog.service.issuepostmail;

import com.ozacc.mail.Mail;

import java.util.List;

import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.IssuePostMailLog;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;

import org.apache.commons.lang.StringUtils;

public class IssuePostMailContext {

  /**
   * Created once with the context and never replaced, so every write to the log goes to this
   * instance.
   */
  private IssuePostMailLog issuePostMaillog = new IssuePostMailLog();

  // メールID
  private final Long jobQueueId;

  // メール情報
  private Mail mail;

  // 添付ファイル情報
  private List<Attachment> attachments;

  // メール投稿ルール
  private IssuePostMailRule rule;

  // 登録に対象とするプロジェクト
  private Project project;

  // 所属するシステム
  private Space space;

  // 登録しようとするユーザ
  private User fromUser;

  /**
   * コンストラクタ
   * 
   * @param jobQueueId メールID
   */
  public IssuePostMailContext(Long jobQueueId) {
    this.jobQueueId = jobQueueId;
  }

  /**
   * @return メールボックスログ
   */
  public IssuePostMailLog getLog() {
    return this.issuePostMaillog;
  }

  /**
   * @return メールID
   */
  public Long getJobQueueId() {
    return jobQueueId;
  }

  /**
   * メール情報をセットする
   * 
   * @param mail メール
   */
  public void setMail(Mail mail) {
    this.mail = mail;
    // The subject is copied as it is, while the body goes through getLogBody so that the stored
    // text stays within BODY_MAX_LENGTH.
    issuePostMaillog.setSubject(mail.getSubject());

    String body = getLogBody(mail.getText());
    issuePostMaillog.setBody(body);
  }

  /**
   * @return メール情報
   */
  public Mail getMail() {
    return this.mail;
  }

  /**
   * 添付ファイルを設定する
   * 
   * @param attachments 添付ファイル
   */
  public void setAttachments(List<Attachment> attachments) {
    this.attachments = attachments;
  }

  /**
   * @return 添付ファイル
   */
  public List<Attachment> getAttachments() {
    return this.attachments;
  }

  /**
   * @return 登録しようとするユーザのメールアドレス
   */
  public String getFromMailAddress() {
    // Returns null when no mail has been set yet or the mail has no From address, rather than
    // failing.
    if (mail != null && mail.getFrom() != null) {
      return mail.getFrom().getAddress();
    }
    return null;
  }

  /**
   * @return エラーを返信する場合のメールアドレス
   */
  public String getReplyToMailAddress() {
    if (mail != null && mail.getReplyTo() != null) {
      return mail.getReplyTo().getAddress();
    }
    return null;
  }

  /**
   * @param rule メールボックス投稿ルール
   */
  public void setRule(IssuePostMailRule rule) {
    this.rule = rule;
    issuePostMaillog.setIssuePostMailRuleId(rule.getId());
    issuePostMaillog.setMailAddress(rule.getMailAddress());
  }

  /**
   * @return メールボックス投稿ルール
   */
  public IssuePostMailRule getRule() {
    return this.rule;
  }

  /**
   * @param project 登録に対象とするプロジェクト
   */
  public void setProject(Project project) {
    this.project = project;
    issuePostMaillog.setProjectId(project.getId());
  }

  /**
   * @return 登録しようとするプロジェクト
   */
  public Project getProject() {
    return this.project;
  }

  /**
   * @param space 所属するシステム
   */
  public void setSpace(Space space) {
    this.space = space;
  }

  /**
   * @return 所属するシステム
   */
  public Space getSpace() {
    return space;
  }

  /**
   * ユーザを設定する
   * 
   * @param user 登録するユーザ
   */
  public void setFromUser(User user) {
    this.fromUser = user;
  }

  /**
   * @return ユーザ
   */
  public User getFromUser() {
    return this.fromUser;
  }

  /**
   * エラーがあるかを返す
   */
  public boolean hasError() {
    // True only when the log's error string is non-null and non-empty, so a null error string and
    // an empty one both count as no error.
    return StringUtils.isNotEmpty(issuePostMaillog.getErrors());
  }

  /**
   * 本文を最大長にカットする
   * 
   * @param body 本文
   * @return 最大長にカットした本文
   */
  private String getLogBody(String body) {
    String continues = "...";

    // Example: a 5000-character body becomes its first 3996 characters plus "...", 3999 characters
    // in total. A body of exactly 4000 characters, or null, is returned unchanged.
    if (body != null && body.length() > BODY_MAX_LENGTH) {
      return body.substring(0, BODY_MAX_LENGTH - continues.length() - 1) + continues;
    } else {
      return body;
    }
  }

  private static final int BODY_MAX_LENGTH = 4000;

  // テナントのライセンスが存在しない場合にtrueとなる
  private boolean noLicence = false;

  public void setNoLicence(boolean noLicence) {
    this.noLicence = noLicence;
  }

  public boolean isNoLicence() {
    return noLicence;
  }

  /**
   * Defaults to true, unlike the other two licence flags, which default to false, so a caller that
   * never sets it sees an active licence.
   */
  private boolean activeLicence = true;

  public void setActiveLicence(boolean activeLicence) {
    this.activeLicence = activeLicence;
  }

  public boolean isActiveLicence() {
    return activeLicence;
  }

  private boolean trialExpired = false;

  public void setTrialExpired(boolean trialExpired) {
    this.trialExpired = trialExpired;
  }

  public boolean isTrialExpired() {
    return trialExpired;
  }

}
