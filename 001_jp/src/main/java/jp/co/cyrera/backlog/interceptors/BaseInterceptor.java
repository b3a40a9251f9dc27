/*
 * Gives each interceptor a commons-logging Log named after its concrete subclass through
 * getClass().
 */
package jp.co.cyrera.backlog.interceptors;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * インターセプターのベースクラスです。
 */
public abstract class BaseInterceptor implements MethodInterceptor {

    protected final Log log = LogFactory.getLog(getClass());

}
