/*
 * Represents a user account of a space: login id, name, mail address, password, role code,
 * language, timezone, icon, authentication type and value, disabled flag and last login time. Mail
 * and UserSetting rows can be attached through relations keyed on this user's ID. equals and
 * hashCode rest on the numeric id alone, so two loads of the same row compare equal. Helper
 * methods derive a Role, availability, a search keyword and a localized language label from the
 * fields.
 */
package jp.co.cyrera.backlog.entity;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.util.TextProviderUtil;

/**
 * Entity for the users table.
 */
public class User extends Entity implements Identity, Namable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "users";

	/**
	 * Both relations pair this table's ID with USER_ID on the related row.
	 */
	public static final int mail_RELNO = 0;
	public static final String mail_RELKEYS = "ID:USER_ID";
	public static final int userSetting_RELNO = 1;
	public static final String userSetting_RELKEYS = "ID:USER_ID";

	/** disabled の値: 有効なユーザ */
	public static final int AVAILABLE = 0;

	private Integer id;
	private Integer spaceId;
	private String userId;
	private String name;
	private String mailAddress;
	private String password;
	private Integer roleType;
	private String lang;
	private String timezone;
	private String icon;
	private Integer authType;
	private String authValue;
	/**
	 * Starts as AVAILABLE, so a newly built user counts as enabled before any value is set.
	 */
	private Integer disabled = AVAILABLE;
	private Timestamp lastLoginTime;
	private Mail mail;
	private UserSetting userSetting;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getRoleType() {
		return roleType;
	}

	public void setRoleType(Integer roleType) {
		this.roleType = roleType;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Integer getAuthType() {
		return authType;
	}

	public void setAuthType(Integer authType) {
		this.authType = authType;
	}

	public String getAuthValue() {
		return authValue;
	}

	public void setAuthValue(String authValue) {
		this.authValue = authValue;
	}

	public Integer getDisabled() {
		return disabled;
	}

	public void setDisabled(Integer disabled) {
		this.disabled = disabled;
	}

	public Timestamp getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Timestamp lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Mail getMail() {
		return mail;
	}

	public void setMail(Mail mail) {
		this.mail = mail;
	}

	public UserSetting getUserSetting() {
		return userSetting;
	}

	public void setUserSetting(UserSetting userSetting) {
		this.userSetting = userSetting;
	}

	/**
	 * roleType のロールです。
	 */
	public Role getRole() {
		Role role = new Role();
		// Builds a new Role on each call; a null roleType becomes Role.ROLE_NONE.
		role.setRoleType(roleType == null ? Role.ROLE_NONE : roleType.intValue());
		return role;
	}

	/**
	 * disabled が 0 なら有効なユーザです。
	 */
	public boolean isAvailable() {
		// A null disabled value also counts as available. Any value other than 0 makes the user
		// unavailable.
		return disabled == null || disabled.intValue() == AVAILABLE;
	}

	/**
	 * インクリメンタル検索用の文字列(名前とユーザID)です。
	 */
	public String getKeyword() {
		// Null parts become empty strings, so a user with only userId "abc" gives " abc", with a
		// leading space.
		return (name == null ? "" : name) + " " + (userId == null ? "" : userId);
	}

	/**
	 * 言語の表示名 "lbl.lang.<lang>" です。
	 */
	public String getLangLabel() {
		if (lang == null) {
			return "";
		}
		return TextProviderUtil.getTextProvider().getText("lbl.lang." + lang);
	}

	/** Users are the same user when their ids are (the actions compare the session's user with a loaded one). */
	@Override
	public boolean equals(Object obj) {
		// Two users with null ids are equal only when they are the same object. An instance of a
		// subclass with the same id also counts as equal.
		return obj == this || obj instanceof User && id != null && id.equals(((User) obj).getId());
	}

	@Override
	public int hashCode() {
		// Kept in line with equals: a null id hashes to 0. If id changes after the user has been
		// put into a HashSet, the set can no longer find it.
		return id == null ? 0 : id.hashCode();
	}

}
