// Stand-in for Seasar2's StringUtil (not served by any registry).
package org.seasar.framework.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null and "". */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
