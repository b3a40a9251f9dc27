/*
 * Text helpers that each work on their argument alone, sharing only a SecureRandom and compiled
 * patterns. Most deal with non-ASCII text: folding full-width forms, counting code points, finding
 * surrogate pairs, and rebuilding the characters a database refused from the escaped bytes in its
 * SQL error message.
 */
package jp.co.cyrera.backlog.util;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.exception.SQLRuntimeException;

/**
 * 文字列のユーティリティ
 */
public class StringUtil {

	/**
	 * 62 symbols, so each character adds about 5.95 bits; a length of 16 gives about 95 bits.
	 */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** MySQL: Incorrect string value: '\xF0\x9F\x98\x80' for column ... */
	private static final Pattern INCORRECT_STRING = Pattern.compile("Incorrect string value: '([^']*)'");

	private static final Pattern HEX_BYTE = Pattern.compile("\\\\x([0-9A-Fa-f]{2})");

	/**
	 * 制御文字（タブ、改行以外）を取り除く
	 */
	public static String removeControl(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Drops C0 controls except tab, LF and CR, plus DEL (0x7F); C1 controls (0x80-0x9F)
			// are kept.
			if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7f) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 全角英数記号・全角スペースを半角に変換する
	 */
	public static String zen2han(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') {
				// U+FF01..U+FF5E sit 0xFEE0 above ASCII 0x21..0x7E, so full-width A (U+FF21)
				// becomes 'A' (U+0041).
				sb.append((char) (c - 0xFEE0));
			} else if (c == '\u3000') {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 英数字のランダム文字列
	 */
	public static String makeRandomString(int length) {
		// Length 0 gives ""; a negative length throws from the StringBuilder constructor.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 先頭から length 文字（サロゲートペアは 1 文字）に切り詰め、切り詰めた場合は "..." を付ける
	 */
	public static String chopContent(String content, int length) {
		if (content == null) {
			return "";
		}
		if (content.codePointCount(0, content.length()) <= length) {
			return content;
		}
		// offsetByCodePoints keeps a pair whole: length 3 on a, b, one pair, c keeps a, b and the
		// pair, then adds "...".
		return content.substring(0, content.offsetByCodePoints(0, length)) + "...";
	}

	/**
	 * 文字列に含まれるサロゲートペア文字を返す（重複は除く）。含まれなければ null
	 */
	public static String containSurrogate(String str) {
		if (str == null) {
			return null;
		}
		Set<String> found = new LinkedHashSet<String>();
		for (int i = 0; i < str.length(); i++) {
			if (Character.isHighSurrogate(str.charAt(i)) && i + 1 < str.length()
					&& Character.isLowSurrogate(str.charAt(i + 1))) {
				found.add(str.substring(i, i + 2));
				// Skips the low half; a lone surrogate is ignored, and the LinkedHashSet keeps
				// first-seen order.
				i++;
			}
		}
		return found.isEmpty() ? null : StringUtils.join(found, " ");
	}

	/**
	 * DB が受け付けなかった文字を SQL エラーのメッセージから取り出す
	 */
	public static String getIncorrectString(SQLRuntimeException e) {
		Throwable t = e;
		while (t != null) {
			if (t.getMessage() != null) {
				Matcher m = INCORRECT_STRING.matcher(t.getMessage());
				if (m.find()) {
					return decodeHexBytes(m.group(1));
				}
			}
			// For an SQLException the next exception is followed before the cause; the first
			// matching message in the chain wins.
			t = (t instanceof SQLException && ((SQLException) t).getNextException() != null)
					? ((SQLException) t).getNextException() : t.getCause();
		}
		return "";
	}

	private static String decodeHexBytes(String value) {
		Matcher m = HEX_BYTE.matcher(value);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int last = 0;
		while (m.find()) {
			// Text between escapes is re-encoded as UTF-8, and each escape adds one raw byte, so
			// escapes that form one UTF-8 sequence become one character.
			byte[] plain = value.substring(last, m.start()).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.write(plain, 0, plain.length);
			out.write(Integer.parseInt(m.group(1), 16));
			last = m.end();
		}
		byte[] rest = value.substring(last).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		out.write(rest, 0, rest.length);
		String decoded = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		// MySQL は値の先頭だけを示し、途中で切れたバイトは置換文字になる
		return StringUtils.remove(decoded, '\uFFFD');
	}
}
