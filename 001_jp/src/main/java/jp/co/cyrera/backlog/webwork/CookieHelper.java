/*
 * Reads, writes and removes the site's cookies through ServletUtil: an auto-login id, a login
 * marker, the list of spaces logged into on a domain, the times two notices were last closed, and
 * the last login method. Each cookie is named by one of the constants here. Each setter writes the
 * format that the matching getter parses, so a change to a value format must be made on both
 * sides. The helpers keep no state of their own.
 */
package jp.co.cyrera.backlog.webwork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.cyrera.backlog.util.DigestUtil;
import jp.co.cyrera.backlog.util.ServletUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CookieHelper {

    private static Log log = LogFactory.getLog(CookieHelper.class);

    /**
     * Passed unchanged as the max age of the auto-login and last-login-method cookies, and
     * multiplied by four (120) for the space list cookie.
     */
    public static final int MAX_AGE = 30;

    /**
     * Cookie names; each setter, getter and remover for a cookie must use the same constant so a
     * read finds what the write stored.
     */
    public static final String COOKIE_AUTOID_NAME = "autoid";
    public static final String COOKIE_LAST_LOGIN_METHOD_NAME = "llm";
    public static final String COOKIE_LOGIN_SPACE_KEYS = "lsk";

    /**
     * Stores the given id as is; getLoginAutoId reads it back and removeLoginAutoIdCookie deletes
     * it by the same name.
     */
    public static void addLoginAutoIdCookie(HttpServletRequest request, HttpServletResponse response, String autoId) {
        if (log.isDebugEnabled()) {
            log.debug("自動ログインCookieを発行します");
        }
        ServletUtil.addCookie(response, COOKIE_AUTOID_NAME, autoId, MAX_AGE, request.isSecure(), true, null);
    }

    public static void removeLoginAutoIdCookie(HttpServletResponse response) {
        if (log.isDebugEnabled()) {
            log.debug("自動ログインを破棄します");
        }
        ServletUtil.removeCookie(response, COOKIE_AUTOID_NAME);
    }

    /**
     * Returns the raw cookie value, or null when the request has no such cookie.
     */
    public static String getLoginAutoId(HttpServletRequest request) {
        String value = ServletUtil.getCookieValue(request, COOKIE_AUTOID_NAME);

        if (value == null) {
            return null;
        }

        return value;
    }

    public static final String COOKIE_LOGIN_NAME = "login";

    /**
     * Writes a new value on each call; isLogin checks only that this cookie is present.
     */
    public static void setLoginCookie(HttpServletRequest request, HttpServletResponse response, Integer userId) {
        if (log.isDebugEnabled()) {
            log.debug("ログイン監視Cookieを発行します [" + userId + "]");
        }
        SimpleDateFormat fm = new SimpleDateFormat("yyyyMMddhhmmss");
        // The digest input is the current time in the pattern above followed by the user id, so a
        // null userId throws NullPointerException here.
        String cookieVal = DigestUtil.stringToDigest(fm.format(Calendar.getInstance().getTime()) + userId.toString());
        // A max age of -1 is passed here, where the auto-login cookie gets MAX_AGE.
        ServletUtil.addCookie(response, COOKIE_LOGIN_NAME, cookieVal, -1, request.isSecure(), true, null);
    }

    /*
     * 同一ドメインにログインできるスペース群の一覧を保持するCookie (lsk) を発行する。
     */
    public static void setLoginSpaceCookie(HttpServletRequest request, HttpServletResponse response, String spaceKey, String domain) {
        // cookieに保持された空間があれば取ってくる
        String loginSpaces = ServletUtil.getCookieValue(request, COOKIE_LOGIN_SPACE_KEYS);
        // 該当cookieがなければ何も取ってこず、次でcookie追加
        // あれば該当するスペースキーがあるか検索。なければ追加。
        if (loginSpaces == null || loginSpaces.length() == 0 || loginSpaces.contains(",")) {
            // An absent or empty cookie, or a stored value containing a comma such as "a,b", is
            // replaced by spaceKey alone.
            loginSpaces = spaceKey;
        } else {
            // Keys are joined by "|"; e.g. a stored "abc|def" with spaceKey "ghi" becomes
            // "abc|def|ghi".
            String[] loginSpaceArr = loginSpaces.split("\\|");
            boolean newFlag = true;
            for (String loginSpace : loginSpaceArr) {
                if (loginSpace.equals(spaceKey)) {
                    newFlag = false;
                    break;
                }
            }
            if (newFlag) {
                loginSpaces = loginSpaces + "|" + spaceKey;
            } else {
                // The key is already listed, e.g. "def" in "abc|def", so no cookie is written and
                // the response is left untouched.
                return;
            }
        }

        // The whole list is rewritten with four times MAX_AGE, false for both flags, and the
        // domain with a leading dot instead of the null the other cookies pass.
        if (log.isDebugEnabled()) {
            log.debug("ログインスペースCookieを発行します [" + loginSpaces + "]");
        }
        // 更新されたcookieをセット
        ServletUtil.addCookie(response, COOKIE_LOGIN_SPACE_KEYS, loginSpaces, MAX_AGE * 4, false, false, "." + domain);
    }

    /**
     * Splits the lsk value on "|"; Arrays.asList gives a fixed-size list, while the empty case
     * returns a new ArrayList, so only the empty result accepts additions. A value containing
     * commas comes back as a single element.
     */
    public static List<String> getLoginSpacesCookie(HttpServletRequest request) {
        String loginSpaces = ServletUtil.getCookieValue(request, COOKIE_LOGIN_SPACE_KEYS);
        if (loginSpaces == null || loginSpaces.length() == 0) {
            return new ArrayList<String>();
        } else {
            String[] loginSpaceArr = loginSpaces.split("\\|");
            return Arrays.asList(loginSpaceArr);
        }
    }

    /**
     * Returns the value written by setLoginCookie, or null when absent.
     */
    public static String getLoginCookie(HttpServletRequest request) {
        String value = ServletUtil.getCookieValue(request, COOKIE_LOGIN_NAME);
        if (value == null) {
            return null;
        }
        return value;
    }

    public static void removeLoginCookie(HttpServletResponse response) {
        if (log.isDebugEnabled()) {
            log.debug("ログイン監視Cookieを破棄します");
        }
        ServletUtil.removeCookie(response, COOKIE_LOGIN_NAME);
    }

    /**
     * True when the login cookie is present at all, whatever its value.
     */
    public static boolean isLogin(HttpServletRequest request) {
        return (ServletUtil.getCookie(request, COOKIE_LOGIN_NAME) != null) ? true : false;
    }

    public static final String COOKIE_NOTICE_LAST_CLOSED = "nlc";

    /**
     * Reads decimal milliseconds since the epoch as written by setNoticeLastClosed; a missing
     * cookie gives null, and a non-numeric value is logged and also gives null.
     */
    public static Date getNoticeLastClosed(HttpServletRequest req) {
        String value = ServletUtil.getCookieValue(req, COOKIE_NOTICE_LAST_CLOSED);

        if (value == null) {
            return null;
        }
        try {
            long ut = Long.parseLong(value);
            return new Date(ut);
        } catch (NumberFormatException e) {
            log.warn(e, e);
            return null;
        }
    }

    public void setNoticeLastClosed(HttpServletResponse res) {
        // Stores the current time as decimal milliseconds, the format getNoticeLastClosed parses.
        ServletUtil.addCookie(res, COOKIE_NOTICE_LAST_CLOSED, Long.toString(new Date().getTime()));
    }

    public void removeNoticeLastClosed(HttpServletResponse res) {
        ServletUtil.removeCookie(res, COOKIE_NOTICE_LAST_CLOSED);
    }

    public static final String COOKIE_NOTICE_POPUP_LAST_CLOSED = "nplc";

    /**
     * Parses the popup cookie the same way as getNoticeLastClosed.
     */
    public static Date getNoticePopupLastClosed(HttpServletRequest req) {
        String value = ServletUtil.getCookieValue(req, COOKIE_NOTICE_POPUP_LAST_CLOSED);

        if (value == null) {
            return null;
        }
        try {
            long ut = Long.parseLong(value);
            return new Date(ut);
        } catch (NumberFormatException e) {
            log.warn(e, e);
            return null;
        }
    }

    public void setNoticePopupLastClosed(HttpServletResponse res) {
        // Stores the current time in the form getNoticePopupLastClosed parses.
        ServletUtil.addCookie(res, COOKIE_NOTICE_POPUP_LAST_CLOSED, Long.toString(new Date().getTime()));
    }

    public void removeNoticePopupLastClosed(HttpServletResponse res) {
        ServletUtil.removeCookie(res, COOKIE_NOTICE_POPUP_LAST_CLOSED);
    }

    /**
     * 最終ログインメソッドを格納するCookie。
     */
    public static void changeLastLoginMethodCookie(HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   LastLoginMethod lastLoginMethod) {
        // Choosing BACKLOG deletes the cookie instead of storing it, since an absent cookie
        // already reads back as BACKLOG in getLastLoginMethod.
        if (lastLoginMethod == LastLoginMethod.BACKLOG) {
            removeLastLoginMethod(response);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("最終ログインメソッドCookieを発行します [" + lastLoginMethod + "]");
            }
            // Stores the enum ordinal, e.g. CYRERA_ACCOUNT becomes "1". Reordering LastLoginMethod
            // would change the meaning of cookies already issued.
            String value = String.valueOf(lastLoginMethod.ordinal());
            // Uses MAX_AGE and passes false where the auto-login cookie passes true, with no
            // domain.
            ServletUtil.addCookie(response, COOKIE_LAST_LOGIN_METHOD_NAME, value, MAX_AGE, request.isSecure(), false, null);
        }
    }

    public static LastLoginMethod getLastLoginMethod(HttpServletRequest request) {
        String value = ServletUtil.getCookieValue(request, COOKIE_LAST_LOGIN_METHOD_NAME);
        // No cookie means BACKLOG, the state changeLastLoginMethodCookie leaves by removing the
        // cookie.
        if (value == null) {
            return LastLoginMethod.BACKLOG;
        } else {
            // A value that is not a valid ordinal of LastLoginMethod falls back to BACKLOG.
            try {
                return LastLoginMethod.values()[Integer.valueOf(value)];
            } catch (NumberFormatException e) {
                log.warn(e, e);
                return LastLoginMethod.BACKLOG;
            } catch (ArrayIndexOutOfBoundsException e) {
                log.warn(e, e);
                return LastLoginMethod.BACKLOG;
            }
        }
    }

    public static void removeLastLoginMethod(HttpServletResponse response) {
        ServletUtil.removeCookie(response, COOKIE_LAST_LOGIN_METHOD_NAME);
    }

    /**
     * BACKLOG, at ordinal 0, is also what getLastLoginMethod returns for a missing or unreadable
     * cookie.
     */
    public enum LastLoginMethod {
        BACKLOG, CYRERA_ACCOUNT
    }

    /**
     * Private so the class is used only through its static members.
     */
    private CookieHelper() {
    }
}
