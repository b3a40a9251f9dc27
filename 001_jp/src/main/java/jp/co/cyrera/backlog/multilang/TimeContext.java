/*
 * Decides whether a stored local send time matches the current server hour. Both times are moved
 * toward UTC by subtracting their zone's offset and are then compared modulo one day. getServerNow
 * keeps only the hour of the current moment, so any minute within that hour matches.
 */
package jp.co.cyrera.backlog.multilang;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.cyrera.backlog.util.ClockWrapper;

public class TimeContext{
	final static long DAY_MILLIS = 1000 * 60 * 60 * 24;
	TimeZone serverTimeZone;
	TimeZone localTimeZone;
	public TimeContext(String server,String local) {
		serverTimeZone = TimeZone.getTimeZone(server);
		localTimeZone = TimeZone.getTimeZone(local);
	}
	/**
	 * デフォルト通知時間
	 */
	public final static Time getDefaultReportSendTime(){
		return Time.valueOf("09:00:00");
	}
	public boolean isServerNow(Time localTime){
		Time serverNow = shiftTime(getServerNow(),serverTimeZone);
		Time localNow = shiftTime(localTime,localTimeZone);
		long diff = localNow.getTime() - serverNow.getTime();
		// Example with the JVM default zone at UTC, server zone UTC and local zone UTC+9: at 00:23
		// the server side is 0, and 09:00 local shifts from 32,400,000 to 0. The difference is 0,
		// so the result is true.
		return diff % DAY_MILLIS == 0;
	}
	Time shiftTime(Time time,TimeZone timeZone){
		long t = time.getTime();
		// Whether daylight time applies is judged from the current clock, not from t. In that
		// branch the daylight saving amount is added to the raw offset.
		if(timeZone.inDaylightTime(ClockWrapper.now())){
			t -= timeZone.getRawOffset() + timeZone.getDSTSavings();
		}else{
			t -= timeZone.getRawOffset();
		}
		return new Time(t);
	}
	Time getServerNow(){
		Date serverNow = ClockWrapper.now();
		Calendar cal = Calendar.getInstance();
		cal.setTime(serverNow);
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Time(cal.getTimeInMillis());
	}

}
