/*
 * Converts strings for URLs, guesses the character set of raw bytes, and applies Unicode NFC
 * normalization. The two encoders differ: encodeUrl uses form encoding from URLEncoder, while
 * encodeUrlRFC2396 encodes UTF-8 bytes by hand and keeps only letters, digits and the unreserved
 * marks. detectCharset tries strict decoders in a fixed order and returns the first one that
 * accepts every byte.
 */
package jp.co.cyrera.backlog.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * URL エンコード、文字コード判定、Unicode 正規化
 */
public class EncodeUtil {

	public static final String DEFAULT_CHARSET = "UTF-8";

	/** RFC 2396 の unreserved 文字 */
	private static final String RFC2396_UNRESERVED = "-_.!~*'()";

	private static final String[] JAPANESE_CHARSETS = { "EUC-JP", "Windows-31J" };

	public static String encodeUrl(String str) {
		return encodeUrl(str, DEFAULT_CHARSET);
	}

	/**
	 * application/x-www-form-urlencoded 形式（空白は +）。null は空文字
	 */
	public static String encodeUrl(String str, String charset) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, charset);
		} catch (UnsupportedEncodingException e) {
			// Turns the checked error for an unknown charset name into an unchecked one.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * RFC 2396 の unreserved 文字以外を UTF-8 で %XX にする（空白は %20）
	 */
	public static String encodeUrlRFC2396(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length() * 3);
		for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
			// Masking maps the signed byte into 0 to 255, so every multibyte UTF-8 byte (0x80 and
			// above) fails the ASCII tests and is escaped. For example, あ becomes %E3%81%82.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| RFC2396_UNRESERVED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * UTF-8 でデコードする。null は null
	 */
	public static String decodeUrl(String str) {
		if (str == null) {
			return null;
		}
		try {
			// URLDecoder turns + into a space and throws IllegalArgumentException on a malformed %
			// sequence.
			return URLDecoder.decode(str, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * バイト列の文字コードを推定する（BOM、UTF-8、ISO-2022-JP、EUC-JP、Windows-31J の順。どれでもなければ UTF-8）
	 */
	public static String detectCharset(ByteArrayInputStream input) {
		// Reads the remaining bytes, then resets to the mark, so the caller can still read the
		// stream from where it was. ByteArrayInputStream ignores the readlimit.
		input.mark(0);
		byte[] bytes = new byte[input.available()];
		input.read(bytes, 0, bytes.length);
		input.reset();

		if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB && (bytes[2] & 0xff) == 0xBF) {
			return "UTF-8";
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF) {
			return "UTF-16BE";
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE) {
			return "UTF-16LE";
		}
		// ISO-2022-JP uses only 7-bit bytes, which are also valid UTF-8, so it is told apart by
		// its ESC $ B or ESC $ @ escape. Empty input decodes fine and gives UTF-8.
		if (canDecode(bytes, StandardCharsets.UTF_8)) {
			if (containsJisEscape(bytes)) {
				return "ISO-2022-JP";
			}
			return "UTF-8";
		}
		// EUC-JP is tried before Windows-31J, so bytes that are valid in both are reported as
		// EUC-JP.
		for (String charset : JAPANESE_CHARSETS) {
			if (canDecode(bytes, Charset.forName(charset))) {
				return charset;
			}
		}
		return "UTF-8";
	}

	private static boolean canDecode(byte[] bytes, Charset charset) {
		try {
			// REPORT makes bad or unmappable bytes throw instead of being replaced, which turns
			// decoding into a yes-or-no test.
			charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	private static boolean containsJisEscape(byte[] bytes) {
		for (int i = 0; i + 2 < bytes.length; i++) {
			if (bytes[i] == 0x1b && bytes[i + 1] == '$' && (bytes[i + 2] == 'B' || bytes[i + 2] == '@')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unicode 正規化（NFC）。Mac から送られる濁点の分かれたファイル名などをまとめる
	 */
	public static String normalizeSingle(String str) {
		if (str == null) {
			return null;
		}
		return Normalizer.normalize(str, Normalizer.Form.NFC);
	}

	public static String[] normalize(String[] strs) {
		if (strs == null) {
			return null;
		}
		String[] result = new String[strs.length];
		for (int i = 0; i < strs.length; i++) {
			// Null elements stay null, and the input array is not modified.
			result[i] = normalizeSingle(strs[i]);
		}
		return result;
	}
}
