// Stand-in for Seasar2's TransactionUtil (not served by any registry): Transaction calls with
// unchecked exceptions.
package org.seasar.framework.util;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Wraps both checked exceptions in IllegalStateException, unlike Seasar2, which throws
 * RollbackRuntimeException or SystemRuntimeException.
 */
public final class TransactionUtil {

	private TransactionUtil() {
	}

	public static void enlistResource(Transaction tx, XAResource xaResource) {
		try {
			tx.enlistResource(xaResource);
		} catch (RollbackException | SystemException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public static void registerSynchronization(Transaction tx, Synchronization sync) {
		try {
			tx.registerSynchronization(sync);
		} catch (RollbackException | SystemException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}
}
