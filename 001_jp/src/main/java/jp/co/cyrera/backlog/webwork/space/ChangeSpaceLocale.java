/*
 * Lets a space admin edit the space's language, time zone and daily report send time.
 * getLanguageList, getTimezoneList and getTimeList supply the form's choices. The overridden hooks
 * copyUpdateProperty, setDefault and setCompleteMessage let AbstractEditSpace copy the submitted
 * values, fill a missing report time and set the flash message. Both report-time paths place the
 * hour in the server time zone from LocaleUtil's locale context.
 */
package jp.co.cyrera.backlog.webwork.space;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;

public class ChangeSpaceLocale extends AbstractEditSpace {
	private static final long serialVersionUID = 1401808298242142343L;

	public List<KeyValue> getLanguageList() {
		return LocaleUtil.getLanguageList();
	}

	public List<KeyValue> getTimezoneList() {
		return LocaleUtil.getTimezoneList();
	}

	/**
	 * Builds one entry per hour from 0 to 23; each key is a Time and each label is that Time
	 * formatted as HH:mm by df, which uses the JVM default time zone.
	 */
	public List<KeyValue> getTimeList() {
		LocaleContext locale = LocaleUtil.createLocaleContext(getSpace(), null);
		List<KeyValue> list = new ArrayList<KeyValue>();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		for (int i = 0; i < 24; i++) {
			// Hour i as milliseconds from the epoch; 23 * 3,600,000 = 82,800,000 still fits in int
			// arithmetic.
			long t = i * 60 * 60 * 1000;
			long offset = locale.getServerTimeZone().getOffset(t);
			// Subtracting the server zone's offset makes the instant read as hour i in that zone;
			// with a +9h offset, i = 9 gives epoch millisecond 0, which is 09:00 there.
			Time time = new Time(t - offset);
			list.add(new DefaultKeyValue(time, df.format(time)));
		}
		return Collections.unmodifiableList(list);
	}
	
	public boolean getCanUseMultilingual() {
		return DateUtil.canUseMultilingual(getCurrentSpace().getCreated());
	}

	@Override
	protected void copyUpdateProperty(Space src, Space dest) {
		String lang = src.getLang();
		Map<String, String> languageMap = LocaleUtil.getLanguageMap();
		if (languageMap.containsKey(lang)) {
			dest.setLang(lang);
		}
		
		String timezone = src.getTimezone();
		Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
		if (timezoneMap.containsKey(timezone)) {
			dest.setTimezone(timezone);
		}
		dest.setReportSendTime(src.getReportSendTime());
	}

	@Override
	protected void setDefault(Space space) {
		// A space with no report time gets 09:00 in the server zone, computed the same way as
		// getTimeList's entries.
		Time time = space.getReportSendTime();
		if (time == null) {
			LocaleContext locale = LocaleUtil.createLocaleContext(space, null);
			long t = 9 * 60 * 60 * 1000;
			long offset = locale.getServerTimeZone().getOffset(t);
			space.setReportSendTime(new Time(t - offset));
		}
	}

	@Override
	protected void setCompleteMessage() {
		setFlashMessage(getText("msg.locale.changed"));
	}
}
