// Stand-in for Seasar2's XAConnectionImpl (not served by any registry): an XAConnection over one
// physical connection whose XAResource runs a local transaction on it: start turns auto-commit
// off, commit/rollback end the transaction and restore auto-commit.
package org.seasar.extension.dbcp.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAConnectionImpl implements XAConnection {

	private final Connection connection;

	private final XAResource xaResource = new LocalXAResource();

	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

	public XAConnectionImpl(Connection connection) {
		this.connection = connection;
	}

	public XAResource getXAResource() {
		return xaResource;
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws SQLException {
		if (!connection.isClosed()) {
			connection.close();
		}
		javax.sql.ConnectionEvent event = new javax.sql.ConnectionEvent(this);
		for (ConnectionEventListener l : listeners) {
			l.connectionClosed(event);
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	public void addStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException("statement events");
	}

	public void removeStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException("statement events");
	}

	private final class LocalXAResource implements XAResource {

		private Xid current;

		private boolean autoCommit;

		/**
		 * The flags are never read, so TMJOIN and TMRESUME, which under XA join or resume a
		 * branch, act like TMNOFLAGS and fail with XAER_PROTO while a branch is current.
		 */
		public void start(Xid xid, int flags) throws XAException {
			if (current != null) {
				throw new XAException(XAException.XAER_PROTO);
			}
			try {
				autoCommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw xaException(e);
			}
			current = xid;
		}

		/**
		 * Flags are ignored here, so TMSUSPEND and TMFAIL leave the branch unchanged, where XA
		 * would suspend it or mark it rollback-only.
		 */
		public void end(Xid xid, int flags) throws XAException {
			check(xid);
		}

		/**
		 * Votes XA_OK without doing any work, where XA expects the branch's work to be made
		 * durable before the vote.
		 */
		public int prepare(Xid xid) throws XAException {
			check(xid);
			return XA_OK;
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			check(xid);
			try {
				connection.commit();
			} catch (SQLException e) {
				throw xaException(e);
			} finally {
				finish();
			}
		}

		public void rollback(Xid xid) throws XAException {
			check(xid);
			try {
				connection.rollback();
			} catch (SQLException e) {
				throw xaException(e);
			} finally {
				finish();
			}
		}

		private void finish() throws XAException {
			current = null;
			try {
				connection.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				throw xaException(e);
			}
		}

		private void check(Xid xid) throws XAException {
			if (current == null || current != xid) {
				throw new XAException(XAException.XAER_NOTA);
			}
		}

		public void forget(Xid xid) throws XAException {
			check(xid);
			current = null;
		}

		public Xid[] recover(int flag) {
			return new Xid[0];
		}

		public boolean isSameRM(XAResource other) {
			return other == this;
		}

		public int getTransactionTimeout() {
			return 0;
		}

		public boolean setTransactionTimeout(int seconds) {
			return false;
		}

		private XAException xaException(SQLException e) {
			XAException xe = new XAException(e.toString());
			xe.errorCode = XAException.XAER_RMERR;
			xe.initCause(e);
			return xe;
		}
	}
}
