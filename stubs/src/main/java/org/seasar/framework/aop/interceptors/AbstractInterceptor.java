// Stand-in for Seasar2's AbstractInterceptor (not served by any registry): the serializable base of
// the project's own aopalliance interceptors; subclasses implement invoke(MethodInvocation).
package org.seasar.framework.aop.interceptors;

import java.io.Serializable;

import org.aopalliance.intercept.MethodInterceptor;

public abstract class AbstractInterceptor implements MethodInterceptor, Serializable {

	private static final long serialVersionUID = 1L;
}
