package jp.co.cyrera.backlog.util;

import com.opensymphony.xwork.ActionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import jp.co.cyrera.backlog.context.BacklogContext;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.util.locale.Language;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.seasar.framework.util.ResourceUtil;

/**
 * Loads the supported languages, language fallbacks and time zones from two properties files once
 * at class load. For a given space and user it resolves the language key, Locale and time zone
 * used for display and mail. createLocaleContext does the resolving, and the mail template path
 * and mail charset methods call it. It reads the server's "timezone" and "lang" components from
 * the Seasar container, so the container must be initialized first. The loaded lists and maps are
 * replaced with unmodifiable views and shared by all callers.
 */
public class LocaleUtil {

	private static final Log log = LogFactory.getLog(LocaleUtil.class);
	private static final String resourcePathPrefix = "/mail";
	private static final String UTF8 = "UTF-8";
	public static final boolean USE_ACTION_CONTEXT = true;

	/**
	 * The lists keep the file's numbering order for display, and the maps give label lookup by
	 * key; the static block swaps these for unmodifiable views once they are filled.
	 */
	private static List<KeyValue> languageList = new ArrayList<KeyValue>();
	private static List<KeyValue> timezoneList = new ArrayList<KeyValue>();
	private static Map<String, String> languageMap = new HashMap<String, String>();
	private static Map<String, String> timezoneMap = new HashMap<String, String>();
	/**
	 * languageObjectMap holds full Language entries by key, and fallbackObjectMap maps extra keys
	 * onto one of those same entries.
	 */
	private static Map<String, Language> languageObjectMap = new HashMap<String, Language>();
	private static Map<String, Language> fallbackObjectMap = new HashMap<String, Language>();

	static {
		Properties languages = ResourceUtil.getProperties("languages.properties");
		// maxno must be present and numeric or class initialization fails; any number from 1 to
		// maxno with a missing key or label is skipped, so gaps in the numbering are allowed.
		int maxno = Integer.parseInt(languages.getProperty("maxno"));
		for (int i = 1; i <= maxno; i++) {
			String no = String.valueOf(i);
			KeyValue item = new DefaultKeyValue(languages.getProperty("language." + no), languages.getProperty("language.label." + no));
			if (item.getKey() == null || item.getValue() == null) {
				continue;
			}
			languageList.add(item);
			String key = item.getKey().toString();
			String label = item.getValue().toString();
			languageMap.put(key, label);

			Language l = new Language(key, label, languages.getProperty("language.l." + no), languages.getProperty("language.c." + no),
					languages.getProperty("language.mailcharset." + no));
			languageObjectMap.put(key, l);
		}
		languageList = Collections.unmodifiableList(languageList);
		languageMap = Collections.unmodifiableMap(languageMap);
		languageObjectMap = Collections.unmodifiableMap(languageObjectMap);

		// A fallback entry is kept only when its target language was loaded above, which is why
		// this loop has to run after languageObjectMap is filled.
		int fallbackMaxno = Integer.parseInt(languages.getProperty("fallback.maxno"));
		for (int i = 1; i <= fallbackMaxno; i++) {
			String no = String.valueOf(i);
			String key = languages.getProperty("fallback." + no);
			String value = languages.getProperty("fallback.language." + no);
			if (key == null || value == null) {
				continue;
			}
			if (languageObjectMap.containsKey(value)) {
				fallbackObjectMap.put(key, languageObjectMap.get(value));
			}
		}

		// Time zones follow the same numbered scheme, using timezone.id.N and timezone.label.N up
		// to maxno.
		Properties timezones = ResourceUtil.getProperties("timezones.properties");
		int maxno2 = Integer.parseInt(timezones.getProperty("maxno"));
		for (int i = 1; i <= maxno2; i++) {
			String no = String.valueOf(i);
			KeyValue item = new DefaultKeyValue(timezones.getProperty("timezone.id." + no), timezones.getProperty("timezone.label." + no));
			if (item.getKey() == null || item.getValue() == null) {
				continue;
			}
			timezoneList.add(item);
			timezoneMap.put(item.getKey().toString(), item.getValue().toString());
		}
		timezoneList = Collections.unmodifiableList(timezoneList);
		timezoneMap = Collections.unmodifiableMap(timezoneMap);
	}

	public static LocaleContext createLocaleContext(Space space, User user, boolean withActionContext) {
		String language = null;
		String timezone = null;
		String actionContextLanguage = null;

		// Both server defaults are required: without them every call throws, even when the user or
		// space supplies its own values.
		String serverTimeZoneString = (String) SingletonS2ContainerFactory.getContainer().getComponent("timezone");
		String serverLanguage = (String) SingletonS2ContainerFactory.getContainer().getComponent("lang");

		if (serverTimeZoneString == null) {
			throw new RuntimeException("serverTimeZone is null");
		}
		if (serverLanguage == null) {
			throw new RuntimeException("serverLanguage is null");
		}
		// The request locale is matched first by its bare language code, then by the lower-cased
		// language_country form, which may also hit a fallback key. For example, language "zh"
		// with country "TW" tries "zh" and then "zh_tw". The result is used only when
		// withActionContext is true.
		ActionContext context = ActionContext.getContext();
		if ((context != null) && (context.getLocale() != null)) {
			Locale actionConextLocale = context.getLocale();
			String l = actionConextLocale.getLanguage();
			if (languageMap.containsKey(l)) {
				actionContextLanguage = l;
			} else {
				String c = actionConextLocale.getCountry();
				String lc = (l + (StringUtils.isBlank(c) ? "" : "_" + c)).toLowerCase();
				if (languageMap.containsKey(lc) || fallbackObjectMap.containsKey(lc)) {
					actionContextLanguage = lc;
				}
			}
		}

		// Time zone priority is the user, then the space, then the server default.
		if ((user != null) && (user.getTimezone() != null)) {
			timezone = user.getTimezone();
		} else if ((space != null) && (space.getTimezone() != null)) {
			timezone = space.getTimezone();
		} else {
			timezone = serverTimeZoneString;
		}

		// Language priority is the user, then the request locale when enabled, then the space,
		// then the server default, so the request locale never overrides a user's own setting.
		if ((user != null) && (user.getLang() != null)) {
			language = user.getLang();
		} else if (withActionContext && actionContextLanguage != null) {
			language = actionContextLanguage;
		} else if ((space != null) && (space.getLang() != null)) {
			language = space.getLang();
		} else {
			language = serverLanguage;
		}

		Locale locale;
		String lang;
		// A known key or fallback key yields the configured language and country together with the
		// Language id; any other string is used both as a bare language code and as the key.
		if (languageObjectMap.containsKey(language)) {
			Language l = languageObjectMap.get(language);
			locale = new Locale(l.getLanguage(), l.getCountry());
			lang = l.getId();
		} else if (fallbackObjectMap.containsKey(language)) {
			Language l = fallbackObjectMap.get(language);
			locale = new Locale(l.getLanguage(), l.getCountry());
			lang = l.getId();
		} else {
			// unknown language key: keep the given string as it is
			locale = new Locale(language);
			lang = language;
		}

		LocaleContext mlContext = new LocaleContext();
		mlContext.setLangKey(lang);
		// TimeZone.getTimeZone returns GMT for an unrecognized id rather than failing.
		mlContext.setServerTimeZone(TimeZone.getTimeZone(serverTimeZoneString));
		mlContext.setLocale(locale);
		mlContext.setTimeZone(TimeZone.getTimeZone(timezone));
		return mlContext;
	}

	/**
	 * The request locale is ignored here, so only user, space and server settings decide.
	 */
	public static LocaleContext createLocaleContext(Space space, User user) {
		return createLocaleContext(space, user, false);
	}

	/**
	 * Looks for "/mail/<langKey>/<templateName>" on the classpath and falls back to
	 * "/mail/<templateName>"; for example, key "ja" with "x.txt" checks "/mail/ja/x.txt" first.
	 */
	public static String getTemplatePathByLocale(String templateName, Space space, User user) {
		LocaleContext context = createLocaleContext(space, user);
		String resourcePath = resourcePathPrefix + "/" + context.getLangKey() + "/" + templateName;
		if (LocaleUtil.class.getResource(resourcePath) == null) {
			resourcePath = resourcePathPrefix + "/" + templateName;
		}
		if (log.isDebugEnabled()) {
			log.debug("mail template path = " + resourcePath);
		}
		return resourcePath;
	}

	public static Map<String, String> getLanguageMap() {
		return languageMap;
	}

	public static Map<String, String> getTimezoneMap() {
		return timezoneMap;
	}

	public static Map<String, Language> getLanguageObjectMap() {
		return languageObjectMap;
	}

	public static List<KeyValue> getLanguageList() {
		return languageList;
	}

	public static List<KeyValue> getTimezoneList() {
		return timezoneList;
	}

	/**
	 * Fails fast with a RuntimeException instead of returning null when the container has no
	 * BacklogContext or that context has no LocaleContext.
	 */
	public static LocaleContext getCurrentLocaleContext() {
		BacklogContext context = (BacklogContext) SingletonS2ContainerFactory.getContainer().getComponent(BacklogContext.class);
		if (context == null) {
			throw new RuntimeException("there's no BacklogContext");
		}
		LocaleContext locale = context.getLocaleContext();
		if (locale == null) {
			throw new RuntimeException("there's no LocaleContext");
		}
		return locale;
	}

	/**
	 * A user's force-UTF-8 mail setting takes precedence over the language's configured mail
	 * charset.
	 */
	public final static String getCharsetForMail(Space space, User user) {
		if (isMailForceUtf8(user)) {
			return UTF8;
		}
		return getCharsetForMailWithoutMailSettings(space, user);
	}

	/**
	 * Uses the resolved language key; a key that is not among the loaded languages, such as an
	 * unknown bare code, gives UTF-8.
	 */
	final static String getCharsetForMailWithoutMailSettings(Space space, User user) {
		String lang = createLocaleContext(space, user).getLangKey();
		if (languageObjectMap.containsKey(lang)) {
			return languageObjectMap.get(lang).getMailcharset();
		}
		return UTF8;
	}

	private final static boolean isMailForceUtf8(User user) {
		return user != null && user.getMail() != null && user.getMail().getForceUtf8();
	}

	public final static boolean isMailCharsetUtf8WithoutMailSettings(Space space, User user) {
		return UTF8.equals(getCharsetForMailWithoutMailSettings(space, user));
	}

	/**
	 * Null or empty input is returned unchanged. When DateUtil.canUseMultilingual(null) is false,
	 * the keys zh_cn, zh_tw, ko and vi become "en", and any other key passes through.
	 */
	public static String convertLanguage(String lang) {
		if (StringUtils.isEmpty(lang)) {
			return lang;
		}
		if (!DateUtil.canUseMultilingual(null) &&
			((lang.equals("zh_cn") || lang.equals("zh_tw") || lang.equals("ko") || lang.equals("vi")))) {
			return "en";
		}
		return lang;
	}
}
