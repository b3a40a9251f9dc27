// Stand-in for Seasar2's RequiredInterceptor (not served by any registry): runs the call in the
// current transaction, or in a new one that commits when the call returns and rolls back when it
// throws.
package org.seasar.extension.tx;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.aopalliance.intercept.MethodInvocation;
import org.seasar.framework.aop.interceptors.AbstractInterceptor;

public class RequiredInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 1L;

	private final transient TransactionManager transactionManager;

	public RequiredInterceptor(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
			return invocation.proceed();
		}
		transactionManager.begin();
		Object result;
		try {
			result = invocation.proceed();
		} catch (Throwable t) {
			transactionManager.rollback();
			throw t;
		}
		transactionManager.commit();
		return result;
	}
}
