/*
 * Turns HTML into plain text through a fixed sequence of regex replacements, after reading the
 * bytes in a detected or given character set.
 */
package jp.co.cyrera.backlog.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML をプレーンテキストにする（HTML メールの本文用）
 */
public class HtmlUtil {

	private static final Pattern INVISIBLE = Pattern.compile("(?is)<(script|style|head)[^>]*>.*?</\\1\\s*>|<!--.*?-->");

	private static final Pattern LINE_BREAK = Pattern.compile("(?i)<br\\s*/?>|</(p|div|tr|h[1-6]|li|pre|blockquote|table)\\s*>");

	private static final Pattern LIST_ITEM = Pattern.compile("(?i)<li[^>]*>");

	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	/**
	 * 文字コードはバイト列から推定する
	 */
	public static String toText(InputStream is) throws IOException {
		byte[] bytes = IOUtils.toByteArray(is);
		return toText(new String(bytes, EncodeUtil.detectCharset(new ByteArrayInputStream(bytes))));
	}

	public static String toText(InputStream is, String charset) throws IOException {
		return toText(IOUtils.toString(is, charset));
	}

	static String toText(String html) {
		String text = html.replaceAll("\r\n|\r", "\n");
		// Script, style, head and comments are removed first, so their content never turns into
		// text.
		text = INVISIBLE.matcher(text).replaceAll("");
		// HTML では改行は空白と同じ
		text = text.replaceAll("[ \t]*\n[ \t]*", " ");
		// Each list item starts a new line with a dash, and its closing tag then adds the line
		// break.
		text = LIST_ITEM.matcher(text).replaceAll("\n- ");
		text = LINE_BREAK.matcher(text).replaceAll("\n");
		text = TAG.matcher(text).replaceAll("");
		// Unescaping after tag removal keeps &lt;b&gt; as literal text. Non-breaking spaces become
		// plain spaces so that the next trim removes them.
		text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
		text = text.replaceAll("(?m)^[ \t]+|[ \t]+$", "");
		// For example, <p>a</p><p>b</p> gives "a\nb". At most one blank line survives in a row.
		text = text.replaceAll("\n{3,}", "\n\n");
		return text.trim();
	}
}
