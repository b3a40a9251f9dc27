// Stand-in for Seasar2's ResourceUtil (not served by any registry): classpath resources as
// Properties, and a file: URL as a File.
package org.seasar.framework.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.seasar.framework.exception.IORuntimeException;

public final class ResourceUtil {

	private ResourceUtil() {
	}

	/** The properties file at that classpath path; fails when there is none. */
	public static Properties getProperties(String path) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ResourceUtil.class.getClassLoader();
		}
		InputStream in = cl.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
		if (in == null) {
			throw new IllegalArgumentException("resource not found on the classpath: " + path);
		}
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException e) {
			throw new IORuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
				// nothing left to read
			}
		}
	}

	/** The file a file: URL points to (null for a null URL). */
	public static File getFile(URL url) {
		if (url == null) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}
}
