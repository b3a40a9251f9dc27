// Stand-in for Seasar2's TransactionManagerUtil (not served by any registry).
package org.seasar.framework.util;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public final class TransactionManagerUtil {

	private TransactionManagerUtil() {
	}

	/** The transaction of the current thread, or null when there is none. */
	public static Transaction getTransaction(TransactionManager tm) {
		try {
			return tm.getTransaction();
		} catch (SystemException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}
}
