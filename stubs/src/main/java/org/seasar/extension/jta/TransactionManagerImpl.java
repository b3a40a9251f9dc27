// Stand-in for Seasar2's TransactionManagerImpl (not served by any registry): one TransactionImpl per
// thread. The transaction stays current while commit/rollback run its Synchronizations, and is
// detached from the thread afterwards.
package org.seasar.extension.jta;

import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class TransactionManagerImpl implements TransactionManager {

	private final ThreadLocal<TransactionImpl> current = new ThreadLocal<TransactionImpl>();

	public void begin() throws NotSupportedException, SystemException {
		if (current.get() != null) {
			throw new NotSupportedException("a transaction is already active on this thread");
		}
		current.set(new TransactionImpl());
	}

	public void commit() throws RollbackException, HeuristicRollbackException, SystemException {
		TransactionImpl tx = required();
		try {
			tx.commit();
		} finally {
			current.remove();
		}
	}

	public void rollback() throws SystemException {
		TransactionImpl tx = required();
		try {
			tx.rollback();
		} finally {
			current.remove();
		}
	}

	public void setRollbackOnly() {
		required().setRollbackOnly();
	}

	public int getStatus() {
		TransactionImpl tx = current.get();
		return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
	}

	public Transaction getTransaction() {
		return current.get();
	}

	public Transaction suspend() {
		TransactionImpl tx = current.get();
		current.remove();
		return tx;
	}

	public void resume(Transaction tx) throws InvalidTransactionException {
		if (!(tx instanceof TransactionImpl)) {
			throw new InvalidTransactionException(String.valueOf(tx));
		}
		if (current.get() != null) {
			throw new IllegalStateException("a transaction is already active on this thread");
		}
		current.set((TransactionImpl) tx);
	}

	public void setTransactionTimeout(int seconds) {
		// transactions of this manager have no timeout
	}

	private TransactionImpl required() {
		TransactionImpl tx = current.get();
		if (tx == null) {
			throw new IllegalStateException("no transaction on this thread");
		}
		return tx;
	}
}
