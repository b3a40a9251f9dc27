/*
 * Stores one OAuth 2 access token row: the access and refresh token strings, the user they belong
 * to and the client identifier they were issued to. The class only carries values; no method here
 * validates, generates or expires tokens.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the oauth2_access_token table.
 */
public class OAuth2AccessToken extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "oauth2_access_token";

	private Integer id;
	private Integer userId;
	/**
	 * A String like OAuth2ClientDescription.clientId, not an Integer key like userId.
	 */
	private String oauth2ClientId;
	private String accessToken;
	private String refreshToken;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getOauth2ClientId() {
		return oauth2ClientId;
	}

	public void setOauth2ClientId(String oauth2ClientId) {
		this.oauth2ClientId = oauth2ClientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

}
