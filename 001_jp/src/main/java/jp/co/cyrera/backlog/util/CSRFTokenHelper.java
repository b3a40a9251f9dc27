/*
 * Issues and checks per-session anti-forgery tokens. setToken reuses the token in the session
 * attribute or, failing that, the Redis value keyed by the session id, and only when both are
 * empty generates a 32-character letter-and-digit token and stores it in both places. Callers
 * always receive it masked. validToken reads the token's parameter name from a form field and then
 * the token itself, validHeaderToken reads the X-CSRF-Token header under the default name, and
 * both end in testToken, which unmasks the value and compares it with the session copy, falling
 * back to Redis.
 */
package jp.co.cyrera.backlog.util;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.util.LocalizedTextUtil;

import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.cyrera.backlog.util.redis.RedisClient;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>CSRFトークン生成ヘルパ</p>
 * <p>
 * {@link #setToken(HttpServletRequest)} でセッションと redis にトークンを保存し、
 * {@link #validToken(HttpServletRequest)} / {@link #validHeaderToken(HttpServletRequest)} で
 * 送信されたトークンをセッションまたは redis のトークンと照合する。
 * </p>
 */
public class CSRFTokenHelper {

	private static final Log LOG = LogFactory.getLog(CSRFTokenHelper.class);

	/**
	 * The default token name, used if none is specified in the token tag.
	 */
	public static final String DEFAULT_TOKEN_NAME = "csrf-token";

	/**
	 * Tha parameter name of the token name field
	 */
	public static final String TOKEN_NAME_FIELD = DEFAULT_TOKEN_NAME + ".name";

	/**
	 * トークンを受け取るリクエストヘッダ名
	 */
	public static final String TOKEN_NAME_IN_HEADER = "X-CSRF-Token";

	/**
	 * トークンの長さ
	 */
	private static final int TOKEN_LENGTH = 32;

	public static String setToken(HttpServletRequest request) {
		return setToken(DEFAULT_TOKEN_NAME, request);
	}

	/**
	 * Generate the session token.
	 */
	public static String setToken(String name, HttpServletRequest request) {
		String token = null;
		HttpSession session = request.getSession();
		// Locking on the interned session id string gives all concurrent requests of one session
		// the same monitor, so only one of them can find no token and create one; the others then
		// read the stored value.
		synchronized (session.getId().intern()) {
			token = (String) session.getAttribute(name);
			if(token == null) {
				// A session whose attribute is missing still gets the token already recorded in
				// Redis for its id; that token is not copied back into the attribute.
				token = getTokenFromRedis();
			}

			if (token == null) {
				// 英数字のランダムな文字列
				token = RandomStringUtils
						.random(TOKEN_LENGTH, 0, 0, true, true, null, new SecureRandom());
				session.setAttribute(name, token);
				setTokenToRedis(token);

				if(LOG.isDebugEnabled()) {
					LOG.debug(String.format("CSRFトークン生成 [session=%s]",request.getSession().getId()));
				}
			}
		}

		// The bare token stays stored; callers get it through MaskingSecrets.mask, and testToken
		// reverses this with unmaskToken before comparing.
		return maskToken(token);

	}

	/**
	 * Get the token.
	 */
	public static String getToken(String name, HttpServletRequest request) {

		Map<?, ?> params = request.getParameterMap();
		// Only the first value of a repeated parameter is used; a missing one gives null, which
		// validToken treats as a failed check.
		String[] tokens = (String[]) params.get(name);

		if (tokens == null || tokens.length < 1) {
			LOG.warn("Could not find token mapped to token name " + name);
			return null;
		}

		return tokens[0];
	}


	/**
	 * redisにトークンを置いておく
	 * @param token
	 */
	public static void setTokenToRedis(String token) {
		// Reads the session of the request bound to the current WebWork action context, not a
		// passed-in request, so this only works during action handling; getTokenFromRedis builds
		// the same key.
		HttpSession session = ServletActionContext.getRequest().getSession();
		String tokenKey = session.getId() + ":CSRFToken";

		// 一度セットされたら上書きしない
		RedisClient.setnx(tokenKey, token);

	}

	/**
	 * redisからトークンを取得する
	 * @return
	 */
	public static String getTokenFromRedis() {
		HttpSession session = ServletActionContext.getRequest().getSession();
		String tokenKey = session.getId() + ":CSRFToken";
		return RedisClient.get(tokenKey);
	}

	/**
	 * Get the token name specified in the form based on the request.
	 */
	public static String getTokenName(HttpServletRequest request) {

		Map<?, ?> params = request.getParameterMap();
		// The value of this field names the parameter that carries the token, so a form can use a
		// token name other than csrf-token.
		if (params.containsKey(TOKEN_NAME_FIELD) == false) {
			LOG.warn("Could not find token name in params.");
			return null;
		}
		String[] tokenNames = (String[]) params.get(TOKEN_NAME_FIELD);

		if (tokenNames == null || tokenNames.length < 1) {
			LOG.warn("Got a null or empty token name.");
			return null;
		}

		return tokenNames[0];

	}
	/**
	 * Check the token.
	 */
	public static boolean validToken(HttpServletRequest request) {
		String name = getTokenName(request);

		if (name == null) {
			return false;
		}

		String token = getToken(name, request);

		if (token == null) {
			return false;
		}

		return testToken(request, name, token);
	}

	public static boolean validHeaderToken(HttpServletRequest request) {
		String token = request.getHeader(TOKEN_NAME_IN_HEADER);
		if (token == null) {
			return false;
		}
		return testToken(request, DEFAULT_TOKEN_NAME, token);
	}

	private static boolean testToken(HttpServletRequest request, String name, String token) {
		// getSession(true) creates a session if none exists; such a session has no attribute, so
		// the check then relies on Redis for the new id.
		HttpSession session = request.getSession(true);
		String sessionToken = (String) session.getAttribute(name);

		token = unmaskToken(token);

		if (sessionToken == null) {
			sessionToken = getTokenFromRedis();
		}

		// If neither the session nor Redis holds a token, sessionToken stays null and the
		// comparison returns false.
		if (!token.equals(sessionToken)) {
			LOG.warn(LocalizedTextUtil.findText(CSRFTokenHelper.class, "webwork.invalid.token",
					request.getLocale(),
					"Form token {0} does not match the session token.",
					new Object[] { token }));

			return false;
		} else {
			return true;
		}

	}

	static String maskToken(String bareToken) {
		return MaskingSecrets.mask(bareToken);
	}

	static String unmaskToken(String maskedToken) {
		// A value exactly TOKEN_LENGTH (32) characters long is treated as a bare token and
		// compared unchanged; any other length goes to MaskingSecrets.unmask with 32 as the
		// expected bare length.
		if (maskedToken.length() == TOKEN_LENGTH) {
			LOG.warn("WARNING: the client is using an unmasked authenticity token."
					+ " This is expected if you have just upgraded to masked tokens,"
					+ " but if these messages continue long after the upgrade," + " then"
					+ " something fishy is going on.");
			return maskedToken;
		} else {
			return MaskingSecrets.unmask(maskedToken, TOKEN_LENGTH);
		}
	}

}
