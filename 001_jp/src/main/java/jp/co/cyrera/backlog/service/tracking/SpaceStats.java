/*
 * Serializable snapshot of one space's storage usage and record counts; plain getters and setters
 * with no checks, so each figure stays zero until set.
 */
package jp.co.cyrera.backlog.service.tracking;

import java.io.Serializable;

public class SpaceStats implements Serializable {
  /**
   * Fixed so serialized instances stay readable while the fields stay compatible.
   */
  private static final long serialVersionUID = 4512445331836696608L;

  /**
   * Set on its own rather than summed from the file, Git and Subversion figures, so it need not
   * equal their total.
   */
  private long totalUsage;
  private long fileUsage;
  private long gitUsage;
  private long subversionUsage;

  /**
   * Usage figures are long and record counts int, so a count above Integer.MAX_VALUE cannot be
   * held here.
   */
  private int numberOfUsers;
  private int numberOfProjects;
  private int numberOfIssues;
  private int numberOfAttributes;

  public long getTotalUsage() {
    return totalUsage;
  }

  public void setTotalUsage(long totalUsage) {
    this.totalUsage = totalUsage;
  }

  public void setFileUsage(long fileUsage) {
    this.fileUsage = fileUsage;
  }

  public long getFileUsage() {
    return fileUsage;
  }

  public void setGitUsage(long gitUsage) {
    this.gitUsage = gitUsage;
  }

  public long getGitUsage() {
    return gitUsage;
  }

  public void setSubversionUsage(long subversionUsage) {
    this.subversionUsage = subversionUsage;
  }

  public long getSubversionUsage() {
    return subversionUsage;
  }

  public void setNumberOfUsers(int numberOfUsers) {
    this.numberOfUsers = numberOfUsers;
  }

  public int getNumberOfUsers() {
    return numberOfUsers;
  }

  public void setNumberOfProjects(int numberOfProjects) {
    this.numberOfProjects = numberOfProjects;
  }

  public int getNumberOfProjects() {
    return numberOfProjects;
  }

  public void setNumberOfIssues(int numberOfIssues) {
    this.numberOfIssues = numberOfIssues;
  }

  public int getNumberOfIssues() {
    return numberOfIssues;
  }

  public void setNumberOfAttributes(int numberOfAttributes) {
    this.numberOfAttributes = numberOfAttributes;
  }

  public int getNumberOfAttributes() {
    return numberOfAttributes;
  }

}
