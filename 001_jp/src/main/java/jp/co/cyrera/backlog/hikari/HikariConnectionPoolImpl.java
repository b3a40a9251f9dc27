/*
 * Adapts a HikariCP data source to Seasar's ConnectionPool so connections can join JTA
 * transactions. On the first checkOut inside a transaction, it enlists the new connection's XA
 * resource and registers this object as the transaction's Synchronization. It then caches that
 * connection in txActivePool_ so later checkOuts in the same transaction share it. afterCompletion
 * closes the cached connection on commit or rollback. Without a transaction checkOut returns a
 * fresh local-transaction connection, or refuses when local transactions are disabled; returned
 * connections are closed rather than kept here.
 */
package jp.co.cyrera.backlog.hikari;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.seasar.extension.dbcp.ConnectionPool;
import org.seasar.extension.dbcp.ConnectionWrapper;
import org.seasar.extension.dbcp.impl.ConnectionWrapperImpl;
import org.seasar.extension.dbcp.impl.XAConnectionImpl;
import org.seasar.framework.exception.SIllegalStateException;
import org.seasar.framework.log.Logger;
import org.seasar.framework.util.TransactionManagerUtil;
import org.seasar.framework.util.TransactionUtil;

public class HikariConnectionPoolImpl implements ConnectionPool, Synchronization {

    private static Logger logger_ = Logger.getLogger(HikariConnectionPoolImpl.class);

    /**
     * The physical pool; built from the config at construction and shut down by close().
     */
    private final HikariDataSource hikariDataSource;

    /**
     * Must be set before checkOut; getTransaction reads the current transaction through it.
     */
    private TransactionManager transactionManager_;

    public HikariConnectionPoolImpl(HikariConfig hikariConfig) {
        this.hikariDataSource = new HikariDataSource(hikariConfig);
    }

    private boolean allowLocalTx_ = true;

    /**
     * Maps each live transaction to the single connection it uses.
     */
    private Map<Transaction, ConnectionWrapper> txActivePool_ = new ConcurrentHashMap<Transaction, ConnectionWrapper>();

    public TransactionManager getTransactionManager() {
        return transactionManager_;
    }

    public void setTransactionManager(TransactionManager transactionManager) {
        transactionManager_ = transactionManager;
    }

    public boolean isAllowLocalTx() {
        return allowLocalTx_;
    }

    public void setAllowLocalTx(boolean allowLocalTx) {
        allowLocalTx_ = allowLocalTx;
    }

    @Override
    public ConnectionWrapper checkOut() throws SQLException {
        Transaction tx = getTransaction();
        // Outside a transaction, checkOut fails unless allowLocalTx is true, which is the default.
        if (tx == null && !isAllowLocalTx()) {
            throw new SIllegalStateException("ESSR0311", null);
        }

        // Returns null when tx is null, so local calls always get a new connection.
        ConnectionWrapper con = getConnectionTxActivePool(tx);
        if (con != null) {
            return con;
        }

        // localTx is true only when no transaction is active.
        con = createConnection(tx == null);
        if (tx != null) {
            // If enlisting or registering throws, nothing is cached for tx.
            TransactionUtil.enlistResource(tx, con.getXAResource());
            TransactionUtil.registerSynchronization(tx, this);
            setConnectionTxActivePool(tx, con);
        }
        return con;
    }

    @Override
    public void checkIn(ConnectionWrapper connectionWrapper) {
        // Cleans the wrapper, commits the physical connection, then closes it; a failed commit is
        // only logged and the close still happens.
        connectionWrapper.cleanup();
        try {
            connectionWrapper.getPhysicalConnection().commit();
        } catch (SQLException e) {
            logger_.error("Commit for physical connection failed", e);
        }
        connectionWrapper.closeReally();
    }

    @Override
    public void release(ConnectionWrapper connectionWrapper) {
        Transaction tx = getTransaction();
        if (tx != null) {
            // Drops the current transaction's mapping before closing, so a later checkOut in that
            // transaction creates a new connection.
            txActivePool_.remove(tx);
        }
        connectionWrapper.closeReally();
    }

    @Override
    public void close() {
        // Closes every connection still bound to a transaction before shutting the data source
        // down.
        txActivePool_.values().stream().forEach(v -> v.closeReally());
        txActivePool_.clear();
        hikariDataSource.close();
    }

    @Override
    public int getActivePoolSize() {
        // Constant 0, since connections outside transactions are not tracked here.
        return 0;
    }

    @Override
    public int getTxActivePoolSize() {
        return txActivePool_.size();
    }

    @Override
    public int getFreePoolSize() {
        return 0;
    }

    @Override
    public int getMaxPoolSize() {
        return hikariDataSource.getMaximumPoolSize();
    }

    @Override
    public void beforeCompletion() {
    }

    @Override
    public void afterCompletion(int status) {
        // Only the committed and rolled-back statuses close the transaction's connection; other
        // statuses leave it cached.
        switch (status) {
        case Status.STATUS_ROLLEDBACK:
        case Status.STATUS_COMMITTED:
            // checkInTx looks the transaction up again through the manager, so it relies on that
            // transaction still being current on this thread.
            checkInTx();
            break;
        default:
            break;
        }
    }

    private Transaction getTransaction() {
        return TransactionManagerUtil.getTransaction(transactionManager_);
    }

    private ConnectionWrapper getConnectionTxActivePool(Transaction tx) {
        if (tx == null)
            return null;
        return txActivePool_.get(tx);
    }

    private ConnectionWrapper createConnection(boolean localTx) throws SQLException {
        // Each call takes a fresh connection from Hikari and wraps it for XA use, passing this
        // pool to the wrapper.
        XAConnectionImpl xaConnection = new XAConnectionImpl(hikariDataSource.getConnection());
        ConnectionWrapper con = new ConnectionWrapperImpl(xaConnection, this, localTx);
        logger_.log("DSSR0006", null);
        return con;
    }

    private void setConnectionTxActivePool(Transaction tx, ConnectionWrapper connection) {
        txActivePool_.put(tx, connection);
    }

    private void checkInTx() {
        Transaction tx = getTransaction();
        if (tx != null) {
            // Removing before closing keeps the closed connection from being handed out again.
            ConnectionWrapper connectionWrapper = txActivePool_.remove(tx);
            if (connectionWrapper != null) {
                connectionWrapper.closeReally();
            }
        }
    }

}
