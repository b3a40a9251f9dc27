/*
 * Picks a CSS class for a profile URL from host-to-class mappings in
 * userprofile-urlstyle.properties, loaded once when the class initialises; blank, malformed or
 * unmatched URLs get the default "web" class.
 */
package jp.co.cyrera.backlog.webwork.helper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import jp.co.cyrera.backlog.webwork.BaseAction;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.util.ResourceUtil;

public class UserProfileURLHelperAction extends BaseAction {

	private static final long		serialVersionUID		= -4367219203548436121L;

	public static final String		DEFAULT_URL_CSS_CLASS	= "web";
	private static final String		URL_CSS_CLASS_MAPPINGS_FILENAME	= "userprofile-urlstyle.properties";
	private static Properties MAPPINGS;
	static {
		MAPPINGS = ResourceUtil.getProperties(URL_CSS_CLASS_MAPPINGS_FILENAME);
	}

	public String getCssClass(final String url) {
		if (StringUtils.isBlank(url)) {
			return DEFAULT_URL_CSS_CLASS;
		}

		try {
			URL u = new URL(url);
			String host = u.getHost();

			String cssClass = MAPPINGS.getProperty(host);
			if (cssClass != null) {
				return cssClass;
			}

			for (Object key : MAPPINGS.keySet()) {
				String pat = (String) key;
				if (pat.startsWith(".") ? host.endsWith(pat) : host.endsWith("." + pat)) {
					return MAPPINGS.getProperty(pat);
				}
			}

			return DEFAULT_URL_CSS_CLASS;
		} catch (MalformedURLException e) {
			log.warn(e, e);
			return DEFAULT_URL_CSS_CLASS;
		}
	}

}
