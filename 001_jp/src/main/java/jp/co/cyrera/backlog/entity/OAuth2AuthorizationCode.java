/*
 * Stores one authorization code with its user, client, optional state and redirect URI, and builds
 * the redirect target that hands the code and state back to the client. Unlike most entities here,
 * its id is a String.
 */
package jp.co.cyrera.backlog.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Entity for the oauth2_authorization_code table.
 */
public class OAuth2AuthorizationCode extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "oauth2_authorization_code";

	private String id;
	private Integer userId;
	private String oauth2ClientId;
	private String code;
	private String state;
	private String redirectUri;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * 認可コード(と state)をクエリに付けたリダイレクト先の URI を作ります。
	 */
	public String createAbsoluteUri(String redirectUri) {
		try {
			// Builds on the parameter, not on the redirectUri field; a null argument fails here
			// with NullPointerException.
			StringBuilder sb = new StringBuilder(redirectUri);
			// Picks '?' when the URI has no query yet and '&' otherwise, so '/cb' becomes
			// '/cb?code=...' and '/cb?x=1' becomes '/cb?x=1&code=...'.
			sb.append(redirectUri.indexOf('?') < 0 ? '?' : '&');
			// URLEncoder turns spaces into '+', so a code 'a b' is sent as 'a+b'; state is
			// appended only when it is set.
			sb.append("code=").append(URLEncoder.encode(code, "UTF-8"));
			if (state != null) {
				sb.append("&state=").append(URLEncoder.encode(state, "UTF-8"));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must exist on every Java platform, so this wrapping is not expected to run.
			throw new IllegalStateException(e);
		}
	}

}
