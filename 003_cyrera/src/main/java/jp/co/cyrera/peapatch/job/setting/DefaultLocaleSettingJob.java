/*
 * Derives the timezone and language from the JVM defaults and writes them to the context as
 * "timezone", "lang" and "locale". The timezone ID is normalised in two steps: the alias "Japan"
 * becomes "Asia/Tokyo", then any ID outside AVAILABLE_TIMEZONES is replaced by "GMT", so the
 * stored value is always in the list. The language choice has two outcomes: a Japanese default
 * locale gives ja / ja_JP.UTF-8, and every other locale gives en / en_US.UTF-8. The job returns
 * its success outcome on every path.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * デフォルトのLocale設定.
 */
public class DefaultLocaleSettingJob extends AbstractCommonJob {

	/** タイムゾーン UTC. */
	private static final String TIMEZONE_DEFAULT = "GMT";

	/** タイムゾーン. */
	private static final String TIMEZONE_ASIA_TOKYO = "Asia/Tokyo";

	/** BacklogでOKのタイムゾーン. */
	private static final String[] AVAILABLE_TIMEZONES = {
		"Etc/GMT+11",
		"Pacific/Midway",
		"Pacific/Samoa",
		"US/Samoa",
		"US/Hawaii",
		"US/Alaska",
		"US/Pacific",
		"America/Tijuana",
		"US/Arizona",
		"US/Mountain",
		"America/Chihuahua",
		"America/Mazatlan",
		"US/Central",
		"America/Mexico_City",
		"America/Monterrey",
		"Canada/Saskatchewan",
		"Canada/East-Saskatchewan",
		"US/Eastern",
		"US/East-Indiana",
		"America/Bogota",
		"America/Lima",
		"America/Caracas",
		"America/La_Paz",
		"America/Santiago",
		"Canada/Newfoundland",
		"Etc/GMT+3",
		"America/Argentina/Buenos_Aires",
		"America/Buenos_Aires",
		"Atlantic/South_Georgia",
		"Atlantic/Azores",
		"Atlantic/Cape_Verde",
		"Africa/Casablanca",
		"Europe/Dublin",
		"Europe/Lisbon",
		"GMT",
		"Europe/London",
		"Africa/Monrovia",
		"Europe/Amsterdam",
		"Europe/Belgrade",
		"Europe/Berlin",
		"Europe/Bratislava",
		"Europe/Brussels",
		"Europe/Budapest",
		"Europe/Copenhagen",
		"Europe/Ljubljana",
		"Europe/Madrid",
		"Europe/Paris",
		"Europe/Prague",
		"Europe/Rome",
		"Europe/Sarajevo",
		"Europe/Skopje",
		"Europe/Stockholm",
		"Europe/Vienna",
		"Europe/Warsaw",
		"Europe/Zagreb",
		"Europe/Athens",
		"Europe/Bucharest",
		"Africa/Cairo",
		"Africa/Harare",
		"Europe/Helsinki",
		"Europe/Istanbul",
		"Asia/Istanbul",
		"Asia/Jerusalem",
		"Europe/Minsk",
		"Europe/Riga",
		"Europe/Sofia",
		"Europe/Tallinn",
		"Europe/Vilnius",
		"Asia/Baghdad",
		"Asia/Kuwait",
		"Europe/Moscow",
		"Africa/Nairobi",
		"Asia/Riyadh",
		"Europe/Volgograd",
		"Asia/Tehran",
		"Asia/Baku",
		"Asia/Muscat",
		"Asia/Tbilisi",
		"Asia/Yerevan",
		"Asia/Kabul",
		"Asia/Karachi",
		"Asia/Tashkent",
		"Asia/Calcutta",
		"Asia/Katmandu",
		"Asia/Almaty",
		"Asia/Dhaka",
		"Asia/Novosibirsk",
		"Asia/Rangoon",
		"Asia/Bangkok",
		"Etc/GMT-7",
		"Asia/Jakarta",
		"Asia/Krasnoyarsk",
		"Etc/GMT-8",
		"Asia/Chongqing",
		"Asia/Hong_Kong",
		"Asia/Irkutsk",
		"Asia/Kuala_Lumpur",
		"Australia/Perth",
		"Asia/Singapore",
		"Asia/Taipei",
		"Asia/Urumqi",
		"Asia/Seoul",
		"Asia/Tokyo",
		"Asia/Yakutsk",
		"Australia/Adelaide",
		"Australia/Darwin",
		"Australia/Brisbane",
		"Australia/Canberra",
		"Pacific/Guam",
		"Australia/Hobart",
		"Australia/Melbourne",
		"Pacific/Port_Moresby",
		"Australia/Sydney",
		"Asia/Vladivostok",
		"Asia/Magadan",
		"Etc/GMT-11",
		"Pacific/Auckland",
		"Pacific/Fiji",
		"Asia/Kamchatka",
		"Etc/GMT-12"
	};

	/**
	 * Constructor.
	 * @param success String
	 */
	public DefaultLocaleSettingJob(final String success) {
		super(success);
	}

	/**
	 * Execute
	 * @param input IInput
	 * @param display IDisplay
	 * @param context PeapatchContext
	 * @return Outcome
	 */
	@Override
	public String execute(final IInput input,
			final IDisplay display,
			final PeapatchContext context) {

		TimeZone tz = TimeZone.getDefault();
		String timezone = (tz != null) ? tz.getID() : TIMEZONE_ASIA_TOKYO;

		// Timezoneが"Japan"の場合.
		if ("Japan".equalsIgnoreCase(timezone)) {
			log(context, Level.INFO, "Timezone: Switched To " + TIMEZONE_ASIA_TOKYO);
			timezone = TIMEZONE_ASIA_TOKYO;
		}

		// Backlogの対応するTimezoneでない場合はGMTに
		if (!validateTimezone(timezone)) {
			log(context,
					Level.INFO,
					new StringBuilder()
							.append("Timezone: ")
							.append(timezone)
							.append(" cannot be used in Backlog. It's changed by ")
							.append(TIMEZONE_DEFAULT)
							.toString());
			timezone = TIMEZONE_DEFAULT;
		}
		log(context, Level.INFO, "Timezone: " + timezone);
		context.put("timezone", timezone);

		// Only the language codes are compared, so a Japanese locale with any country gives "ja";
		// the country of the default locale is never used.
		if (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
			context.put("lang", "ja");
			context.put("locale", "ja_JP.UTF-8");
		} else {
			context.put("lang", "en");
			context.put("locale", "en_US.UTF-8");
		}
		return success;
	}

	/**
	 * Timezoneのバリデーションチェック.
	 * @param tz Timezone
	 * @return true:成功、false:失敗
	 */
	private boolean validateTimezone(final String tz) {
		// Empty input is rejected before the lookup; otherwise the array is wrapped as a list on
		// each call and scanned linearly.
		return (StringUtils.isEmpty(tz)) ?
				false
				: Arrays.asList(AVAILABLE_TIMEZONES).contains(tz);
	}

}
