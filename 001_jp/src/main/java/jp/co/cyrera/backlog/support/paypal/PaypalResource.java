package jp.co.cyrera.backlog.support.paypal;

import java.util.Properties;

import jp.co.cyrera.backlog.Backlog;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * PaypalResource.
 * </p>
 *
 */
public class PaypalResource {

	private static Properties PROPERTIES = Backlog.getProperties("paypal.properties");

	/**
	 * <p>
	 * prop.
	 * </p>
	 *
	 * @param key a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static final String prop(String key) {
		return PROPERTIES.getProperty(key);
	}

	/**
	 * <p>
	 * cmdUrl.
	 * </p>
	 *
	 * @param cmd a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static final String cmdUrl(String cmd) {
		StringBuilder buf = new StringBuilder();
		String url = prop("PaypalURL");
		buf.append(url).append("/cgi-bin/webscr");
		if (StringUtils.isNotEmpty(cmd)) {
			buf.append("?cmd=").append(cmd);
		}
		return buf.toString();
	}

	/**
	 * <p>
	 * cmdUrl.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public static final String cmdUrl() {
		return cmdUrl(null);
	}

}
