/*
 * Web action behind the personal language, timezone and mail-charset settings screen. execute()
 * loads the login user, checks that the profile may be edited, and fills the fields the form
 * shows. update() does the same checks, then copies the submitted values from the request-bound
 * user and forceUtf8 onto a freshly loaded user and saves it. The getters supply the choice lists
 * and the current space's defaults to the view.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.locale.Language;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.StringUtils;

public class ChangeUserLocale extends BaseAction {

	private static final long serialVersionUID = -7147888189765770123L;

	private UserService userService;

	private User user;

	/**
	 * Bound from the request on update; execute() overwrites it with the stored setting so the
	 * form shows it. Null means the request did not send it.
	 */
	private Boolean forceUtf8;

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@RequestParam
	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	@RequestParam
	public void setForceUtf8(Boolean forceUtf8) {
		this.forceUtf8 = forceUtf8;
	}

	public Boolean getForceUtf8() {
		return this.forceUtf8;
	}

	/**
	 * 言語リストを取得する
	 */
	public List<KeyValue> getLanguageList() {
		return LocaleUtil.getLanguageList();
	}

	/**
	 * タイムゾーンリストを取得する
	 */
	public List<KeyValue> getTimezoneList() {
		return LocaleUtil.getTimezoneList();
	}

	/**
	 * スペースの言語を取得する
	 */
	public String getSpaceLanguageLabel() {
		// Returns null when the space's language code is not a key of the language map.
		Space currentSpace = getCurrentSpace();
		Map<String, String> langMap = LocaleUtil.getLanguageMap();
		return langMap.get(currentSpace.getLang());
	}

	/**
	 * スペースの言語Valueを取得する
	 */
	public String getSpaceLanguageValue() {
		Space currentSpace = getCurrentSpace();
		return currentSpace.getLang();
	}

	/**
	 * スペースのタイムゾーンを取得する
	 * 
	 * @return タイムゾーンの表示文字列 タイムゾーンが設定されていない場合は<code>null</code>
	 */
	public String getSpaceTimezone() {
		Space currentSpace = getCurrentSpace();

		Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
		return timezoneMap.get(currentSpace.getTimezone());
	}

	public Map<String, Language> getLaunguageObjectMap() {
		return LocaleUtil.getLanguageObjectMap();
	}

	/**
	 * UTF-8 の文字セットでメールが送信されるかどうかを調べる
	 */
	public boolean isMailCharsetUtf8() {
		return LocaleUtil.isMailCharsetUtf8WithoutMailSettings(
				getCurrentSpace(), getLoginUser());
	}

	@Override
	public String execute() throws Exception {
		// Replaces any request-bound user with the stored one, so the form always shows what is
		// saved.
		this.user = this.userService.getUser(getLoginUserId());
		if (this.user == null) {
			this.log
					.warn("自分のプロフィール(ユーザ情報)が無い、有り得ない状態 [user.id="
							+ getLoginUserId() + "]");

			return "error.notfound";
		}

		if (!this.authorizationService.canEditProfile(this.user)) {
			this.log
					.info("権限のないユーザが個人設定の変更にアクセスしました [user.id="
							+ getLoginUserId() + "]");

			return "error.cannotEditProfile";
		}

		// Copies the saved UTF-8 flag so the view's getForceUtf8() shows the stored value.
		forceUtf8 = user.getMail().getForceUtf8();
		if (this.log.isDebugEnabled()) {
			this.log.debug("executeが実行されました");
		}

		clearCurrentProject();
		return SUCCESS;
	}

	public boolean getCanUseMultilingual() {
		return DateUtil.canUseMultilingual(getCurrentSpace().getCreated());
	}

	public String update() throws Exception {
		// This local user is the one saved; this.user holds only the submitted values.
		User user = this.userService.getUser(getLoginUserId());
		if (user == null) {
			log
					.warn("自分のプロフィール(ユーザ情報)が無い、有り得ない状態 [user.id="
							+ getLoginUserId() + "]");

			return "error.notfound";
		}

		if (!authorizationService.canEditProfile(user)) {
			log
					.info("権限のないユーザが個人設定の変更にアクセスしました [user.id="
							+ getLoginUserId() + "]");

			return "error.cannotEditProfile";
		}

		// An empty submitted language is stored as null, not as an empty string.
		if (StringUtils.isEmpty(this.user.getLang())) {
			user.setLang(null);
		} else {
			user.setLang(this.user.getLang());
		}

		String timezone = this.user.getTimezone();
		// An empty timezone clears the setting. A non-empty one is stored only if it is a key of
		// the timezone map; any other value leaves the saved timezone as it was.
		if (StringUtils.isEmpty(timezone)) {
			user.setTimezone(null);
		} else {
			Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
			if (timezoneMap.containsKey(timezone)) {
				user.setTimezone(timezone);
			}
		}

		// A null forceUtf8 means the parameter was not sent, so the stored flag stays unchanged.
		if (forceUtf8 != null) {
			user.getMail().setForceUtf8(forceUtf8);
		}

		this.userService.update(user);

		// Refreshes the session's login user so the new language and timezone apply to later
		// requests.
		setLoginUser(user);
		setFlashMessage(getText("msg.locale.changed"));
		if (log.isDebugEnabled()) {
			log.debug("updateが実行されました");
		}

		clearCurrentProject();
		return SUCCESS;
	}
}
