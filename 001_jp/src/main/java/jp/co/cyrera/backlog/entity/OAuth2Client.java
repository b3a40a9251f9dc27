/*
 * Holds one registered OAuth 2 client row of the oauth2_client table, with a column name constant
 * for each mapped field, and checks an incoming redirect URI and response type against the stored
 * registration. Both checks read the stored redirectUri and grantType, so these must be filled in
 * before the checks are called. Identity for equals and hashCode comes from clientId alone.
 */
package jp.co.cyrera.backlog.entity;

import java.net.URI;
import java.net.URISyntaxException;

public class OAuth2Client extends Entity {
  private static final long serialVersionUID = 7365316115032805233L;

  public static final String TABLE = "oauth2_client";
  public static final String clientId_COLUMN = "CLIENT_ID";
  public static final String clientType_COLUMN = "CLIENT_TYPE";
  public static final String client_secret_COLUMN = "CLIENT_SECRET";
  public static final String grant_type_COLUMN = "GRANT_TYPE";
  public static final String redirect_uri_COLUMN = "REDIRECT_URI";
  public static final String default_lang_COLUMN = "DEFAULT_LANG";
  public static final String icon_url_COLUMN = "ICON_URL";
  public static final String disabled_COLUMN = "DISABLED";

  /**
   * Codes for clientType; nothing in this class reads them.
   */
  public static final Integer CLIENT_TYPE_CONFIDENTIAL = 1;
  public static final Integer CLIENT_TYPE_PUBLIC = 2;

  private String clientId;
  private Integer clientType;
  private String clientSecret;
  private String grantType;
  private String redirectUri;
  private String defaultLang;
  private String iconUrl;
  private Boolean disabled;

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public Integer getClientType() {
    return clientType;
  }

  public void setClientType(Integer clientType) {
    this.clientType = clientType;
  }

  public String getGrantType() {
    return grantType;
  }

  public void setGrantType(String grantType) {
    this.grantType = grantType;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public String getDefaultLang() {
    return defaultLang;
  }

  public void setDefaultLang(String defaultLang) {
    this.defaultLang = defaultLang;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public Boolean getDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Returns true when the argument is null. Otherwise the argument must parse as a URI, must carry
   * no fragment, and, once any query is cut off, must equal the stored redirectUri exactly. This
   * needs the stored redirectUri to be set once a non-null value is checked.
   */
  public boolean validateRedirectURI(final String redirectUri) {
    if (redirectUri == null)
      return true;

    try {
      URI uri = new URI(redirectUri);
      // fragment
      if (uri.getFragment() != null)
        return false;

      // query
      String query = uri.getRawQuery();
      // With no query, the whole string is compared as it is.
      if (query == null)
        return this.redirectUri.equals(redirectUri);
      // The raw query is the tail after '?', so lastIndexOf finds its start and minus one lands on
      // the '?'. For a value ending in /cb?x=1, the substring stops just before '?' and ends in
      // /cb. For a trailing '?' with an empty query, lastIndexOf("") gives the length, so i again
      // points at the '?'.
      int i = redirectUri.lastIndexOf(query) - 1;
      return this.redirectUri.equals(redirectUri.substring(0, i));
    } catch (URISyntaxException e) {
      // A string that fails to parse is rejected rather than passed through.
      return false;
    }
  }

  /**
   * Null or empty is rejected first. After that, only "code" passes, and only when the stored
   * grantType is "authorization_code". grantType must be set.
   */
  public boolean validateResponseType(final String responseType) {
    if (responseType == null || responseType.isEmpty())
      return false;

    return grantType.equals("authorization_code")
        && responseType.equals("code");
  }

  /**
   * Two clients are equal when their clientIds are equal or both null. Every other field is
   * ignored, which keeps this in step with hashCode.
   */
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    OAuth2Client that = (OAuth2Client) o;

    if (clientId != null ? !clientId.equals(that.clientId) : that.clientId != null)
      return false;

    return true;
  }

  public int hashCode() {
    return (clientId != null ? clientId.hashCode() : 0);
  }

}
