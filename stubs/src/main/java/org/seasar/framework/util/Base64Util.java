// Stand-in for Seasar2's Base64Util (not served by any registry): standard Base64 with padding.
package org.seasar.framework.util;

import java.util.Base64;

public final class Base64Util {

	private Base64Util() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
