/*
 * Carries disk usage figures for one space: overall totals and a limit, then, for each of six
 * storage kinds (sharing, subversion, issue attachments, wiki attachments, git, pull requests), a
 * usage amount, a rate and a RatePix value. Nothing here computes or checks any figure. Every
 * value comes from a setter, so a caller that changes a usage must also set the matching rate and
 * RatePix values itself.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

public class DiskUsageInfoDto implements Serializable {

  private static final long serialVersionUID = 3488625143733215447L;

  /**
   * Totals for the whole space. They are held as long so large sizes do not overflow, and all
   * start at 0.
   */
  private long              emptyUsage;
  private long              spaceUsage;
  private long              spaceStorageLimit;

  /**
   * Usage per storage kind, one long for each of the six kinds. Because these are primitives, an
   * unset value reads as 0 and cannot be told apart from a real zero.
   */
  private long              sharingUsage;
  private long              subversionUsage;
  private long              issueAttachmentUsage;
  private long              wikiAttachmentUsage;
  private long              gitUsage;
  private long              pullRequestUsage;

  /**
   * Rates held as int. Unlike the per-kind rates, spaceUsageRate has no RatePix counterpart below.
   * No setter limits the range, so any int, including negatives or values above 100, is stored as
   * given.
   */
  private int               spaceUsageRate;
  private int               sharingUsageRate;
  private int               subversionUsageRate;
  private int               issueAttachmentUsageRate;
  private int               wikiAttachmentUsageRate;
  private int               gitUsageRate;
  private int               pullRequestUsageRate;

  /**
   * RatePix values, one for each of the six kinds, in the same order as the usage and rate fields.
   * They are stored independently of the rates, so the two can disagree if a caller sets only one
   * of them.
   */
  private int               sharingUsageRatePix;
  private int               subversionUsageRatePix;
  private int               issueAttachmentUsageRatePix;
  private int               wikiAttachmentUsageRatePix;
  private int               gitUsageRatePix;
  private int               pullRequestUsageRatePix;

  /**
   * The getters and setters below are plain accessors with no validation, conversion or defaulting
   * beyond the primitive zero.
   */
  public long getEmptyUsage() {
    return emptyUsage;
  }

  public void setEmptyUsage(long emptyUsage) {
    this.emptyUsage = emptyUsage;
  }

  public long getSpaceUsage() {
    return spaceUsage;
  }

  public void setSpaceUsage(long spaceUsage) {
    this.spaceUsage = spaceUsage;
  }

  public long getSpaceStorageLimit() {
    return spaceStorageLimit;
  }

  public void setSpaceStorageLimit(long spaceStorageLimit) {
    this.spaceStorageLimit = spaceStorageLimit;
  }

  public long getSharingUsage() {
    return sharingUsage;
  }

  public void setSharingUsage(long sharingUsage) {
    this.sharingUsage = sharingUsage;
  }

  public long getSubversionUsage() {
    return subversionUsage;
  }

  public void setSubversionUsage(long subversionUsage) {
    this.subversionUsage = subversionUsage;
  }

  public long getIssueAttachmentUsage() {
    return issueAttachmentUsage;
  }

  public void setIssueAttachmentUsage(long issueAttachmentUsage) {
    this.issueAttachmentUsage = issueAttachmentUsage;
  }

  public long getWikiAttachmentUsage() {
    return wikiAttachmentUsage;
  }

  public void setWikiAttachmentUsage(long wikiAttachmentUsage) {
    this.wikiAttachmentUsage = wikiAttachmentUsage;
  }

  public long getGitUsage() {
    return gitUsage;
  }

  public void setGitUsage(long gitUsage) {
    this.gitUsage = gitUsage;
  }

  public long getPullRequestUsage() {
    return pullRequestUsage;
  }

  public void setPullRequestUsage(long pullRequestUsage) {
    this.pullRequestUsage = pullRequestUsage;
  }

  public int getSpaceUsageRate() {
    return spaceUsageRate;
  }

  public void setSpaceUsageRate(int spaceUsageRate) {
    this.spaceUsageRate = spaceUsageRate;
  }

  public int getSharingUsageRate() {
    return sharingUsageRate;
  }

  public void setSharingUsageRate(int sharingUsageRate) {
    this.sharingUsageRate = sharingUsageRate;
  }

  public int getSubversionUsageRate() {
    return subversionUsageRate;
  }

  public void setSubversionUsageRate(int subversionUsageRate) {
    this.subversionUsageRate = subversionUsageRate;
  }

  public int getIssueAttachmentUsageRate() {
    return issueAttachmentUsageRate;
  }

  public void setIssueAttachmentUsageRate(int issueAttachmentUsageRate) {
    this.issueAttachmentUsageRate = issueAttachmentUsageRate;
  }

  public int getWikiAttachmentUsageRate() {
    return wikiAttachmentUsageRate;
  }

  public void setWikiAttachmentUsageRate(int wikiAttachmentUsageRate) {
    this.wikiAttachmentUsageRate = wikiAttachmentUsageRate;
  }

  public int getGitUsageRate() {
    return gitUsageRate;
  }

  public void setGitUsageRate(int gitUsageRate) {
    this.gitUsageRate = gitUsageRate;
  }

  public int getPullRequestUsageRate() {
    return pullRequestUsageRate;
  }

  public void setPullRequestUsageRate(int pullRequestUsageRate) {
    this.pullRequestUsageRate = pullRequestUsageRate;
  }

  public int getSharingUsageRatePix() {
    return sharingUsageRatePix;
  }

  public void setSharingUsageRatePix(int sharingUsageRatePix) {
    this.sharingUsageRatePix = sharingUsageRatePix;
  }

  public int getSubversionUsageRatePix() {
    return subversionUsageRatePix;
  }

  public void setSubversionUsageRatePix(int subversionUsageRatePix) {
    this.subversionUsageRatePix = subversionUsageRatePix;
  }

  public int getIssueAttachmentUsageRatePix() {
    return issueAttachmentUsageRatePix;
  }

  public void setIssueAttachmentUsageRatePix(int issueAttachmentUsageRatePix) {
    this.issueAttachmentUsageRatePix = issueAttachmentUsageRatePix;
  }

  public int getWikiAttachmentUsageRatePix() {
    return wikiAttachmentUsageRatePix;
  }

  public void setWikiAttachmentUsageRatePix(int wikiAttachmentUsageRatePix) {
    this.wikiAttachmentUsageRatePix = wikiAttachmentUsageRatePix;
  }

  public int getGitUsageRatePix() {
    return gitUsageRatePix;
  }

  public void setGitUsageRatePix(int gitUsageRatePix) {
    this.gitUsageRatePix = gitUsageRatePix;
  }

  public int getPullRequestUsageRatePix() {
    return pullRequestUsageRatePix;
  }

  public void setPullRequestUsageRatePix(int pullRequestUsageRatePix) {
    this.pullRequestUsageRatePix = pullRequestUsageRatePix;
  }

  /**
   * Lists all 22 fields as name=value pairs joined by commas, in three blocks: usages, rates, then
   * RatePix values. Within the first block spaceUsage is written before emptyUsage, which differs
   * from the field order. With no trailing comma, the string ends with pullRequestUsageRatePix.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("spaceUsage=").append(spaceUsage);
    sb.append(",");
    sb.append("emptyUsage=").append(emptyUsage);
    sb.append(",");
    sb.append("spaceStorageLimit=").append(spaceStorageLimit);
    sb.append(",");
    sb.append("sharingUsage=").append(sharingUsage);
    sb.append(",");
    sb.append("subversionUsage=").append(subversionUsage);
    sb.append(",");
    sb.append("issueAttachmentUsage=").append(issueAttachmentUsage);
    sb.append(",");
    sb.append("wikiAttachmentUsage=").append(wikiAttachmentUsage);
    sb.append(",");
    sb.append("gitUsage=").append(gitUsage);
    sb.append(",");
    sb.append("pullRequestUsage=").append(pullRequestUsage);
    sb.append(",");

    sb.append("spaceUsageRate=").append(spaceUsageRate);
    sb.append(",");
    sb.append("sharingUsageRate=").append(sharingUsageRate);
    sb.append(",");
    sb.append("subversionUsageRate=").append(subversionUsageRate);
    sb.append(",");
    sb.append("issueAttachmentUsageRate=").append(issueAttachmentUsageRate);
    sb.append(",");
    sb.append("wikiAttachmentUsageRate=").append(wikiAttachmentUsageRate);
    sb.append(",");
    sb.append("gitUsageRate=").append(gitUsageRate);
    sb.append(",");
    sb.append("pullRequestUsageRate=").append(pullRequestUsageRate);
    sb.append(",");

    sb.append("sharingUsageRatePix=").append(sharingUsageRatePix);
    sb.append(",");
    sb.append("subversionUsageRatePix=").append(subversionUsageRatePix);
    sb.append(",");
    sb.append("issueAttachmentUsageRatePix=").append(issueAttachmentUsageRatePix);
    sb.append(",");
    sb.append("wikiAttachmentUsageRatePix=").append(wikiAttachmentUsageRatePix);
    sb.append(",");
    sb.append("gitUsageRatePix=").append(gitUsageRatePix);
    sb.append(",");
    sb.append("pullRequestUsageRatePix=").append(pullRequestUsageRatePix);
    return sb.toString();
  }

}
