/*
 * Tells whether the current ClockWrapper moment falls on a given Calendar.DAY_OF_WEEK value (1
 * Sunday to 7 Saturday), reading the date in the zone ID given at construction.
 */
package jp.co.cyrera.backlog.multilang;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.cyrera.backlog.util.ClockWrapper;

public class DateContext{
	TimeZone localTimeZone;
	public DateContext(String local) {
		localTimeZone = TimeZone.getTimeZone(local);
	}
	public boolean isWeek(int week){
		int localWeek = dayOfWeek(ClockWrapper.now(),localTimeZone);
		return localWeek==week;
	}
	private int dayOfWeek(Date date,TimeZone timeZone){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.setTimeZone(timeZone);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
}
