/*
 * Returns the text after the first '?'; for example, "a?b=1" gives "b=1", while no '?' or a
 * trailing '?' gives null.
 */
package jp.co.cyrera.backlog.util;

public class URLUtil {

  public static String extractQueryString(String url) {
    int pos = url.indexOf('?');
    if(pos != -1 && pos != url.length() - 1) {
      return url.substring(pos + 1);
    }
    return null;
  }

}
