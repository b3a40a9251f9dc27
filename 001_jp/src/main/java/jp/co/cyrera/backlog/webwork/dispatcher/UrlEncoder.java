/*
 * Static URL-encoding helpers, offered to templates as url, each delegating to EncodeUtil.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import jp.co.cyrera.backlog.util.EncodeUtil;

import org.apache.commons.lang.StringUtils;

public class UrlEncoder {

    public static String encode(String st) {
        return EncodeUtil.encodeUrl(st, "UTF-8");
    }

    public static String encodeRFC2396(String st) {
        return EncodeUtil.encodeUrlRFC2396(st);
    }

    /**
     * Encodes each slash-separated segment but keeps the slashes. splitPreserveAllTokens keeps
     * empty segments, so "a//b c" splits into a, "" and "b c", and the double slash survives the
     * join.
     */
    public static String encodeBody(String st) {
        if (StringUtils.isEmpty(st)) {
            return "";
        } else if (st.equals("/")) {
            return st;
        }

        String[] strSplit = StringUtils.splitPreserveAllTokens(st, "/");
        for (int i = 0; i < strSplit.length; i++) {
            strSplit[i] = UrlEncoder.encodeRFC2396(strSplit[i]);
        }
        st = StringUtils.join(strSplit, "/");
        return st;
    }

}
