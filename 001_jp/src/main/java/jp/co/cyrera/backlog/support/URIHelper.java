/*
 * Static URL checks. One tests whether a string is an http or https URL. Another rejects a URI
 * whose host is blank, localhost, unresolvable, or resolves into a local, private or reserved
 * range. A third strips user info from a URL string.
 */
package jp.co.cyrera.backlog.support;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;

public class URIHelper {

	private static final Log LOG = LogFactory.getLog(URIHelper.class);
	
	public static boolean isHttpUrl(String value) {
		// Only the http and https schemes are accepted; the second argument is a set of validator
		// option flags.
		UrlValidator validator = new UrlValidator(new String[]{"http", "https"}, 24L);
		return validator.isValid(value);
	}
	
	public static final boolean isBadURI(URI uri) {
		String host = uri.getHost();
		if (StringUtils.isBlank(host)) {
			return true;
		}
		if (host.equals("localhost")) {
			return true;
		}
		InetAddress ia = null;
		try {
			// Resolving the host lets a name be rejected for the address it points to, not only
			// for how it is spelled.
			ia = InetAddress.getByName(host);
			if (ia.isMulticastAddress()
					|| ia.isAnyLocalAddress()
					|| ia.isLinkLocalAddress()
					|| ia.isLoopbackAddress()
					|| ia.isSiteLocalAddress()) {
				return true;
			}
			// 0.*.*.*
			// 10.*.*.*
			// 127.*.*.*
			// 172.16.*.*     ～172.31.*.*
			// 169.254.*.*
			// 192.168.*.*
			// 192.0.2.*
			// 192.88.99.*
			// 255.255.255.255
			// 224.0.0.0      ～239.255.255.255
			int addr = ia.hashCode();
			if ((addr & 0xff000000) == 0x00000000) {
				return true;
			} else if ((addr & 0xff000000) == 0x0a000000) {
				return true;
			} else if ((addr & 0xff000000) == 0x7f000000) {
				return true;
			} else if ((addr & 0xfff00000) == 0xac100000) {
				return true;
			} else if ((addr & 0xffff0000) == 0xa9fe0000) {
				return true;
			} else if ((addr & 0xffff0000) == 0xc0a80000) {
				return true;
			} else if ((addr & 0xffffff00) == 0xc0000200) {
				return true;
			} else if ((addr & 0xffffff00) == 0xc0586300) {
				return true;
			} else if (addr == 0xffffffff) {
				return true;
			} else if ((addr & 0xf0000000) == 0xe0000000) {
				return true;
			} else {
				return false;
			}
		} catch (UnknownHostException e) {
			// 名前が解けない場合にも拒否する
			LOG.warn("Unknown host:" + host);
			return true;
		}
	}
	
	public static String takeOutUserInfo(String value) {
		try {
			URL url = new URL(value);
			String userInfo = url.getUserInfo();
			return StringUtils.replace(value, userInfo + "@", "");
		} catch (MalformedURLException e) {
			LOG.warn("Invalid url: " + value);
		}
		return value;
	}
}
