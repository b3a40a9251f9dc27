/*
 * Base class for the web actions: it resolves the login user, current space and current project
 * for a request and gives views helpers for message text, browser checks, flash messages, locale
 * and UI mode. Services come in through setters from the container. The user and current project
 * id live in the injected UserSession, while the loaded project and space are cached in fields
 * once per action instance. The space comes from the context component or, failing that, the
 * request's "spaceKey" attribute. Flash messages sit in the session map and are removed the first
 * time they are read.
 */
package jp.co.cyrera.backlog.webwork;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.webwork.util.ContainUtil;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.SpaceService;
import jp.co.cyrera.backlog.support.AssetSupport;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.support.account.CyreraAccountSupport;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.intercom.IntercomActionMixin;
import jp.co.cyrera.backlog.webwork.tracking.LoginActionMixin;
import jp.co.cyrera.backlog.webwork.tracking.TrackingActionMixin;

import net.smartam.leeloo.common.exception.OAuthSystemException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public abstract class BaseAction extends ActionSupport implements TrackingActionMixin, LoginActionMixin, IntercomActionMixin {

	private static final long serialVersionUID = -2402792609384318046L;

	public static final String FLASH_MESSAGE_KEY = "flashMessage";
	public static final String FLASH_ERROR_MESSAGE_KEY = "flashErrorMessage";

	protected static final String NOT_JOINED = "error.notjoined";
	protected static final String NOT_FOUND = "error.notfound";
	protected static final String NO_LICENCE = "no.licence";

	public static final String CYRERA_ACCOUNT_AUTHENTICATION = "nulabauth";

	/**
	 * Built from getClass(), so each subclass logs under its own class name rather than
	 * BaseAction.
	 */
	protected Log log = LogFactory.getLog(getClass());
	private S2Container container;
	protected ProjectService projectService;
	protected SpaceService spaceService;
	protected AuthorizationService authorizationService;
	protected CyreraAccountSupport cyreraAccountSupport;
	protected AssetSupport assetSupport;

	private UserSession userSession;
	/**
	 * Filled lazily by getCurrentProject and reset by clearCurrentProject; it lives only as long
	 * as this action instance.
	 */
	private Project currentProject;
	/**
	 * Filled lazily by getCurrentSpace; once set, later calls skip the context and request
	 * lookups.
	 */
	private Space currentSpace;
	/**
	 * Set from the request parameter through the annotated setter below and left for subclasses to
	 * read.
	 */
	protected String errorName;

	public final void setContainer(S2Container container) {
		this.container = container;
	}

	public final void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public final void setSpaceService(SpaceService spaceService) {
		this.spaceService = spaceService;
	}

	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setCyreraAccountSupport(CyreraAccountSupport cyreraAccountSupport) {
		this.cyreraAccountSupport = cyreraAccountSupport;
	}

	public void setAssetSupport(AssetSupport assetSupport) {
		this.assetSupport = assetSupport;
	}

	public String getCyreraAccountAuthenticationUrl() throws OAuthSystemException {
		HttpServletRequest request = ServletActionContext.getRequest();
		Space space = getCurrentSpace();
		// The "url" request parameter wins; if it is missing or empty (for example ?url=), the
		// "url" entry of the action context is used instead, which may itself be null.
		String urlParameter = request.getParameter("url");
		String url;
		if (StringUtils.isEmpty(urlParameter)) {
			ActionContext context = ActionContext.getContext();
			url = (String) context.get("url");
		} else {
			url = urlParameter;
		}
		return cyreraAccountSupport.buildAuthenticationUrl(request, space, url);
	}

	public String getLaunchboxUrl() {
		return cyreraAccountSupport.getLaunchboxUrl();
	}

	public String getLaunchboxScriptUrl() {
		return cyreraAccountSupport.getLaunchboxScriptUrl();
	}

	public String getCyreraAccountSettingsUrl() {
		return cyreraAccountSupport.getSettingsUrl();
	}

	public String getCyreraAccountAuthenticationPath() {
		ActionContext context = ActionContext.getContext();
		String url = (String) context.get("url");
		return cyreraAccountSupport.buildCyreraAccountAuthenticationPath(url);
	}

	/**
	 * Builds a new locale context from the current space and login user on every call and stores
	 * it in the shared context component before reading its locale, so other code reading that
	 * component afterwards sees the same locale.
	 */
	public Locale getLocale() {
		BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(
				BacklogContext.class);
		LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
		context.setLocaleContext(localeContext);

		return context.getLocaleContext().getLocale();
	}

	@Override
	public String getText(String aTextName, String firstArg) {
		// Each overload wraps its arguments in a list and hands them to the list-taking getText
		// inherited from ActionSupport; the arguments fill the message's placeholders in order.
		return getText(aTextName, Arrays.asList(firstArg));
	}

	public String getText(String aTextName, String firstArg, String secondArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg));
	}

	public String getText(String aTextName, String firstArg, String secondArg, String thirdArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg, thirdArg));
	}

	public String getText(String aTextName, String firstArg, String secondArg, String thirdArg, String fourthArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg, thirdArg, fourthArg));
	}

	public String getText(String aTextName, String firstArg, String secondArg, String thirdArg, String fourthArg,
			String fifthArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg, thirdArg, fourthArg, fifthArg));
	}

	/**
	 * Same as the String overloads, but for non-String arguments such as numbers, which would not
	 * match the String signatures.
	 */
	public String getTextByObject(String aTextName, Object firstArg) {
		return getText(aTextName, Arrays.asList(firstArg));
	}

	public String getTextByObject(String aTextName, Object firstArg, Object secondArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg));
	}

	public String getTextByObject(String aTextName, Object firstArg, Object secondArg, Object thirdArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg, thirdArg));
	}

	public String getTextByObject(String aTextName, Object firstArg, Object secondArg, Object thirdArg, Object fourthArg) {
		return getText(aTextName, Arrays.asList(firstArg, secondArg, thirdArg, fourthArg));
	}

	public final void setUserSession(UserSession userSession) {
		this.userSession = userSession;
	}

	private final UserSession getUserSession() {
		return this.userSession;
	}

	protected final void clearUserSession() {
		// Needs the user session to have been injected through setUserSession; every session
		// accessor in this class goes through it.
		getUserSession().clear();
	}

	protected void setCurrentProjectId(Integer projectId) {
		getUserSession().setCurrentProjectId(projectId);
	}

	public Integer getCurrentProjectId() {
		return getUserSession().getCurrentProjectId();
	}

	public final void clearCurrentProject() {
		// Both the id in the session and the cached entity are reset; otherwise getCurrentProject
		// would keep returning the old cached project.
		setCurrentProjectId(null);
		currentProject = null;
	}

	/**
	 * カレントのプロジェクトを取得する。
	 * 
	 * @return カレントのプロジェクト。プロジェクトIDが指定されてない場合は、nullを返す。
	 */
	public Project getCurrentProject() {
		// Loads only when nothing is cached and the session holds a project id. If the user can
		// neither read nor edit the project, null is returned and the cache stays empty, so the
		// check runs again on the next call.
		if (currentProject == null && getCurrentProjectId() != null) {
			if (authorizationService.canReadProject(getLoginUser(), getCurrentProjectId())
					|| authorizationService.canEditProject(getLoginUser(), getCurrentProjectId())) {
				currentProject = projectService.getProject(getCurrentProjectId());
			}
		}
		return currentProject;
	}

	/**
	 * ログインユーザーIDを取得する。
	 */
	public Integer getLoginUserId() {
		// Returns null when no user is in the session.
		User user = getLoginUser();
		if (user != null) {
			return user.getId();
		} else {
			return null;
		}
	}

	/**
	 * ログインユーザーを取得する。
	 */
	@Override
	public User getLoginUser() {
		return getUserSession().getUser();
	}

	/**
	 * ログインユーザーを設定する
	 */
	protected final void setLoginUser(User user) {
		getUserSession().setUser(user);
	}

	/**
	 * カレントのスペースを取得する。
	 * 
	 * @return カレントのスペース。
	 */
	@Override
	public Space getCurrentSpace() {
		if (currentSpace == null) {
			// First source: the space already held by the context component, if one has been set
			// there.
			BacklogContext context = (BacklogContext) container.getComponent(BacklogContext.class);
			currentSpace = context.getSpace();

			// Actions whose name starts with "Setup" may have no space, so for them null is
			// returned instead of an exception.
			if ((currentSpace == null) && !ServletActionContext.getContext().getName().startsWith("Setup")) {
				// リクエスト属性のスペースキーからスペースを取得する
				String key = (String) ServletActionContext.getRequest().getAttribute("spaceKey");
				// A missing or empty key and a key with no matching space both end in the same
				// RuntimeException.
				if (StringUtils.isEmpty(key)) {
					throw new RuntimeException("Invalid space name");
				} else {
					currentSpace = spaceService.getSpaceByKey(key);
					if (currentSpace == null) {
						throw new RuntimeException("Invalid space name");
					}
				}
			}
		}
		return currentSpace;
	}

	public Integer getCurrentSpaceId() {
		// Relies on getCurrentSpace returning a space, which holds for every action except the
		// Setup ones.
		return this.getCurrentSpace().getId();
	}

	public String getCurrentSpaceUrl() {
		return ServletUtil.getBaseUrl(ServletActionContext.getRequest()).toString();
	}

	public String getCurrentLang() {
		LocaleContext langContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
		String lang = langContext.getLangKey();
		// Underscores become hyphens, so a key such as "en_US" is returned as "en-US"; a key
		// without an underscore is returned unchanged.
		if (lang.indexOf("_") > -1) {
			lang = lang.replaceAll("_", "-");
		}
		return lang;
	}

	public boolean isIE() {
		return ServletUtil.isIE(ServletActionContext.getRequest());
	}

	public boolean isCHROME() {
		return ServletUtil.isCHROME(ServletActionContext.getRequest());
	}

	public int getCHROMEVersion() {
		return ServletUtil.getCHROMEVersion(ServletActionContext.getRequest());
	}

	public boolean isFIREFOX() {
		return ServletUtil.isFIREFOX(ServletActionContext.getRequest());
	}

	public int getFIREFOXVersion() {
		return ServletUtil.getFIREFOXVersion(ServletActionContext.getRequest());
	}

	public boolean isOPERA() {
		return ServletUtil.isOPERA(ServletActionContext.getRequest());
	}

	public boolean isSAFARI() {
		return ServletUtil.isSafari(ServletActionContext.getRequest());
	}

	public boolean isWindows() {
		return ServletUtil.isWindows(ServletActionContext.getRequest());
	}

	@Override
	public void addActionError(String anErrorMessage) {
		// The three add* overrides only write a debug log line before delegating; the messages and
		// errors are stored exactly as ActionSupport stores them.
		if (log.isDebugEnabled()) {
			log.debug("アクションエラー : " + this.getClass().getName() + " : " + anErrorMessage);
		}

		super.addActionError(anErrorMessage);
	}

	@Override
	public void addActionMessage(String aMessage) {
		if (log.isDebugEnabled()) {
			log.debug("メッセージ : " + this.getClass().getName() + " : " + aMessage);
		}
		super.addActionMessage(aMessage);
	}

	@Override
	public void addFieldError(String fieldName, String errorMessage) {
		if (log.isDebugEnabled()) {
			log.debug("入力エラー : " + this.getClass().getName() + " : " + fieldName + " : " + errorMessage);
		}
		super.addFieldError(fieldName, errorMessage);
	}

	protected void setFlashMessage(String message) {
		if (log.isDebugEnabled()) {
			log.debug("Flashメッセージ : " + this.getClass().getName() + " : " + message);
		}
		// Unlike setFlashErrorMessage, an IllegalStateException from the session map is not caught
		// here and reaches the caller.
		getSessionMap().put(FLASH_MESSAGE_KEY, message);
	}

	public boolean hasFlashMessage() {
		try {
			// When the session map throws IllegalStateException, this reports no message instead
			// of failing the page.
			return getSessionMap().containsKey(FLASH_MESSAGE_KEY);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public String getFlashMessage() {
		try {
			String message = (String) getSessionMap().get(FLASH_MESSAGE_KEY);
			// Removed right after being read, so a flash message is shown on one page only; a
			// second call returns null.
			getSessionMap().remove(FLASH_MESSAGE_KEY);
			return message;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	public void setFlashErrorMessage(String message) {
		if (log.isDebugEnabled()) {
			log.debug("Flashエラーメッセージ : " + this.getClass().getName() + " : " + message);
		}
		try {
			// A session that throws IllegalStateException makes the message silently dropped.
			getSessionMap().put(FLASH_ERROR_MESSAGE_KEY, message);
		} catch (IllegalStateException e) {}
	}

	public boolean hasFlashErrorMessage() {
		try {
			return getSessionMap().containsKey(FLASH_ERROR_MESSAGE_KEY);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public String getFlashErrorMessage() {
		try {
			String message = (String) getSessionMap().get(FLASH_ERROR_MESSAGE_KEY);
			// Read-once, the same as getFlashMessage: the entry is removed as soon as it is
			// fetched.
			getSessionMap().remove(FLASH_ERROR_MESSAGE_KEY);
			return message;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	protected Map<Object, Object> getSessionMap() {
		HttpServletRequest request = ServletActionContext.getRequest();
		// getSession(false) does not create an HTTP session. When none exists yet, a new
		// SessionMap for this request is put into the action context before the context's session
		// map is returned.
		HttpSession session = request.getSession(false);
		ActionContext context = ActionContext.getContext();
		if (session == null) {
			context.setSession(new SessionMap(request));
		}
		return context.getSession();
	}

	public boolean isOverseas() {
		// The domain string comes from the container component named "serviceDomain"; the overseas
		// decision is left to Backlog.isOverseas.
		String serviceDomain = (String) container.getComponent("serviceDomain");
		return Backlog.isOverseas(serviceDomain);
	}

	/**
	 * サイトのホスト名を取得する。
	 * 
	 * @return ホスト名
	 */
	public String getSiteHostName() {
		return (String) container.getComponent("siteHostName");
	}

	public boolean contains(Object obj1, Object obj2) {
		// Exposed on the action so views can call the utility's contains check.
		return ContainUtil.contains(obj1, obj2);
	}

	/**
	 * モバイルへのＵＲＬ
	 */
	public final String getMobileUrl() {
		return getMobileUrl(this.getCurrentSpace());
	}

	public boolean isSmartPhone() {
		HttpServletRequest request = ServletActionContext.getRequest();
		return ServletUtil.isSmartPhone(request);
	}

	public boolean isWebView() {
		HttpServletRequest request = ServletActionContext.getRequest();
		return ServletUtil.isWebView(request);
	}

	protected String getMobileUrl(Space space) {
		// The pattern is a String.format template whose first placeholder receives the space's
		// base URL; a hosted space stores none, and its own URL stands for it.
		String urlPattern = (String) container.getComponent("mobileUrlPattern");
		return String.format(urlPattern, space.getBaseUrl() != null ? space.getBaseUrl() : spaceService.getSpaceUrl(space));
	}

	public long getTimezoneOffset() {
		LocaleContext localeContext = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
		// Gives the zone's offset in milliseconds at the instant produced by getGmtDate for now,
		// with daylight saving included by TimeZone.getOffset; a zone at UTC+9 gives 32400000.
		return localeContext.getTimeZone().getOffset(localeContext.getGmtDate(new Date()).getTime());
	}

	public boolean isProjectLeader(User user, Project project) {
		// A null user or project returns false without calling the authorization service; the two
		// methods below follow the same rule.
		if (user == null) return false;
		if (project == null) return false;
		return authorizationService.isProjectLeader(user, project.getId());
	}

	public boolean isProjectLeaderIgnoreParty(User user, Project project) {
		if (user == null) return false;
		if (project == null) return false;
		return authorizationService.isProjectLeaderIgnoreParty(user, project.getId());
	}

	public boolean isProjectLeader(Party party, Project project) {
		if (party == null) return false;
		if (project == null) return false;
		return authorizationService.isProjectLeader(party, project.getId());
	}

	/**
	 * アセットファイルベースパス
	 */
	public String getAssetBasePath() {
		return assetSupport.getAssetBasePath();
	}

	/**
	 * 新UIへの切替ボタンを表示するか
	 * 
	 * @return 表示する場合はtrue、表示しない場合はfalse
	 */
	public boolean canShowSwitchUI() {
		// The switch button is shown only when the licence does not already fix the new UI. Needs
		// a current space.
		if (this.getCurrentSpace().getLicence().isNewUI()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 新UIを利用するか
	 * 
	 * @return 新UIを参照する場合はtrue、旧UIを参照する場合はfalse
	 */
	public boolean isNewUI() {
		// セットアップページでは常に新UI
		if (isEnterpriseSetupPage()) {
			// Checked before the licence because Setup actions may have no current space, and the
			// licence check reads the space.
			return true;
		}

		// ライセンスで新UIが指定されている場合
		if (this.getCurrentSpace().getLicence().isNewUI()) {
			return true;
		}
		return checkNewUICookie();
	}

	/**
	 * cookieを確認します。 newuiのcookieがない場合、値がtrue、true_forced、falseの場合に新UIを表示する。
	 * 
	 * @return boolean
	 */
	private boolean checkNewUICookie() {
		HttpServletRequest request = ServletActionContext.getRequest();
		if (request == null) {
			// With no servlet request available, the new UI is the default.
			return true;
		}
		Cookie cookie = ServletUtil.getCookie(request, "newui");
		if ((cookie == null) || (cookie.getValue() == null)) {
			// A missing cookie or a cookie without a value also means the new UI.
			return true;
		} else {

			// 旧UIが指定されている場合は新UIに強制的に切り替える
			if (cookie.getValue().equals("false")) {
				// The cookie is rewritten to "true_forced", so later requests carry a value that
				// already selects the new UI; this request returns true as well.
				ServletUtil.addCookie(ServletActionContext.getResponse(), "newui", "true_forced", 90);
				return true;
			}

			// Any value other than "true", "true_forced" or "false", for example "0", selects the
			// old UI.
			return cookie.getValue().equals("true") || cookie.getValue().equals("true_forced");
		}
	}

	public String getCookie(String key) {
		return ServletUtil.getCookieValue(ServletActionContext.getRequest(), key);
	}

	@RequestParam
	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	private boolean isEnterpriseSetupPage() {
		ActionContext context = ServletActionContext.getContext();
		// A missing context or a context without a name counts as not a setup page, so no
		// exception is thrown here.
		if ((context != null) && (context.getName() != null)) {
			return context.getName().startsWith("Setup");
		}
		return false;
	}

	/**
	 * フィードバック先のURL
	 */
	public String getFeedbackUrl() {
		String spaceLang = null;
		Space space = getCurrentSpace();
		// With no space, a null language is passed on and the feedback URL is chosen without one.
		if (space != null) {
			spaceLang = space.getLang();
		}
		return Backlog.getFeedbackUrl(spaceLang);
	}

}
