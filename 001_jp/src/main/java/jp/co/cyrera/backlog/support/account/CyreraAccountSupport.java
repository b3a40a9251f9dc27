/*
 * Drives OAuth 2 sign-in for a space against an external account service and manages the space's
 * client registration there. buildAuthenticationUrl stores a random state in the HTTP session and
 * returns the authorization URL. The provider then calls callbackPath, where negotiateCallback
 * checks and consumes that state, exchanges the code for a token and copies the returned user
 * fields into an Account. Client ID, secret and redirect URI are recomputed from configuration and
 * the space on every call rather than stored, so sign-in, register and unregister all depend on
 * the same format strings.
 */
package jp.co.cyrera.backlog.support.account;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.account.client.core.Account;
import jp.co.cyrera.account.client.core.App;
import jp.co.cyrera.account.client.core.LaunchboxToken;
import jp.co.cyrera.account.client.core.CyreraAccountClient;
import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.account.client.core.OauthClient;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.ServletUtil;

import net.smartam.leeloo.client.OAuthClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.OAuthAuthzResponse;
import net.smartam.leeloo.client.response.OAuthJSONAccessTokenResponse;
import net.smartam.leeloo.common.exception.OAuthProblemException;
import net.smartam.leeloo.common.exception.OAuthSystemException;
import net.smartam.leeloo.common.message.types.GrantType;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Nulabアカウントサポート
 */
public class CyreraAccountSupport {

	private static final int ERROR_CODE_CANCEL = 0;
	private static final String SCOPE = "cyrera";
	/**
	 * Session attribute holding the pending OAuth state; the class-name prefix keeps it apart from
	 * other session attributes.
	 */
	private static final String SESSION_KEY_OAUTH_STATE = CyreraAccountSupport.class.getName() + ".oauthState";

	private String oauthSigninUrl;
	private String oauthTokenUrl;

	private String callbackPath;
	private String notificationPath;

	private String clientNameFormat;
	private String clientIdFormat;

	private String launchboxUrl;
	private String launchboxScriptUrl;

	private String iconUrlFormat;
	private String iconNameDefault;

	private String settingsUrl;
	
	private CyreraAccountClient cyreraAccountClient;

	// ======================================================================
	// プロパティ
	// ======================================================================

	public void setOauthSigninUrl(String oauthSigninUrl) {
		this.oauthSigninUrl = oauthSigninUrl;
	}

	public void setOauthTokenUrl(String oauthTokenUrl) {
		this.oauthTokenUrl = oauthTokenUrl;
	}

	public void setCallbackPath(String callbackPath) {
		this.callbackPath = callbackPath;
	}

	public void setNotificationPath(String notificationPath) {
		this.notificationPath = notificationPath;
	}

	public void setClientNameFormat(String clientNameTemplate) {
		this.clientNameFormat = clientNameTemplate;
	}

	public void setClientIdFormat(String clientIdFormat) {
		this.clientIdFormat = clientIdFormat;
	}

	public String getLaunchboxUrl() {
		return launchboxUrl;
	}

	public void setLaunchboxUrl(String launchboxUrl) {
		this.launchboxUrl = launchboxUrl;
	}

	public String getLaunchboxScriptUrl() {
		return launchboxScriptUrl;
	}

	public void setLaunchboxScriptUrl(String launchboxScriptUrl) {
		this.launchboxScriptUrl = launchboxScriptUrl;
	}

	public void setIconUrlFormat(String iconUrlFormat) {
		this.iconUrlFormat = iconUrlFormat;
	}

	public void setIconNameDefault(String iconNameDefault) {
		this.iconNameDefault = iconNameDefault;
	}

	public String getSettingsUrl() {
		return settingsUrl;
	}

	public void setSettingsUrl(String settingsUrl) {
		this.settingsUrl = settingsUrl;
	}

	public void setCyreraAccountClient(CyreraAccountClient cyreraAccountClient) {
		this.cyreraAccountClient = cyreraAccountClient;
	}

	// ======================================================================
	// ビルダー
	// ======================================================================

	private String buildClientName(Space space) {
		// clientNameFormat, like clientIdFormat, receives the space ID and then the space key.
		// With a format "%s_%s", ID 7 and key "ABC" give "7_ABC".
		return String.format(clientNameFormat, space.getId(), space.getKey());
	}

	public String buildClientId(Space space) {
		// Also used by unregisterApplication and disconnect, so changing clientIdFormat or a
		// space's key makes later calls address a different client than the one registered.
		return String.format(clientIdFormat, space.getId(), space.getKey());
	}

	public String buildClientSecret(String clientId) {
		// The secret is derived, not stored: md5Hex gives 32 lowercase hex characters, and the
		// same client ID always yields the same secret in registration and in the token exchange.
		return DigestUtils.md5Hex(clientId);
	}

	/**
	 * With base URL B, path P and url U, the result is B + P + "?url=" + encodeUrl(U); a null or
	 * empty url gives just B + P.
	 */
	private String buildRedirectURI(HttpServletRequest request, String callbackPath, String url) {
		StringBuilder redirectUri = new StringBuilder();

		String baseUrl = ServletUtil.getBaseUrl(request).toString();
		redirectUri.append(baseUrl);
		redirectUri.append(callbackPath);

		if (StringUtils.isNotEmpty(url)) {
			redirectUri.append("?url=");
			redirectUri.append(EncodeUtil.encodeUrl(url));
		}

		return redirectUri.toString();
	}

	// ======================================================================
	// メソッド (General)
	// ======================================================================

	/**
	 * ボックス認証のためのURL(認可コード取得)を生成する
	 * 
	 * @param request
	 * @param space
	 * @param url
	 * @return
	 * @throws OAuthSystemException
	 */
	public String buildAuthenticationUrl(HttpServletRequest request, Space space, String url)
			throws OAuthSystemException {

		String clientId = buildClientId(space);
		String redirectURI = buildRedirectURI(request, callbackPath, url);

		// A new 10-character state replaces any earlier one in the session, so only the most
		// recent authorization request can complete. getSession() creates the session if needed.
		String state = RandomStringUtils.randomAlphanumeric(10);
		request.getSession().setAttribute(SESSION_KEY_OAUTH_STATE, state);

		// buildQueryMessage places the client ID, redirect URI, fixed SCOPE, state and
		// response_type code in the query of the sign-in URL.
		OAuthClientRequest oAuthClientRequest = OAuthClientRequest.authorizationLocation(oauthSigninUrl)
				.setClientId(clientId).setRedirectURI(redirectURI).setScope(SCOPE)
				.setState(state).setResponseType("code").buildQueryMessage();

		return oAuthClientRequest.getLocationUri();
	}

	/**
	 * ボックス認証完了後、コールバックされて各種情報を取得する
	 * 
	 * @param request
	 * @param space
	 * @return
	 * @throws LoginCancelledException
	 * @throws LoginFailedException
	 */
	public Account negotiateCallback(HttpServletRequest request, Space space) throws LoginCancelledException,
			LoginFailedException {

		String errorCodeText = request.getParameter("error_code");
		if (!StringUtils.isEmpty(errorCodeText)) {
			// NumberUtils.toInt returns 0 for text it cannot parse, so a non-numeric error_code is
			// also treated as a cancel. Any other number falls through to the state check.
			int errorCode = NumberUtils.toInt(errorCodeText);
			if (errorCode == ERROR_CODE_CANCEL) {
				// ログイン入力画面でキャンセルされた場合は認証をキャンセルする
				throw new LoginCancelledException();
			}
		}

		// getSession(false) does not create a session; without one, expectedState stays null and
		// the login fails.
		HttpSession session = request.getSession(false);
		String expectedState = null;
		if (session != null) {
			expectedState = (String) session.getAttribute(SESSION_KEY_OAUTH_STATE);
			// The state is removed before it is compared, so it can be used only once, and a
			// repeated callback with the same state fails.
			session.removeAttribute(SESSION_KEY_OAUTH_STATE);
		}
		// A missing state parameter compares unequal to the stored value and fails the same way.
		if (expectedState == null || !expectedState.equals(request.getParameter("state"))) {
			throw new LoginFailedException("invalid state parameter", null);
		}

		try {
			OAuthAuthzResponse oar = OAuthAuthzResponse.oauthCodeAuthzResponse(request);

			String code = oar.getCode();

			String clientId = buildClientId(space);

			String url = request.getParameter("url");
			// The redirect URI is rebuilt from the url parameter passed back to the callback. It
			// equals the one sent by buildAuthenticationUrl only when that parameter arrives
			// unchanged, and OAuth 2 requires the token request's redirect URI to match.
			String redirectURI = buildRedirectURI(request, callbackPath, url);

			// buildBodyMessage sends the grant type, client ID, derived secret, redirect URI and
			// code in the request body.
			OAuthClientRequest oAuthClientRequest = OAuthClientRequest.tokenLocation(oauthTokenUrl)
					.setGrantType(GrantType.AUTHORIZATION_CODE).setClientId(clientId)
					.setClientSecret(buildClientSecret(clientId)).setRedirectURI(redirectURI).setCode(code)
					.buildBodyMessage();

			OAuthClient oAuthClient = new OAuthClient(new CyreraAccountConnectionClient());
			OAuthJSONAccessTokenResponse oAuthResponse = oAuthClient.accessToken(oAuthClientRequest);

			// Only these four parameters from the token response are copied into the returned
			// Account.
			String cyreraId = oAuthResponse.getParam("cyrera_id");
			String uniqueId = oAuthResponse.getParam("unique_id");
			String name = oAuthResponse.getParam("name");
			String email = oAuthResponse.getParam("email");

			Account account = new Account();
			account.setCyreraId(cyreraId);
			account.setUniqueId(uniqueId);
			account.setName(name);
			account.setEmail(email);

			return account;
		} catch (OAuthProblemException e) {
			// Both leeloo exception types map to LoginFailedException with the original message
			// and cause.
			throw new LoginFailedException(e.getMessage(), e);
		} catch (OAuthSystemException e) {
			throw new LoginFailedException(e.getMessage(), e);
		}
	}

	/**
	 * Nulabアカウントのアプリを登録する
	 * 
	 * @param request
	 * @param space
	 * @throws CyreraAccountException
	 */
	public void registerApplication(HttpServletRequest request, Space space) throws CyreraAccountException {

		String baseUrl = ServletUtil.getBaseUrl(request).toString();

		registerApplication(baseUrl, space);
	}

	public void registerApplication(String baseUrl, Space space) throws CyreraAccountException {

		// Registration sends the derived client ID and secret and uses the base URL as both
		// redirect URI and root URL. The sign-in, icon and notification URLs are built by
		// appending paths to that base URL.
		OauthClient oauthClient = new OauthClient();

		String clientId = buildClientId(space);
		oauthClient.setClientId(clientId);
		oauthClient.setClientSecret(buildClientSecret(clientId));
		oauthClient.setRedirectUri(baseUrl);

		App app = new App();
		app.setName(buildClientName(space));
		app.setAppGroup("backlog");
		app.setRootUrl(baseUrl);
		// Passing null yields the bare "/CyreraAccountAuthentication.action" path with no url
		// query.
		app.setSigninUrl(baseUrl + buildCyreraAccountAuthenticationPath(null));
		app.setIconUrl(baseUrl + "/SpaceImage.action");
		app.setNotificationUrl(baseUrl + notificationPath);
		oauthClient.setApp(app);

		cyreraAccountClient.registerOauthClient(oauthClient);
	}

	/**
	 * Nulabアカウントのアプリを登録解除する
	 * 
	 * @param space
	 * @throws CyreraAccountException
	 */
	public void unregisterApplication(Space space) throws CyreraAccountException {
		// Uses the same derived client ID as registration, so if clientIdFormat or the space ID or
		// key has changed since then, a different client ID is sent.
		String clientId = buildClientId(space);
		cyreraAccountClient.unregisterOauthClient(clientId);
	}

	/**
	 * Nulabアカウントの情報を取得する
	 * 
	 * @param cyreraId
	 * @return
	 * @throws CyreraAccountException
	 */
	public Account getAccount(String cyreraId) throws CyreraAccountException {
		return cyreraAccountClient.getAccount(cyreraId);
	}

	/**
	 * Nulabアカウントとスペースのアプリの連携を切断する
	 */
	public void disconnect(Space space, String cyreraId) throws CyreraAccountException {
		String clientId = buildClientId(space);
		cyreraAccountClient.disconnectAccountFromOauthClient(cyreraId, clientId);
	}

	/**
	 * Nulabアカウントサーバにアクセス可能かチェックする
	 * 
	 * @return
	 */
	public boolean isOk() {
		return cyreraAccountClient.isOk();
	}

	// ======================================================================
	// メソッド (URL)
	// ======================================================================
	/**
	 * アイコンURLを生成する
	 * 
	 * @param cyreraId
	 * @return
	 */
	public String buildIconURL(String cyreraId) {
		return buildIconURL(cyreraId, iconNameDefault);
	}

	public String buildIconURL(String cyreraId, String name) {
		// MessageFormat fills {0} with cyreraId and {1} with name; for "/icons/{0}/{1}", the
		// values "u1" and "large" give "/icons/u1/large". Single quotes in iconUrlFormat act as
		// MessageFormat quoting characters.
		return MessageFormat.format(iconUrlFormat, cyreraId, name);
	}

	/**
	 * ボックス認証ページへのパスを生成する
	 * 
	 * @return
	 */
	public String buildCyreraAccountAuthenticationPath(String url) {
		StringBuilder builder = new StringBuilder("/CyreraAccountAuthentication.action");
		// The path is relative to the application, and an empty or null url leaves it without a
		// query.
		if (!StringUtils.isEmpty(url)) {
			builder.append("?url=");
			builder.append(EncodeUtil.encodeUrl(url));
		}
		return builder.toString();
	}

	/**
	 * 指定したユーザ用の汎用ログインサービスを使うためのトークンを取得する
	 */
	public LaunchboxToken getLaunchboxToken(CyreraAccount cyreraAccount) throws CyreraAccountException {
		// The token is requested by the ID held in cyreraAccount, which must not be null.
		return cyreraAccountClient.getLaunchboxToken(cyreraAccount.getCyreraId());
	}
	
}
