/*
 * Base for interceptors: a per-subclass logger and empty init and destroy methods.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.interceptor.Interceptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseInterceptor implements Interceptor {

	protected final Log log = LogFactory.getLog(getClass());

	public void init() {
	}

	public void destroy() {
	}
}
