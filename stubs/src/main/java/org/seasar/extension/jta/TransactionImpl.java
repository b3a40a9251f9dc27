// Stand-in for Seasar2's TransactionImpl (not served by any registry): a local JTA transaction. Its
// XAResources are started when enlisted and ended and committed in one phase (or rolled back) at
// completion; Synchronizations get beforeCompletion before a commit and afterCompletion after
// either outcome, while the transaction is still the thread's current one.
package org.seasar.extension.jta;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TransactionImpl implements Transaction {

	private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong();

	private final Xid xid;

	private final List<XAResource> resources = new ArrayList<XAResource>();

	private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();

	private int status = Status.STATUS_ACTIVE;

	public TransactionImpl() {
		final byte[] id = Long.toString(IDS.incrementAndGet()).getBytes();
		xid = new Xid() {
			public int getFormatId() {
				return 0x5332;
			}

			public byte[] getGlobalTransactionId() {
				return id;
			}

			public byte[] getBranchQualifier() {
				return new byte[0];
			}
		};
	}

	public int getStatus() {
		return status;
	}

	public boolean enlistResource(XAResource xaResource) throws RollbackException, SystemException {
		checkActive();
		if (resources.contains(xaResource)) {
			return false;
		}
		try {
			xaResource.start(xid, XAResource.TMNOFLAGS);
		} catch (XAException e) {
			throw systemException(e);
		}
		resources.add(xaResource);
		return true;
	}

	/**
	 * JTA's delistResource only ends the resource's association. This one also commits the
	 * resource in one phase, or rolls it back for TMFAIL, and drops it, so its work no longer
	 * follows the transaction's outcome.
	 */
	public boolean delistResource(XAResource xaResource, int flag) throws SystemException {
		if (!resources.remove(xaResource)) {
			return false;
		}
		try {
			xaResource.end(xid, flag);
			if (flag == XAResource.TMFAIL) {
				xaResource.rollback(xid);
			} else {
				xaResource.commit(xid, true);
			}
		} catch (XAException e) {
			throw systemException(e);
		}
		return true;
	}

	public void registerSynchronization(Synchronization sync) throws RollbackException, SystemException {
		checkActive();
		synchronizations.add(sync);
	}

	public void setRollbackOnly() {
		status = Status.STATUS_MARKED_ROLLBACK;
	}

	public void commit() throws RollbackException, HeuristicRollbackException, SystemException {
		if (status == Status.STATUS_ACTIVE) {
			try {
				for (Synchronization s : new ArrayList<Synchronization>(synchronizations)) {
					s.beforeCompletion();
				}
			} catch (RuntimeException e) {
				status = Status.STATUS_MARKED_ROLLBACK;
			}
		}
		if (status == Status.STATUS_MARKED_ROLLBACK) {
			rollback();
			throw new RollbackException("the transaction was marked rollback-only and has been rolled back");
		}
		checkActive();
		status = Status.STATUS_COMMITTING;
		XAException failure = null;
		int i = 0;
		// Each resource is ended and committed in one phase, one after another, with no prepare
		// step, unlike a two-phase JTA commit over several enlisted resources.
		for (; i < resources.size() && failure == null; i++) {
			try {
				resources.get(i).end(xid, XAResource.TMSUCCESS);
				resources.get(i).commit(xid, true);
			} catch (XAException e) {
				failure = e;
			}
		}
		if (failure != null) {
			// the failed one and those after it are rolled back
			for (int j = i - 1; j < resources.size(); j++) {
				try {
					resources.get(j).rollback(xid);
				} catch (XAException ignore) {
					// already failed; reported below
				}
			}
			status = Status.STATUS_ROLLEDBACK;
			afterCompletion();
			if (i == 1) {
				RollbackException re = new RollbackException(failure.toString());
				re.initCause(failure);
				throw re;
			}
			throw systemException(failure);
		}
		status = Status.STATUS_COMMITTED;
		afterCompletion();
	}

	public void rollback() throws SystemException {
		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
			throw new IllegalStateException("transaction is not active: status " + status);
		}
		status = Status.STATUS_ROLLING_BACK;
		XAException failure = null;
		for (XAResource r : resources) {
			try {
				r.end(xid, XAResource.TMFAIL);
				r.rollback(xid);
			} catch (XAException e) {
				failure = failure == null ? e : failure;
			}
		}
		status = Status.STATUS_ROLLEDBACK;
		afterCompletion();
		if (failure != null) {
			throw systemException(failure);
		}
	}

	private void afterCompletion() {
		for (Synchronization s : new ArrayList<Synchronization>(synchronizations)) {
			s.afterCompletion(status);
		}
	}

	private void checkActive() {
		if (status != Status.STATUS_ACTIVE) {
			throw new IllegalStateException("transaction is not active: status " + status);
		}
	}

	private static SystemException systemException(XAException e) {
		SystemException se = new SystemException(e.toString());
		se.initCause(e);
		return se;
	}
}
