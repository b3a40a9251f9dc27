/*
 * Hashes strings to lowercase hexadecimal digests with MD5, SHA-256 or SHA-512.
 */
package jp.co.cyrera.backlog.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * ダイジェストユーティリティ
 */
public class DigestUtil {

	/**
	 * MD5 ダイジェストを生成する。
	 * 
	 * @param str
	 * @return
	 */
	public static String stringToDigest(String str) {
		return DigestUtils.md5Hex(str);
	}

	public static String stringToSHA256Digest(String str) {
		return stringTo2Digest(str, "SHA-256");
	}

	public static String stringToSHA512Digest(String str) {
		return stringTo2Digest(str, "SHA-512");
	}

	public static String stringTo2Digest(String str, String algorithm) {
		try {
			final MessageDigest digest = MessageDigest.getInstance(algorithm);
			// Bytes come from the platform default charset; an unknown algorithm name is rethrown
			// as an unchecked RuntimeException.
			return new String(Hex.encodeHex(digest.digest(str.getBytes())));
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	

}
