/*
 * Resolves a help page key to a redirect URL taken from per-language properties and exposes it
 * through getUrl. execute turns a blank key into "top" and falls back to the "top" URL when the
 * key has no entry. getRedirectUrl picks the Japanese or the default property set by locale
 * language, then fills the {0} placeholder with a regional path segment.
 */
package jp.co.cyrera.backlog.webwork;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;

import org.apache.commons.lang.StringUtils;

public class HelpRedirectAction extends BaseAction {
	private static final long serialVersionUID = 4999057061653757378L;

	private static final String DEFAULT_KEY = "top";
	private static final String DEFAULT_RESOURCE_NAME = "help.properties";
	private static final String JA_RESOURCE_NAME = "help_ja.properties";
	/**
	 * Filled once when the class loads; "ja" maps to the Japanese file and "default" serves every
	 * other language.
	 */
	private static final Map<String, Properties> propertiesMap;
	static {
		Map<String, Properties> tmpMap = new HashMap<String, Properties>();
		tmpMap.put(Locale.JAPANESE.getLanguage(), Backlog.getProperties(JA_RESOURCE_NAME));
		tmpMap.put("default", Backlog.getProperties(DEFAULT_RESOURCE_NAME));
		propertiesMap = Collections.unmodifiableMap(tmpMap);
	}

	private String key;
	private String url;

	public String getKey() {
		return key;
	}

	@RequestParam
	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public String execute() throws Exception {
		if (StringUtils.isBlank(key)) {
			key = DEFAULT_KEY;
		}

		url = getRedirectUrl(key);

		// If "top" has no entry either, url stays empty.
		if (StringUtils.isBlank(url)) {
			url = getRedirectUrl(DEFAULT_KEY);
		}

		return SUCCESS;
	}

	/**
	 * propertiesからredirectURLを取得する.
	 * @param key redirectするurlのkey
	 */
	final String getRedirectUrl(String key) {
		if(StringUtils.isBlank(key)) return "";

		Locale locale = getLocale();
		Properties properties = getProperties(locale);

		if(properties != null && properties.containsKey(key)) {
			String arg = getConvertArg(locale);
			// MessageFormat puts the segment in place of {0}, e.g. a zh_TW locale inserts "tw/";
			// single quotes in the property value act as MessageFormat escapes.
			return MessageFormat.format(properties.getProperty(key), new String[] { arg });
		}

		return "";
	}

	private Properties getProperties(Locale locale) {
		String language = locale.getLanguage();
		if(propertiesMap.containsKey(language)) {
			return propertiesMap.get(language);
		}

		return propertiesMap.get("default");
	}

	private String getConvertArg(Locale locale) {
		String convert = "";
		if (locale != null && StringUtils.isNotEmpty(locale.getLanguage())) {
			String lang = locale.getLanguage();
			String country = locale.getCountry();

			// Chinese needs both language and country to match, while Korean matches on language
			// alone, so ko_KR and plain ko both give "kr/"; anything else, Japanese included,
			// gives an empty segment.
			if(lang.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) && country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
				convert = "tw/";
			} else if(lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
				convert = "cn/";
			} else if(lang.equals(Locale.KOREAN.getLanguage())) {
				convert = "kr/";
			} else if(lang.equals("vi")) {
				convert = "vn/";
			}
		}

		return convert;
	}
}
