/*
 * Holds the credentials and search terms for an Active Directory user search. Each setter except
 * the password one passes its input through trim, so stored ids, domains and names carry no
 * surrounding blanks, and toString hides the password.
 */
package jp.co.cyrera.backlog.dto;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ActiveDirectorySearchCondition implements Serializable {

  private static final long serialVersionUID = -6931977391921091336L;

  private String            adUserId;
  private String            adPassword;
  private String            searchDomain;
  private String            searchName;

  public String getAdUserId() {
    return adUserId;
  }

  public void setAdUserId(String adAccountId) {
    this.adUserId = trim(adAccountId);
  }

  public String getAdPassword() {
    return adPassword;
  }

  /**
   * Unlike the other setters, this stores the password exactly as given, with no trimming.
   */
  public void setAdPassword(String adPassword) {
    this.adPassword = adPassword;
  }

  public String getSearchDomain() {
    return searchDomain;
  }

  public void setSearchDomain(String searchDomain) {
    this.searchDomain = trim(searchDomain);
  }

  public String getSearchName() {
    return searchName;
  }

  public void setSearchName(String searchName) {
    this.searchName = trim(searchName);
  }

  /**
   * StringUtils.trim drops leading and trailing control characters and ASCII spaces and maps null
   * to null. Strip then removes full-width spaces at either end, so an input of ASCII spaces
   * around full-width spaces around "abc" ends as "abc".
   */
  private final String trim(String s) {
    return StringUtils.strip(StringUtils.trim(s), "　");
  }

  @Override
  public String toString() {
    // Prints "********" when a password is set and "null" when none is, so the password text
    // itself never reaches this string.
    return new StringBuilder().append("adUserId=").append(adUserId).append(",").append("adPassword=").append(adPassword == null ? null : "********").append(",")
        .append("searchDomain=").append(searchDomain).append(",").append("searchName=").append(searchName).toString();
  }

}
