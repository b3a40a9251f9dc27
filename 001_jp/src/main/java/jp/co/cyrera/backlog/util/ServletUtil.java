/*
 * Static helpers for servlet code that share only compiled constants: the base URL and raw
 * context-relative path of a request, parts of configured URLs, cookies scoped to the path "/",
 * cache and download headers, and User-Agent sniffing. Every User-Agent check reads the header
 * through userAgent, so a missing header acts as "" and each check then returns false or 0.
 */
package jp.co.cyrera.backlog.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * サーブレットのリクエスト・レスポンスのユーティリティ
 */
public class ServletUtil {

	private static final int SECONDS_OF_DAY = 24 * 60 * 60;

	private static final String COOKIE_PATH = "/";

	private static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)");

	private static final Pattern FIREFOX_VERSION = Pattern.compile("Firefox/(\\d+)");

	// ---------------------------------------------------------------- URL

	/**
	 * スキーム://ホスト[:ポート]/コンテキストパス
	 */
	public static StringBuffer getBaseUrl(HttpServletRequest request) {
		// Omits the port when it is the scheme default (80 for http, 443 for https) or not
		// positive; https on port 8443 with context /app gives https, the host, ":8443" and
		// "/app".
		StringBuffer url = new StringBuffer();
		String scheme = request.getScheme();
		int port = request.getServerPort();
		url.append(scheme).append("://").append(request.getServerName());
		if (port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
			url.append(':').append(port);
		}
		url.append(request.getContextPath());
		return url;
	}

	/**
	 * コンテキストパスより後のパス（デコードしない。;jsessionid は除く）
	 */
	public static String getPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		// Path parameters are cut at the first ';' before the context is removed:
		// "/app/view/PRJ-1;jsessionid=X" under "/app" gives "/view/PRJ-1", still percent-encoded
		// as PathResolver.resolve expects.
		int semicolon = uri.indexOf(';');
		if (semicolon >= 0) {
			uri = uri.substring(0, semicolon);
		}
		String contextPath = request.getContextPath();
		if (contextPath != null && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return uri;
	}

	public static String getBaseScheme(String url) {
		return toURL(url).getProtocol();
	}

	public static String getBaseHost(String url) {
		return toURL(url).getHost();
	}

	/**
	 * URL に書かれたポート。書かれていなければ空文字
	 */
	public static String getBasePort(String url) {
		// getPort is -1 when no port is written, even for a scheme with a default, so "https"
		// alone gives "".
		int port = toURL(url).getPort();
		return port < 0 ? "" : String.valueOf(port);
	}

	private static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + url, e);
		}
	}

	// ---------------------------------------------------------------- Cookie

	public static Cookie getCookie(HttpServletRequest request, String name) {
		// null when the request sent no cookies; among duplicate names the first one wins.
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}

	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie cookie = getCookie(request, name);
		return cookie == null ? null : cookie.getValue();
	}

	/**
	 * ブラウザを閉じるまでの Cookie
	 */
	public static void addCookie(HttpServletResponse response, String name, String value) {
		addCookie(response, name, value, -1);
	}

	/**
	 * @param days 有効日数（負ならブラウザを閉じるまで）
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int days) {
		addCookie(response, name, value, days, false, false, null);
	}

	/**
	 * @param days 有効日数（負ならブラウザを閉じるまで）
	 * @param domain null ならリクエストのホスト
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int days,
			boolean secure, boolean httpOnly, String domain) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(COOKIE_PATH);
		// Negative days give -1, and 0 deletes the cookie at once; the product is computed in long
		// and capped, so 30 days is 2,592,000 seconds but 30,000 days becomes Integer.MAX_VALUE.
		cookie.setMaxAge(days < 0 ? -1 : (int) Math.min(Integer.MAX_VALUE, (long) days * SECONDS_OF_DAY));
		cookie.setSecure(secure);
		cookie.setHttpOnly(httpOnly);
		if (domain != null) {
			cookie.setDomain(domain);
		}
		response.addCookie(cookie);
	}

	public static void removeCookie(HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, "");
		cookie.setPath(COOKIE_PATH);
		// Max age 0 removes the cookie; the path must be the same "/" that addCookie used, so that
		// this names the same cookie.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	// ---------------------------------------------------------------- ヘッダ

	public static void setNoCache(HttpServletResponse response) {
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setDateHeader("Expires", 0);
	}

	public static void setXFrameOptions(HttpServletResponse response, String value) {
		response.setHeader("X-Frame-Options", value);
	}

	/**
	 * Content-Disposition の filename に書くファイル名。IE には UTF-8 の URL エンコード、
	 * それ以外には UTF-8 のバイト列をそのまま（ISO-8859-1 の文字として）渡す
	 */
	public static String encodeForContentDisposition(HttpServletRequest request, String fileName) {
		// Double quotes are dropped because the name goes inside a quoted filename value.
		String name = fileName.replace("\"", "");
		if (isIE(request)) {
			// Any '+' from the encoder is rewritten as %20, which browsers read as a space.
			return EncodeUtil.encodeUrl(name, "UTF-8").replace("+", "%20");
		}
		// Each UTF-8 byte becomes one char in 0-255, so a container writing headers as ISO-8859-1
		// sends the original bytes; a three-byte character becomes three chars.
		return new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	/**
	 * RFC 5987 の filename* に書く UTF-8 のパーセントエンコード
	 */
	public static String urlEncodeByUTF8ForContentDisposition(HttpServletRequest request, String fileName) {
		// Besides the RFC 2396 encoding, ' ( ) * ! are percent-encoded; the apostrophe separates
		// charset, language and value in filename*.
		return EncodeUtil.encodeUrlRFC2396(fileName).replace("'", "%27").replace("(", "%28")
				.replace(")", "%29").replace("*", "%2A").replace("!", "%21");
	}

	// ---------------------------------------------------------------- User-Agent

	private static String userAgent(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		return ua == null ? "" : ua;
	}

	public static boolean isIE(HttpServletRequest request) {
		String ua = userAgent(request);
		// MSIE marks older Internet Explorer, and Trident/ the later ones that dropped it.
		return ua.contains("MSIE") || ua.contains("Trident/");
	}

	public static boolean isOPERA(HttpServletRequest request) {
		String ua = userAgent(request);
		return ua.contains("Opera") || ua.contains("OPR/");
	}

	public static boolean isCHROME(HttpServletRequest request) {
		String ua = userAgent(request);
		// Edge and Opera user agents also carry Chrome/, so both are excluded.
		return ua.contains("Chrome/") && !ua.contains("Edge/") && !isOPERA(request);
	}

	/**
	 * Chrome のメジャーバージョン。Chrome でなければ 0
	 */
	public static int getCHROMEVersion(HttpServletRequest request) {
		return isCHROME(request) ? majorVersion(CHROME_VERSION, userAgent(request)) : 0;
	}

	public static boolean isFIREFOX(HttpServletRequest request) {
		return userAgent(request).contains("Firefox/");
	}

	public static int getFIREFOXVersion(HttpServletRequest request) {
		return isFIREFOX(request) ? majorVersion(FIREFOX_VERSION, userAgent(request)) : 0;
	}

	public static boolean isSafari(HttpServletRequest request) {
		String ua = userAgent(request);
		// Chrome, Chromium, Android browsers and Opera also send Safari/, hence the exclusions.
		return ua.contains("Safari/") && !ua.contains("Chrome/") && !ua.contains("Chromium/")
				&& !ua.contains("Android") && !isOPERA(request);
	}

	public static boolean isWindows(HttpServletRequest request) {
		return userAgent(request).contains("Windows");
	}

	public static boolean isMac(HttpServletRequest request) {
		String ua = userAgent(request);
		// iOS user agents contain "like Mac OS X", so Mac OS X counts only when iPhone, iPad and
		// iPod are all absent.
		return ua.contains("Macintosh") || (ua.contains("Mac OS X") && !ua.contains("iPhone") && !ua.contains("iPad")
				&& !ua.contains("iPod"));
	}

	public static boolean isSmartPhone(HttpServletRequest request) {
		String ua = userAgent(request);
		// Android counts only with Mobile, which Android tablets leave out.
		return ua.contains("iPhone") || ua.contains("iPod") || (ua.contains("Android") && ua.contains("Mobile"))
				|| ua.contains("Windows Phone");
	}

	/**
	 * アプリに組み込まれたブラウザ（Android の WebView、Safari を名乗らない iOS の WebView）
	 */
	public static boolean isWebView(HttpServletRequest request) {
		String ua = userAgent(request);
		if (ua.contains("Android")) {
			return ua.contains("; wv)");
		}
		return (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod")) && !ua.contains("Safari/");
	}

	private static int majorVersion(Pattern pattern, String ua) {
		Matcher m = pattern.matcher(ua);
		// Only the first match is used; no match gives 0, and digits beyond the int range make
		// parseInt throw.
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
