/*
 * Compares two major.minor.patch version strings, ignoring any build suffix after a hyphen, and
 * returns 1 when the first is higher, 0 when they are equal and -1 when it is lower.
 */
package jp.co.cyrera.peapatch.util;

import java.util.StringTokenizer;

public class BacklogVersion {

    /**
     * build番号は考慮しない
     */
    public static int compareByMajorMinorPatch(String oldVersion, String newVersion) {
        String oldv = oldVersion;
        // The suffix is cut at the first hyphen only when that hyphen is past index 0, so
        // "1.2.3-45" becomes "1.2.3".
        if (oldv.indexOf("-") > 0) {
            oldv = oldv.substring(0, oldv.indexOf("-"));
        }

        String newv = newVersion;
        if (newv.indexOf("-") > 0) {
            newv = newv.substring(0, newv.indexOf("-"));
        }

        // Only the first three dot-separated tokens are read, so extra tokens are ignored. Fewer
        // than three throws NoSuchElementException, and a non-numeric token throws
        // NumberFormatException.
        StringTokenizer oldTokenizer = new StringTokenizer(oldv, ".");
        int oldH = Integer.parseInt(oldTokenizer.nextToken());
        int oldM = Integer.parseInt(oldTokenizer.nextToken());
        int oldL = Integer.parseInt(oldTokenizer.nextToken());

        StringTokenizer newTokenizer = new StringTokenizer(newv, ".");
        int newH = Integer.parseInt(newTokenizer.nextToken());
        int newM = Integer.parseInt(newTokenizer.nextToken());
        int newL = Integer.parseInt(newTokenizer.nextToken());
        // Fields are compared from major down. For example, "1.10.2" against "1.9.7" returns 1 at
        // the minor step because 10 > 9, even though 2 < 7.
        if (oldH > newH) {
            return 1;
        } else if (oldH == newH && oldM > newM) {
            return 1;
        } else if (oldH == newH && oldM == newM && oldL > newL) {
            return 1;
        } else if (oldH == newH && oldM == newM && oldL == newL) {
            return 0;
        }
        return -1;
    }

}
