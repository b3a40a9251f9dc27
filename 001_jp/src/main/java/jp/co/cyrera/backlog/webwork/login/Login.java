/*
 * Handles sign-in and sign-out for the current space: ID and password login, cookie-based auto
 * login, owner login by an order's auth key, and sign-in through a negotiated Cyrera account with
 * its confirm, connect and switch-user flows. Every successful path ends in the private login
 * method, which clears old Redis and session data, stores the user, records login time and
 * history, sets cookies, replaces the HTTP session and maps the new session id to the user id in
 * Redis. Between the account callback and the later connect or switch actions, the negotiated
 * Cyrera id is kept in the session map under NEGOTIATED_CYRERA_ID_KEY. Redirect targets taken from
 * the url parameter are used only after getRestoreURL validates them.
 */
package jp.co.cyrera.backlog.webwork.login;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.xwork.ActionContext;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.account.client.core.Account;
import jp.co.cyrera.account.client.core.CyreraAccountException;
import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.CyreraAccount;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.SpaceOrder;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AutoLoginService;
import jp.co.cyrera.backlog.service.LoginHistoryService;
import jp.co.cyrera.backlog.service.LoginService;
import jp.co.cyrera.backlog.service.SpaceOrderService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.account.CyreraAccountService;
import jp.co.cyrera.backlog.support.AuthHelper;
import jp.co.cyrera.backlog.support.account.LoginCancelledException;
import jp.co.cyrera.backlog.support.account.LoginFailedException;

import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.redis.RedisClient;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.CookieHelper;
import jp.co.cyrera.backlog.webwork.CookieHelper.LastLoginMethod;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * @resource.help title="ログイン"
 */
public class Login extends BaseAction {

	private static final long serialVersionUID = -1438390824069022263L;
	/**
	 * Read once when the class loads and used as the expiry for every Redis key that maps a
	 * session id to a user id.
	 */
	private static int sessionIdTTL = Backlog.getEnvPropertyAsInt("redis.sessionIdTTL");
	/**
	 * One generator is shared by all requests and is used only to build auto-login ids.
	 */
	private static final SecureRandom LOGIN_AUTO_ID_RANDOM = new SecureRandom();
	private LoginService loginService;
	private AutoLoginService autoLoginService;
	private UserService userService;
	private SpaceOrderService spaceOrderService;
	private LoginHistoryService loginHistoryService;
	private CyreraAccountService cyreraAccountService;

	public void setLoginService(LoginService loginService) {
		this.loginService = loginService;
	}

	public void setAutoLoginService(AutoLoginService autoLoginService) {
		this.autoLoginService = autoLoginService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setSpaceOrderService(SpaceOrderService spaceOrderService) {
		this.spaceOrderService = spaceOrderService;
	}

	public void setLoginHistoryService(LoginHistoryService loginHistoryService) {
		this.loginHistoryService = loginHistoryService;
	}
	
	public void setCyreraAccountService(CyreraAccountService cyreraAccountService) {
		this.cyreraAccountService = cyreraAccountService;
	}

	private String userId;

	public String getUserId() {
		return userId;
	}

	@RequestParam
	public void setUserId(String userId) {
		this.userId = userId;
	}

	private String password;

	public String getPassword() {
		return password;
	}

	@RequestParam
	public void setPassword(String password) {
		this.password = password;
	}

	private String url;

	@RequestParam
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the validated URL, not the raw parameter, so a view that reads url gets "/dashboard"
	 * when the parameter is missing or points off site.
	 */
	public String getUrl() {
		return getRestoreURL();
	}

	/**
	 * When this is false, execute deletes any existing auto-login cookie and its stored entry, so
	 * an earlier auto-login stops working after a plain login.
	 */
	private boolean autoLogin = false;

	@RequestParam
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}
	
	private String authKey;

	public String getAuthKey() {
		return authKey;
	}

	@RequestParam
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	/**
	 * Set to true only by a failed password check in execute or cyreraAccountConnect, for the
	 * input view to read.
	 */
	private boolean invalidUserIdOrPassword;

	public boolean isInvalidUserIdOrPassword() {
		return invalidUserIdOrPassword;
	}
	
	/**
	 * クライアント側のタイムゾーンOffset時間（分）＝UTC+9の場合　540
	 */
	private Long clientTimezoneOffset;

	public Long getClientTimezoneOffset() {
		return clientTimezoneOffset;
	}

	@RequestParam
	public void setClientTimezoneOffset(Long clientTimezoneOffset) {
		this.clientTimezoneOffset = clientTimezoneOffset;
	}

	/**
	 * Passed to cyreraAccountService.connect; cyreraAccountConnectDisplay sets it to true before
	 * showing the connect form.
	 */
	private boolean synchronize;

	public boolean isSynchronize() {
		return synchronize;
	}

	@RequestParam
	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

	/**
	 * The value "lb" makes logoutInternal keep the last-login-method cookie.
	 */
	private String from;

	public String getFrom() {
		return from;
	}

	@RequestParam
	public void setFrom(String from) {
		this.from = from;
	}

	private Account account;

	/**
	 * The account is loaded lazily for the negotiated id and cached in the field, so later calls
	 * in the same request skip the lookup. With no negotiated id it returns null and caches
	 * nothing, so the lookup is retried on each call. A CyreraAccountException is rethrown
	 * unchecked.
	 */
	public Account getAccount() {
		if(account == null) {
			if(getCyreraId() != null) {
				try {
					account = cyreraAccountSupport.getAccount(getCyreraId());
				} catch (CyreraAccountException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return account;
	}

	/**
	 * Session key written by setNegotiatedCyreraId in the callback and read by getCyreraId in
	 * later requests. clearLoginSession removes it at the next login because it is not among the
	 * kept names.
	 */
	public static String NEGOTIATED_CYRERA_ID_KEY = "NEGOTIATED_CYRERA_ID_KEY";

	public String getCyreraId() {
		Map<Object, Object> session = getSessionMap();
		return (String) session.get(NEGOTIATED_CYRERA_ID_KEY);
	}

	public void setNegotiatedCyreraId(String cyreraId) {
		Map<Object, Object> session = getSessionMap();
		session.put(NEGOTIATED_CYRERA_ID_KEY, cyreraId);
	}

	// -------------------------------------------------------------------------
	// actions
	// -------------------------------------------------------------------------

	/**
	 * @resource.help title="ログイン画面の表示" description="ログイン画面を表示する" see-also="Login::execute"
	 */
	public String doDefault() throws Exception {
		// The checks run in a fixed order. The external account is preferred when the space allows
		// it, the last-login cookie says CYRERA_ACCOUNT and the support reports ok. Only after
		// that is the auto-login cookie tried, and with neither the plain form is shown.
		Space s = getCurrentSpace();
		if(canUseCyreraAccount(s)) {
			HttpServletRequest request = ServletActionContext.getRequest();
			LastLoginMethod method = CookieHelper.getLastLoginMethod(request);
			if(method == LastLoginMethod.CYRERA_ACCOUNT) {
				if(cyreraAccountSupport.isOk()) {
					return "nulabauth";
				}
			}
		}
		User autoLoginuser = getUserFromCookie();
		if(autoLoginuser != null) {
			login(autoLoginuser, LastLoginMethod.BACKLOG);
			return "autologin";
		}
		return INPUT;
	}

	/**
	 * Returns null when the cookie is absent; the service may also find no user for the id, and
	 * doDefault then shows the form.
	 */
	private User getUserFromCookie() {
		HttpServletRequest request = ServletActionContext.getRequest();
		String autoId = CookieHelper.getLoginAutoId(request);
		if(autoId != null) {
			return autoLoginService.getAutoLoginUser(autoId);
		} else {
			return null;
		}
	}

	/**
	 * @resource.help title="ログイン処理" description="入力されたログインユーザーIDとパスワードで認証を行う。" see-also="Login::doDefault"
	 */
	public String execute() throws Exception {
		// A null user means the credentials did not match, and the form is shown again with an
		// error.
		User user = loginService.login(getCurrentSpace(), userId, password);
		if (user != null) {
			login(user, LastLoginMethod.BACKLOG);
		} else {
			invalidUserIdOrPassword = true;
			addActionError(getText("err.login"));
			return INPUT;
		}
		// A fresh random id goes into the cookie and is mapped to the user. Without auto login,
		// the old cookie is removed and the stored entry for its id is deleted.
		if (isAutoLogin()) {// 自動ログインにチェックがある
			String id = addLoginAutoIdCookie();
			autoLoginService.addAutoLoginUser(id, user);
		} else {
			HttpServletRequest request = ServletActionContext.getRequest();
			String id = CookieHelper.getLoginAutoId(request);
			CookieHelper.removeLoginAutoIdCookie(ServletActionContext.getResponse());
			if(id != null) {
				autoLoginService.removeAutoLoginUserById(id);
			}
		}
		return SUCCESS;
	}

	/**
	 * The licence and the space flag must both allow the external account.
	 */
	private boolean canUseCyreraAccount(Space s) {
		Licence l = s.getLicence();
		if (!l.isCyreraAccount()) {
			return false;// まだnulab accountが使えないライセンス
		}
		if (!s.isUseCyreraAccount()) {
			return false;// sysadminが有効化してない
		}
		return true;
	}

	public String cyreraAccountAuthentication() {
		Space s = getCurrentSpace();
		Licence l = s.getLicence();
		// Same checks as canUseCyreraAccount, kept separate so each case gets its own result name.
		if (!l.isCyreraAccount()) {
			return "cyreraAccount.notYetOpened";
		}
		if (!s.isUseCyreraAccount()) {
			return "cyreraAccount.disabled";
		}
		
		final HttpServletResponse response = ServletActionContext.getResponse();

		// Removing the last-login-method cookie stops doDefault from choosing the external method
		// on later visits.
		if(!cyreraAccountSupport.isOk()) {
			setFlashMessage(getText("msg.cyreraAccount.unavailable"));
			CookieHelper.removeLastLoginMethod(response);
			return "cyreraAccount.unavailable";
		}

		return "nulabauth";
	}

	public String cyreraAccountAuthenticationCallback() {

		if(log.isDebugEnabled()) {
			log.debug("callback from cyrera account.");
		}

		final Space s = getCurrentSpace();
		final HttpServletRequest request = ServletActionContext.getRequest();
		final HttpServletResponse response = ServletActionContext.getResponse();
		final Account a;

		Licence l = s.getLicence();
		if (!l.isCyreraAccount()) {
			return "cyreraAccount.notYetOpened";
		}
		if (!s.isUseCyreraAccount()) {
			return "cyreraAccount.disabled";
		}

		// The negotiated id is stored before anything else so that connect and switch-user
		// requests can resolve the account later. On cancel, a given url is kept, with
		// LoginDisplay.action as the fallback. On failure, the login display is always the target.
		// Both paths return SUCCESS so the result can redirect.
		try {
			a = cyreraAccountSupport.negotiateCallback(request, s);
			setNegotiatedCyreraId(a.getCyreraId());
		} catch(LoginCancelledException e) {
			if(log.isDebugEnabled()) {
				log.debug("cancelled Cyrera Account signin.");
			}
			if(StringUtils.isEmpty(url)) {
				url = "LoginDisplay.action";
			}
			CookieHelper.removeLastLoginMethod(response);
			return SUCCESS;
		} catch(LoginFailedException e) {
			if(log.isWarnEnabled()) {
				log.warn("login with Cyrera Account failed.", e);
			}
			url = "LoginDisplay.action";
			setFlashErrorMessage(getText("msg.cyreraAccount.failedToLogin"));
			CookieHelper.removeLastLoginMethod(response);
			return SUCCESS;
		}

		// Null here means the account is either not linked in this space or linked to a user who
		// is no longer available.
		CyreraAccount na = findCyreraAccount(s, a);
		if(log.isDebugEnabled()) {
			log.debug("cyreraAccount:" + na);
		}
		User loginUser = getLoginUser();
		if(log.isDebugEnabled()) {
			log.debug("loginUser:" + loginUser);
		}
		// For a user who is already logged in, the result depends on the links. No link for this
		// account and no link for the user gives "confirm"; no link for this account but the user
		// linked elsewhere gives "connected". A link to another user gives "switchUser". Only a
		// link to this same user syncs the profile and returns SUCCESS without a new login.
		if(loginUser != null) {
			if(log.isDebugEnabled()) {
				log.debug("already logged in to Backlog.");
			}
			CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(loginUser.getId());// ログイン済みのBacklogユーザーに連携済みのNulab Account
			if(log.isDebugEnabled()) {
				log.debug("loginUserCyreraAccount:" + cyreraAccount);
			}
			if(na == null) {// このNulab Accountはこのスペースでは紐付けられていない。
				if(cyreraAccount == null) {// ログイン済みのBacklogユーザーにもNulab Accountが紐付けられていない。
					return "confirm";// Cyrera Account新規連携させるかの確認
				}
				return "connected";// Cyrera Accountでログインしたけど、ログイン済みのBacklogユーザーには別のNulab Accountが連携してしまってい
									// る
			}
			if(cyreraAccount == null || !na.getId().equals(cyreraAccount.getId())) {
				return "switchUser";
			}
			if(hasDifference(a, na)) {
				na.setUniqueId(a.getUniqueId());
				na.setName(a.getName());
				na.setMailAddress(a.getEmail());
				cyreraAccountService.update(na);
				cyreraAccountService.updateUser(na);
			}
			CookieHelper.changeLastLoginMethodCookie(request, response, LastLoginMethod.CYRERA_ACCOUNT);
			// setnx writes only when the key is absent, so an existing mapping for this session is
			// kept; expire then restarts its TTL.
			RedisClient.setnx(request.getSession().getId(), loginUser.getId().toString());
			RedisClient.expire(request.getSession().getId(), sessionIdTTL);
			return SUCCESS;
		}
		// Not logged in and no usable link: the user is sent to link an existing account by ID and
		// password.
		if(na == null) {// まだログインしていないけど、このNulab Accountはこのスペースでは紐付いていない
			if(log.isDebugEnabled()) {
				log.debug("not logged in to Backlog yet.");
			}
			return "connect";
		}
		loginWithCyreraAccount(a, na);
		return SUCCESS;
	}

	/**
	 * When the linked user is no longer available, the account data is restored from the user's
	 * original data and null is returned, so callers treat the account as unlinked.
	 */
	private CyreraAccount findCyreraAccount(Space s, Account a) {
		CyreraAccount na = cyreraAccountService.findBySpaceIdAndCyreraId(s.getId(), a.getCyreraId());
		if(na == null) {// このNulab AccountはこのBacklogスペースに紐付いていない
			return null;
		}
		User u = userService.getUser(na.getUserId());
		if(u.isAvailable()) {
			return na;
		}
		cyreraAccountService.restoreAndUpdateFromUserOriginalData(na);
		return null;// このNulab Accountは過去にこのBacklogスペースに紐付けられていたが、削除されていたユーザーであった
	}

	/**
	 * The stored profile is rewritten only when the unique id, name or email differ. url is
	 * replaced by its validated form before login, because login stores getRestoreURL() in the
	 * session.
	 */
	private void loginWithCyreraAccount(Account a, CyreraAccount na) {
		if(hasDifference(a, na)) {
			na.setUniqueId(a.getUniqueId());
			na.setName(a.getName());
			na.setMailAddress(a.getEmail());
			cyreraAccountService.update(na);
			cyreraAccountService.updateUser(na);
		}
		url = getRestoreURL();
		User user = userService.getUser(na.getUserId());
		login(user, LastLoginMethod.CYRERA_ACCOUNT);
	}

	public String cyreraAccountSwitchUserDisplay() {
		if (!canUseCyreraAccount(getCurrentSpace())) {
			return "error.notfound";
		}

		return INPUT;
	}

	public String cyreraAccountSwitchUser() {
		Space s = getCurrentSpace();
		if (!canUseCyreraAccount(s)) {
			return "error.notfound";
		}
		
		// Null when no id was negotiated in this session, for example when this action is reached
		// without the callback.
		Account a = getAccount();
		if(a == null) {
			return "error";
		}

		CyreraAccount na = findCyreraAccount(s, a);
		if(na == null) {
			return "error";
		}
		loginWithCyreraAccount(a, na);
		return SUCCESS;
	}

	/**
	 * StringUtils.equals treats two nulls as equal, so a field that is null on both sides is not a
	 * difference.
	 */
	private boolean hasDifference(Account a, CyreraAccount na) {
		if(!StringUtils.equals(a.getUniqueId(), na.getUniqueId())) {
			return true;
		}
		if(!StringUtils.equals(a.getName(), na.getName())) {
			return true;
		}
		if(!StringUtils.equals(a.getEmail(), na.getMailAddress())) {
			return true;
		}
		return false;
	}


	// cyrera accountで認証した後、新規アカウントをリンクさせる
	public String cyreraAccountConnectDisplay() {
		if (!canUseCyreraAccount(getCurrentSpace())) {
			return "error.notfound";
		}
		
		if(getAccount() == null) {
			return "error.notfound";
		}
		
		synchronize = true;

		return INPUT;
	}

	// ユーザーIDとパスワードで認証し、Cyrera Accountと連携する
	public String cyreraAccountConnect() {
		Space s = getCurrentSpace();
		if (!canUseCyreraAccount(s)) {
			return "error.notfound";
		}

		// The password is passed through DigestUtil.stringToDigest before the check.
		User user = loginService.login(s, userId, DigestUtil.stringToDigest(password));
		if(user == null) {
			invalidUserIdOrPassword = true;
			addActionError(getText("err.login"));
			return INPUT;
		}
		Account a = getAccount();
		if(a == null) {
			return "error";
		}

		// A user who is already linked to a different Cyrera id is not relinked. A user linked to
		// the same id goes on to connect again.
		CyreraAccount cyreraAccount = cyreraAccountService.findByUserId(user.getId());// ログイン済みのBacklogユーザーに連携済みのNulab Account
		if(cyreraAccount != null) {
			if(!a.getCyreraId().equals(cyreraAccount.getCyreraId())) {
				return "connected";// Cyrera Accountでログインしたけど、ログイン済みのBacklogユーザーには別のNulab Accountが連携してしまってい
									// る
			}
		}
		cyreraAccountService.connect(user, a, synchronize);
		// The user is reloaded after connect so that login works with the record as connect left
		// it.
		user = userService.getUser(user.getId());
		login(user, LastLoginMethod.CYRERA_ACCOUNT);
		if(a != null) {
			setFlashMessage(getText("msg.cyreraAccount.connected", a.getEmail(), a.getName()));
		}
		return SUCCESS;
	}

	private String getRestoreURL() {
		// Unescaping happens before validation so the check sees the exact string that is
		// returned. "&#47;&#47;host" becomes "//host" and is rejected.
		String restoreUrl = StringEscapeUtils.unescapeHtml(url);
		if (validRestoreURL(restoreUrl)) {
			return restoreUrl;
		}
		// The url parameter may be null; commons-lang unescapeHtml returns null for null, which
		// fails validation and also gives "/dashboard".
		return "/dashboard";
	}

	private boolean validRestoreURL(String url) {
		// Accepts either a URL under the current space URL or a site-relative path. A path
		// starting with "//" or "/\" is rejected because browsers resolve "//host/x" and "/\host/x"
		// to another host. For example "/projects" passes, while "//host" and "" fall back to "/dashboard".
		return (!StringUtils.isEmpty(url) && (url.startsWith(getCurrentSpaceUrl()) || (url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\"))));
	}

	/**
	 * @resource.help title="ログイン処理" description="認証キーによるログインを行う。" see-also="Login::doDefault"
	 */
	public String authKeyLogin() throws Exception {
		// Logs in as the space owner only when an order exists for the space key and its auth key
		// equals the request parameter. A missing parameter makes equals false, which returns
		// ERROR.
		Space s = getCurrentSpace();
		SpaceOrder spaceOrder = spaceOrderService.getSpaceOrder(s.getKey());
		if (spaceOrder != null && spaceOrder.getAuthKey().equals(authKey)) {
			User user = userService.getUser(s.getOwnerId());
			login(user, LastLoginMethod.BACKLOG);
			return SUCCESS;
		} else {
			return ERROR;
		}
	}

	/**
	 * login処理を行う。
	 */
	private void login(User user, LastLoginMethod method) {
		// Captured before updateLoginTime so that the session receives the previous login time.
		Date lastLoginTime = user.getLastLoginTime();

		// The order matters. Redis keys for the old session id are deleted before the session is
		// renewed, and the session is renewed before the Redis mapping is written, because the
		// mapping must use the new session id. Attributes cleared here are not carried into the
		// new session.
		clearRedisData();
		clearLoginSession();
		clearUserSession();
		setLoginUser(user);
		AuthHelper.setAccessProperty();
		userService.updateLoginTime(user);

		HttpServletRequest request = ServletActionContext.getRequest();
		loginHistoryService.log(request, clientTimezoneOffset, user);

		HttpServletResponse response = ServletActionContext.getResponse();
		CookieHelper.setLoginCookie(request, response, user.getId());
		CookieHelper.changeLastLoginMethodCookie(request, response, method);
		CookieHelper.setLoginSpaceCookie(request, response, getCurrentSpace().getKey(), getDomain());

		renewSession();

		RedisClient.setnx(request.getSession().getId(), user.getId().toString());
		RedisClient.expire(request.getSession().getId(), sessionIdTTL);

		// Receives the validated restore URL, so the stored target is either under the space URL
		// or a site-relative path.
		storeLoginedToSession(this, getRestoreURL(), lastLoginTime);

	}

	private String addLoginAutoIdCookie() {
		HttpServletResponse response = ServletActionContext.getResponse();
		HttpServletRequest request = ServletActionContext.getRequest();

		// 256 random bits are written in base 32 and then digested. The digest is both the cookie
		// value and the key passed to the auto-login service.
		String loginAutoId = DigestUtil.stringToDigest(new BigInteger(256, LOGIN_AUTO_ID_RANDOM).toString(32));
		CookieHelper.addLoginAutoIdCookie(request, response, loginAutoId);
		return loginAutoId;
	}

	// -------------------------------------------------------------------------
	// logout
	// -------------------------------------------------------------------------

	/**
	 * @resource.help title="ログアウト" description="ログアウトを行う。
	 *                <br/>ログインユーザーIDとパスワード入力画面に戻る。" see-also="Login::doDefault"
	 */
	public String logout() throws Exception {
		logoutInternal();
		return SUCCESS;
	}

	/**
	 * 結果画面を返さずにログアウトを行う。
	 * @return none
	 */
	public String logoutQuietly() throws Exception {
		logoutInternal();
		return "none";
	}

	/**
	 * Order of steps: the stored auto-login entry is deleted first, while the cookie can still be
	 * read from the request. The cookies are removed next, then the Redis keys, and the session
	 * map is cleared last.
	 */
	public void logoutInternal() throws Exception {
		HttpServletRequest request = ServletActionContext.getRequest();
		String autoId = CookieHelper.getLoginAutoId(request);
		if(autoId != null) {
			autoLoginService.removeAutoLoginUserById(autoId);
		}
		HttpServletResponse response = ServletActionContext.getResponse();
		CookieHelper.removeLoginAutoIdCookie(response);
		CookieHelper.removeLoginCookie(response);
		clearRedisData();

		// Both branches clear the session; they differ only in whether the last-login-method
		// cookie is removed.
		if(StringUtils.equals(from, "lb")) {// lbからの場合は最終ログイン方法のcookieを消さない
			clearLogoutSession();
		} else {
			CookieHelper.removeLastLoginMethod(response);
			clearLogoutSession();
		}
	}

	/**
	 * Two keys are deleted for session id "abc": "abc" and "abc:CSRFToken".
	 */
	private void clearRedisData() {
		HttpSession httpSession = ServletActionContext.getRequest().getSession();
		RedisClient.del(httpSession.getId());
		String key = httpSession.getId() + ":CSRFToken";
		RedisClient.del(key);
	}

	private void clearLoginSession() {
		HttpSession httpSession = ServletActionContext.getRequest().getSession();
		Enumeration<?> em = httpSession.getAttributeNames();
		while (em.hasMoreElements()) {
			String name = (String) em.nextElement();
			// These four attributes survive login; every other attribute, including the negotiated
			// Cyrera id, is removed.
			if (!name.equals("userSession") && !name.equals("rpcService") && !name.equals("DefaultComponentManager") && !name.equals("JSONRPCBridge")) {
				httpSession.removeAttribute(name);
				if (log.isDebugEnabled()) {
					log.debug("clear session attribute [" + name + "]");
				}
			}
		}

	}

	/**
	 * Copies all attributes, invalidates the session and starts a new one with the same
	 * attributes, so the session id changes at each login while the data survives. The
	 * ActionContext session map is rebound because the old map still points to the invalidated
	 * session.
	 */
	private void renewSession() {
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpSession httpSession = request.getSession();
		// ログイン毎にSessionを再度作成する
		Map<String, Object> temp = new HashMap<String, Object>();
		Enumeration<?> em = httpSession.getAttributeNames();
		while (em.hasMoreElements()) {
			String name = (String) em.nextElement();
			temp.put(name, httpSession.getAttribute(name));
		}
		httpSession.invalidate();
		httpSession = request.getSession(true);// セッション作成
		for (Map.Entry<String, Object> entry : temp.entrySet()) {
			httpSession.setAttribute(entry.getKey(), entry.getValue());
		}
		ActionContext ctx = ActionContext.getContext();
		ctx.setSession(new SessionMap(request));

	}

	private void clearLogoutSession() {
		ActionContext ctx = ActionContext.getContext();
		Map<?,?> m = ctx.getSession();
		// Clears the ActionContext session map, which holds the current session's attributes; the
		// session itself is not invalidated.
		m.clear();
	}

	/**
	 * Unlike findCyreraAccount, this does not check whether the linked user is still available.
	 */
	public User getCyreraAccountUser() {
		// Returns null when no account is negotiated or the account is not linked in the current
		// space.
		Account account = getAccount();
		if(account == null) {
			return null;
		}
		Space currentSpace = getCurrentSpace();
		CyreraAccount cyreraAccount = cyreraAccountService.findBySpaceIdAndCyreraId(currentSpace.getId(), account.getCyreraId());
		if(cyreraAccount == null) {
			return null;
		}
		User user = userService.getUser(cyreraAccount.getUserId());
		return user;
	}

	public String getCyreraAccountIcon(String cyreraId, String size) {
		return cyreraAccountSupport.buildIconURL(cyreraId, size);
	}

	public String getDomain() {
		// The domain name comes from the BacklogContext component in the S2 container and scopes
		// the login space cookie.
		BacklogContext cx = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
		return cx.getDomainName();
	}
}
