/*
 * Maps a user icon path to its large variant by prefix: "icons/x.png" becomes "icons/100/x.png", a
 * UserIcon path becomes UserLargeIconImage, and a CyreraAccountIcon path gets "&name=large"; null
 * and other paths are returned unchanged.
 */
package jp.co.cyrera.backlog.util;

public class UserIconUtil {

    private UserIconUtil() {
        // do nothing
    }

    public static final String getBigIconPath(String icon) {
        if (icon == null) {
            return null;
        } else if (icon.startsWith("icons/")) {
            return icon.replaceFirst("icons/", "icons/100/");
        } else if (icon.startsWith("UserIcon")) {
            return icon.replaceFirst("UserIcon", "UserLargeIconImage");
        } else if (icon.startsWith("CyreraAccountIcon")) {
            return icon + "&name=large";
        } else {
            return icon;
        }
    }

}
