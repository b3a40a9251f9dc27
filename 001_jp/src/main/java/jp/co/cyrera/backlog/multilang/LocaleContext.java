/*
 * Holds a user's language key, locale and time zone beside the server's zone, and converts dates
 * between the two. shiftTimeZone moves a server instant so that its server-zone wall clock shows
 * the user's local time, and unShiftTimeZone undoes that. today and tommorow build day starts from
 * the shifted clock. Both zones must be set before any conversion is called.
 */
package jp.co.cyrera.backlog.multilang;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.cyrera.backlog.util.ClockWrapper;

import org.apache.commons.lang.time.DateUtils;

public class LocaleContext implements Serializable {
	
	private static final long serialVersionUID = 5453198879393591776L;
	
	private String langKey;
	private Locale locale;
	private TimeZone timeZone;
	private TimeZone serverTimeZone;
	
	public String getLangKey() {
		return langKey;
	}
	public void setLangKey(String lang) {
		this.langKey = lang;
	}
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public TimeZone getServerTimeZone() {
		return serverTimeZone;
	}
	public void setServerTimeZone(TimeZone serverTimeZone) {
		this.serverTimeZone = serverTimeZone;
	}
	public Date getGmtDate(Date serverDate){
		Date gmt = new Date(serverDate.getTime() - serverTimeZone.getOffset(serverDate.getTime()));
		return gmt;
	}
	public Date shiftTimeZone(Date serverDate){
		Date gmt = getGmtDate(serverDate);
		// Example: with server zone UTC+9 and user zone UTC, 12:00 server time becomes 03:00,
		// because 9 hours are taken off and none are added back.
		Date away = new Date(gmt.getTime() + timeZone.getOffset(gmt.getTime()));
		return away;
	}
	public Date unShiftTimeZone(Date localeDate){
		Date gmt = new Date(localeDate.getTime() - timeZone.getOffset(localeDate.getTime()));
		Date server = new Date(gmt.getTime() + serverTimeZone.getOffset(gmt.getTime()));
		return server;
	}
	
	public Date today() {
		Date date = shiftTimeZone(ClockWrapper.now());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Truncation uses the JVM default zone from Calendar.getInstance, so the result is
		// midnight of the user's date only as read in that zone.
		calendar = DateUtils.truncate(calendar, Calendar.DAY_OF_MONTH);
		return calendar.getTime();
	}
	
	public Date tommorow() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}
	
}
