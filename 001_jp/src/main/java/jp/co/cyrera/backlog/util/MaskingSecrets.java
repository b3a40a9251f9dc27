/*
 * Masks an alphanumeric string by XOR with a random alphanumeric string of the same length, then
 * Base64-encodes the random bytes followed by the XOR bytes. unmask splits that buffer at the
 * given length and XORs the two halves back. For example, masking a 4-character string encodes 8
 * bytes, and unmask needs length 4 to recover it.
 */
package jp.co.cyrera.backlog.util;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.seasar.framework.util.Base64Util;

/**
 * ランダムな文字列との XOR で文字列をマスクする。ランダムな文字列はマスク結果の先頭に含まれる
 */
class MaskingSecrets {

	static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * 引数の文字列をマスクする。引数の文字列は英数字のみという制限あり
	 *
	 * @param bare : マスクする文字列
	 * @return マスクした文字列
	 */
	static String mask(String bare) {

		if(!StringUtils.isAlphanumeric(bare)) {
			throw new IllegalArgumentException("Given string must be alphanumeric");
		}

		String otp = createRandomString(bare.length());

		byte[] prefix = otp.getBytes(CHARSET);
		byte[] masked = xor(prefix, bare.getBytes(CHARSET));

		return Base64Util.encode(ArrayUtils.addAll(prefix, masked));
	}

	static String unmask(String masked, int length) {

		byte[] buf = Base64Util.decode(masked);

		// A wrong length is rejected here instead of producing garbled text.
		if(buf.length != 2 * length) {
			throw new IllegalArgumentException("length should be doubled value of the length of the string");
		}

		byte[] prefix = ArrayUtils.subarray(buf, 0, length);
		byte[] xor = ArrayUtils.subarray(buf, length, buf.length);

		return new String(xor(prefix, xor), CHARSET);
	}

	private static byte[] xor(byte[] b1, byte[] b2) {

		// Lengths are compared in bytes, so mask succeeds only when the input's UTF-8 byte count
		// equals that of the random string.
		if(b1.length != b2.length) {
			throw new IllegalArgumentException("length of s1 and s2 should be same");
		}

		int len = b1.length;

		byte[] ret = new byte[len];

		for(int i=0; i < len; i ++) {
			ret[i] = (byte) (b1[i] ^ b2[i]);
		}

		return ret;
	}

	static String createRandomString(int length) {
		return RandomStringUtils.random(
				length, 0, 0, true, true, null, new SecureRandom());
	}
}
