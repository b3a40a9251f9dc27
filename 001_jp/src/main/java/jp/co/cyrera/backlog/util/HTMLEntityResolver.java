/*
 * Rewrites named character references in one regex pass. Each name is resolved through
 * commons-lang unescapeHtml, and its code point is written out in decimal.
 */
package jp.co.cyrera.backlog.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML の名前つき文字参照（&amp;nbsp; など）を、XML パーサが読める数値文字参照に置き換える。
 * XML にもある amp, lt, gt, quot, apos と、知らない名前はそのまま残す
 */
public class HTMLEntityResolver {

	/**
	 * Numeric references such as &#160; never match, because a letter must follow the ampersand.
	 */
	private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

	public static String replace(String html) {
		if (html == null) {
			return null;
		}
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			String name = m.group(1);
			String replacement = m.group(0);
			if (!isXmlEntity(name)) {
				String resolved = StringEscapeUtils.unescapeHtml(m.group(0));
				// Output equal to the input means the name is unknown. For example, &nbsp;
				// resolves to U+00A0 and becomes &#160;.
				if (!resolved.equals(m.group(0)) && resolved.codePointCount(0, resolved.length()) == 1) {
					replacement = "&#" + resolved.codePointAt(0) + ";";
				}
			}
			// quoteReplacement keeps any $ or \ in the text from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static boolean isXmlEntity(String name) {
		return "amp".equals(name) || "lt".equals(name) || "gt".equals(name) || "quot".equals(name)
				|| "apos".equals(name);
	}
}
