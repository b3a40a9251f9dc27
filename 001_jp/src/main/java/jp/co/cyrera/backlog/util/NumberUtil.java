/*
 * Integer helpers: byte counts truncated to whole megabytes, and a check that a string holds only
 * ASCII digits.
 */
package jp.co.cyrera.backlog.util;

/**
 * 数値のユーティリティ
 */
public class NumberUtil {

	private static final int MEGA = 1024 * 1024;

	/**
	 * バイト数をメガバイトに（切り捨て）
	 */
	public static int toMega(int bytes) {
		return bytes / MEGA;
	}

	/**
	 * 数字だけからなる文字列か
	 */
	public static boolean isNumber(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Signs and full-width digits fail.
			if (str.charAt(i) < '0' || str.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
