// Stand-in for Seasar2's Logger (not served by any registry) over commons-logging. log(code, args)
// writes a message code; its first letter gives the level (D debug, I info, W warn, E error).
package org.seasar.framework.log;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Logger {

	private final Log log;

	private Logger(Class<?> clazz) {
		this.log = LogFactory.getLog(clazz);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	public void error(String message, Throwable t) {
		log.error(message, t);
	}

	public void log(String messageCode, Object[] args) {
		String message = args == null ? messageCode : messageCode + " " + Arrays.toString(args);
		switch (messageCode.charAt(0)) {
		case 'E':
			log.error(message);
			break;
		case 'W':
			log.warn(message);
			break;
		case 'I':
			log.info(message);
			break;
		default:
			log.debug(message);
			break;
		}
	}
}
