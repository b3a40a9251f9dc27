// Stand-in for Seasar2's DateConversionUtil (not served by any registry): converting a value to a
// java.util.Date.
package org.seasar.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateConversionUtil {

	private DateConversionUtil() {
	}

	/**
	 * A Date as it is, a Calendar's time, a Number as epoch millis, anything else parsed from its
	 * text with the pattern (null pattern: yyyy-MM-dd HH:mm:ss[.S], yyyy/MM/dd HH:mm:ss,
	 * yyyy-MM-dd or yyyy/MM/dd); null and "" give null.
	 */
	public static Date toDate(Object value, String pattern) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		String[] patterns = pattern != null ? new String[] { pattern }
				: new String[] { "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd",
						"yyyy/MM/dd" };
		for (String p : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(p);
			format.setLenient(false);
			try {
				return format.parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}
}
