/*
 * Maps one row of the login_history table under a Long id. A row records who logged in, by space
 * and user id and a copy of some user settings, and how: the server's local name, address and
 * port, the client's address, host and port, the User-Agent and Accept headers, and the client's
 * time zone offset. It is a plain bean with accessors only.
 */
package jp.co.cyrera.backlog.entity;

import java.sql.Timestamp;

/**
 * Entity for the login_history table.
 */
public class LoginHistory extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "login_history";

	private Long id;
	private Integer spaceId;
	private Integer userId;
	/**
	 * The user-prefixed fields hold copies of the user's values at login, so they keep what was
	 * seen then even if the user record changes later.
	 */
	private String userUserId;
	private String userLang;
	private String userTimezone;
	/**
	 * A java.sql.Timestamp, unlike the java.util.Date fields used by the other entities shown
	 * here.
	 */
	private Timestamp userLastLoginTime;
	/**
	 * Holds the locale as a string, not as a java.util.Locale.
	 */
	private String locale;
	/**
	 * The local fields describe the server side of the connection: its name, its address and the
	 * port the request arrived on.
	 */
	private String localName;
	private String localAddr;
	private Integer localPort;
	/**
	 * The remote fields describe the client side of the connection; the host may be the same text
	 * as the address when no name is resolved.
	 */
	private String remoteAddr;
	private String remoteHost;
	private Integer remotePort;
	/**
	 * The header fields hold raw header text exactly as received; nothing here parses the
	 * language, encoding or charset lists.
	 */
	private String userAgent;
	private String acceptLanguage;
	private String acceptEncoding;
	private String acceptCharset;
	/**
	 * Long, and boxed, so it is null when the client sent no offset; its unit is not fixed by this
	 * class.
	 */
	private Long clientTimezoneOffset;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(Integer spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserUserId() {
		return userUserId;
	}

	public void setUserUserId(String userUserId) {
		this.userUserId = userUserId;
	}

	public String getUserLang() {
		return userLang;
	}

	public void setUserLang(String userLang) {
		this.userLang = userLang;
	}

	public String getUserTimezone() {
		return userTimezone;
	}

	public void setUserTimezone(String userTimezone) {
		this.userTimezone = userTimezone;
	}

	public Timestamp getUserLastLoginTime() {
		return userLastLoginTime;
	}

	public void setUserLastLoginTime(Timestamp userLastLoginTime) {
		this.userLastLoginTime = userLastLoginTime;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public Integer getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(Integer remotePort) {
		this.remotePort = remotePort;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	public String getAcceptEncoding() {
		return acceptEncoding;
	}

	public void setAcceptEncoding(String acceptEncoding) {
		this.acceptEncoding = acceptEncoding;
	}

	public String getAcceptCharset() {
		return acceptCharset;
	}

	public void setAcceptCharset(String acceptCharset) {
		this.acceptCharset = acceptCharset;
	}

	public Long getClientTimezoneOffset() {
		return clientTimezoneOffset;
	}

	public void setClientTimezoneOffset(Long clientTimezoneOffset) {
		this.clientTimezoneOffset = clientTimezoneOffset;
	}

}
