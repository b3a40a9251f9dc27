/*
 * Date helpers built on Calendar and SimpleDateFormat in the default time zone and locale.
 * Day-level methods first truncate to midnight with commons-lang DateUtils, so the time of day
 * does not affect day counts or comparisons. Parsing is strict and must consume the whole string.
 * Formatting creates a new SimpleDateFormat on every call, since that class is not thread-safe.
 */
package jp.co.cyrera.backlog.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

/**
 * 日付のユーティリティ（日単位の計算は既定タイムゾーンの 0 時で切り捨てて行う）
 */
public class DateUtil {

	public static final String DEFAULT_FORMAT = "yyyy/MM/dd";

	/** 中国語・韓国語・ベトナム語などの多言語が使えるようになった日。これ以降に作られたスペースで使える */
	private static final Date MULTILINGUAL_START = getDate(2017, 4, 1);

	/**
	 * 今日の 0 時
	 */
	public static Date today() {
		return truncate(new Date(), Calendar.DATE);
	}

	public static Date truncate(Date date, int field) {
		return DateUtils.truncate(date, field);
	}

	/**
	 * 年・月（1 始まり）・日の 0 時
	 */
	public static Date getDate(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear resets every time field, so the result is exactly midnight rather than the current
		// time of day.
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTime();
	}

	public static Date convert(int year, int month, int day) {
		return getDate(year, month, day);
	}

	/**
	 * 書式に合わなければ null
	 */
	public static Date convert(String value, String pattern) {
		if (value == null) {
			return null;
		}
		try {
			return parse(value, pattern);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Date parse(String value, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so an impossible day such as 32 is rejected instead of rolling over into
		// the next month.
		format.setLenient(false);
		try {
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(value, pos);
			// A parse with a ParsePosition stops quietly at the first character it cannot read, so
			// the index check is what rejects trailing text. For example, value "10x" with pattern
			// "dd" fails at index 2.
			if (date == null || pos.getIndex() != value.length()) {
				throw new ParseException(value, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
			}
			return date;
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid date: " + value, e);
		}
	}

	public static String format(Date date) {
		return format(date, DEFAULT_FORMAT);
	}

	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	public static Date addDate(Date date, int days) {
		return add(date, Calendar.DATE, days);
	}

	public static Date addMonth(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addMinute(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	/**
	 * from の日から to の日までの日数（同じ日なら 0、to が前なら負）
	 */
	public static int daysBetween(Date from, Date to) {
		// Example: across a spring-forward day the difference is 23 hours, or 0.958 days, which
		// rounds to 1.
		long diff = truncate(to, Calendar.DATE).getTime() - truncate(from, Calendar.DATE).getTime();
		// 夏時間の切り替えで 1 時間ずれても日数が変わらないよう丸める
		return (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
	}

	public static boolean isSameDate(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		return DateUtils.isSameDay(date1, date2);
	}

	/**
	 * 遅い方（null でない方）
	 */
	public static Date later(Date date1, Date date2) {
		if (date1 == null) {
			return date2;
		}
		if (date2 == null) {
			return date1;
		}
		return date1.after(date2) ? date1 : date2;
	}

	/**
	 * 月末日の 0 時
	 */
	public static Date monthEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(truncate(date, Calendar.DATE));
		// getActualMaximum gives the length of this particular month, for example 28 or 29 for
		// February.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime();
	}

	/**
	 * 翌月 1 日の 0 時
	 */
	public static Date nextMonthStart(Date date) {
		// Truncating to MONTH gives the 1st at midnight. Adding one month to the 1st can never be
		// clipped at the end of a shorter month.
		return addMonth(truncate(date, Calendar.MONTH), 1);
	}

	/**
	 * date より前の直近の日曜日の 0 時
	 */
	public static Date getLastSunday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(truncate(date, Calendar.DATE));
		// The do-while steps back at least one day, so a Sunday input gives the Sunday seven days
		// earlier.
		do {
			cal.add(Calendar.DATE, -1);
		} while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
		return cal.getTime();
	}

	/**
	 * 土曜・日曜
	 */
	public static boolean isHoliday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Only the day of the week is checked; public holidays are not considered.
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}

	/**
	 * 多言語が使えるか。created はスペースの作成日時（null はスペースによらない判定で、使える）
	 */
	public static boolean canUseMultilingual(Date created) {
		// The "not before" test means a space created exactly at the start time can use
		// multilingual features.
		return created == null || !created.before(MULTILINGUAL_START);
	}
}
