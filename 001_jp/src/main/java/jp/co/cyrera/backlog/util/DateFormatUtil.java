/*
 * Formats dates for the user's locale and time zone through a Velocity DateTool and a
 * LocaleContext, which is the one given to the constructor or, when that is null, the current one
 * looked up on each call. format(String, Date) shifts the date into the context's zone first,
 * while the Object overload and the formatNoShift variants format without shifting.
 * formatHumanReadable turns a date's age, measured against ClockWrapper, into relative texts from
 * message keys, and the ISO 8601 helpers format and parse fixed patterns.
 */
package jp.co.cyrera.backlog.util;

import com.opensymphony.xwork.TextProvider;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.co.cyrera.backlog.multilang.LocaleContext;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;

public class DateFormatUtil {
	/**
	 * Durations in milliseconds; MONTH is a fixed 30 days.
	 */
	private static final long MIN = 60L * 1000L;
	private static final long HOUR = 60L * 60L * 1000L;
	private static final long DATE = 24L * 60L * 60L * 1000L;
	private static final long MONTH = 30L * 24 * 60L * 60L * 1000L;
	private static final String DEFAULT_FORMAT_KEY = "format.date.1";

	private DateTool dateTool;
	private LocaleContext context;

	public DateFormatUtil(DateTool tool, LocaleContext context) {
		this.dateTool = tool;
		this.context = context;
	}

	public static DateFormatUtil createWithCurrentLocaleContext() {
		return new DateFormatUtil(new DateTool(), LocaleUtil
				.getCurrentLocaleContext());
	}

	protected LocaleContext getLocaleContext() {
		if (context == null) {
			return LocaleUtil.getCurrentLocaleContext();
		}
		return context;
	}

	public String format(String form, Date date) {
		// A null pattern or date gives an empty string instead of an exception.
		if (form == null || date == null)
			return "";
		LocaleContext context = getLocaleContext();
		return this.dateTool.format(form, context.shiftTimeZone(date),
				context.getLocale());
	}

	/**
	 * @see DateTool#format(String, java.util.Date, Locale)
	 */
	public String format(String form, Object value) {
		if (form == null || value == null)
			return "";
		LocaleContext context = getLocaleContext();
		// Only the Date overload shifts the time zone; an Object is passed to DateTool with the
		// locale alone, exactly like formatNoShift.
		return this.dateTool.format(form, value, context.getLocale());
	}

	/**
	 * @see DateTool#format(String, java.util.Date, Locale)
	 */
	public String formatNoShift(String form, Date date) {
		if (form == null || date == null)
			return "";
		LocaleContext context = getLocaleContext();
		return this.dateTool.format(form, date, context.getLocale());
	}

	/**
	 * @see DateTool#format(String, java.util.Date, Locale)
	 */
	public String formatNoShift(String form, Object value) {
		if (form == null || value == null)
			return "";
		LocaleContext context = getLocaleContext();
		return this.dateTool.format(form, value, context.getLocale());
	}

	/**
	 * @see DateTool#toDate(String)
	 */
	public Date toDate(String dateString) {
		return this.dateTool.toDate(dateString);
	}


	/**
	 * @see DateTool#toDate(String)
	 */
	public Date toDate(String format, String dateString) {
		return this.dateTool.toDate(format, dateString);
	}


	/**
	 * 指定された日付経過具合をフォーマットする
	 * @param date
	 * @param format 日付フォーマット。未指定の場合はロケールに応じたデフォルトが使用される
	 * @return
	 */
	public String formatHumanReadable(Date date, String format) {

		if (date == null) {
			return "-";
		}

		LocaleContext context = getLocaleContext();
		TextProvider textProvider = TextProviderUtil
				.getTextProvider(context.getLocale());
		// A blank pattern falls back to the locale's format.date.1 text.
		if (StringUtils.isBlank(format)) {
			format = textProvider.getText(DEFAULT_FORMAT_KEY);
		}

		long now = ClockWrapper.now().getTime();
		// Measured against ClockWrapper so tests can fix the current time; a future date gives a
		// negative duration and therefore the "now" text.
		long duration = now - date.getTime();

		// The absolute formatted date is the first argument of every relative message and is
		// returned alone for dates 30 days old or more.
		String formatted = format(format, date);
		if (duration >= MONTH) {
			// 30日以上経過している
			return formatted;
		} else if (duration < MIN) {
			// 1分未満であれば「数秒前」
			return textProvider.getText("format.humanReadableDate.now",
					Arrays.asList(formatted));
		} else if (duration < HOUR) {
			// 1時間未満であれば「***分前」
			int value = (int) (duration / MIN);
			// Integer division truncates: 90 or 119 seconds both give 1 and the singular key, 120
			// seconds gives 2 and the plural key.
			return textProvider.getText(value == 1 ? "format.humanReadableDate.one.min"
					: "format.humanReadableDate.min", Arrays.asList(formatted, Integer.toString(value)));
		} else if (duration < DATE) {
			// 1日未満であれば「***時間前」
			int value = (int) (duration / HOUR);
			return textProvider.getText(value == 1 ? "format.humanReadableDate.one.hour"
					: "format.humanReadableDate.hour", Arrays.asList(formatted, Integer.toString(value)));
		} else if (duration < MONTH) {
			// 30日未満であれば「***日前」
			int value = (int) (duration / DATE);
			return textProvider.getText(value == 1 ? "format.humanReadableDate.one.date"
					: "format.humanReadableDate.date", Arrays.asList(formatted, Integer.toString(value)));
		} else {
			return "-";
		}

	}

	/**
	 * ISO 8601 形式でフォーマットする
	 * @param date
	 * @return
	 */
	public static String toIso8601Format(Date date){
		if(date == null){
			return null;
		}
		// XXX prints the offset of the JVM default time zone, such as +09:00, since no zone is set
		// on the formatter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

		return sdf.format(date);
	}


	/**
	 * ISO 8601 形式でフォーマットする
	 * @param date
	 * @return
	 */
	public String toIso8601Format(Date date, boolean gmt){
		if(date == null){
			return null;
		}
		// The 'Z' is a literal, not a computed offset; with gmt true the date is first converted
		// by the context's getGmtDate, with gmt false it is formatted as is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		if (gmt) {
			return sdf.format(getLocaleContext().getGmtDate(date));
		} else {
			return sdf.format(date);
		}
	}

	/**
	 * ISO 8601 拡張形式をTIMESTAMPにパースする
	 * @param date
	 * @return
	 */
	public java.sql.Timestamp toTimestampIso8601(String date){
		if(date == null)
			return null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match, and that null is passed on.
		Date parsedDate = sdf.parse(date, new ParsePosition(0));
		if (parsedDate == null)
			return null;
		return new java.sql.Timestamp(parsedDate.getTime());
	}

}
