// Stand-in for Seasar2's ConnectionWrapperImpl (not served by any registry): the Connection handed
// to the application. Closing it gives a connection used outside a transaction back to the pool
// (checkIn); a transaction's connection stays open for the rest of the transaction, which closes it
// at completion. Every other call goes to the physical connection.
package org.seasar.extension.dbcp.impl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import org.seasar.extension.dbcp.ConnectionPool;
import org.seasar.extension.dbcp.ConnectionWrapper;

/**
 * Wraps the physical connection of an XAConnection and forwards each JDBC call to it through
 * connection(), which throws SQLException once cleanup or closeReally has set the closed flag.
 * close() hands the wrapper back to the pool with checkIn only when it was built with localTx and
 * is not yet marked closed; close() itself never sets the flag, so the wrapper stays usable until
 * cleanup or closeReally is called. closeReally also closes the XAConnection, and a failure there
 * surfaces as IllegalStateException. Both setClientInfo overloads, unwrap and isWrapperFor go
 * straight to the physical connection without the closed check.
 */
public class ConnectionWrapperImpl implements ConnectionWrapper {

	private final XAConnection xaConnection;

	private final Connection physicalConnection;

	private final ConnectionPool connectionPool;

	private final boolean localTx;

	private volatile boolean closed;

	public ConnectionWrapperImpl(XAConnection xaConnection, ConnectionPool connectionPool, boolean localTx)
			throws SQLException {
		this.xaConnection = xaConnection;
		this.physicalConnection = xaConnection.getConnection();
		this.connectionPool = connectionPool;
		this.localTx = localTx;
	}

	public XAResource getXAResource() {
		try {
			return xaConnection.getXAResource();
		} catch (SQLException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public Connection getPhysicalConnection() {
		return physicalConnection;
	}

	public void cleanup() {
		closed = true;
	}

	public void closeReally() {
		closed = true;
		try {
			xaConnection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public void close() throws SQLException {
		if (!closed && localTx) {
			connectionPool.checkIn(this);
		}
	}

	public boolean isClosed() throws SQLException {
		return closed || physicalConnection.isClosed();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : physicalConnection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || physicalConnection.isWrapperFor(iface);
	}

	private Connection connection() throws SQLException {
		if (closed) {
			throw new SQLException("connection is closed");
		}
		return physicalConnection;
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		connection().abort(executor);
	}

	public void clearWarnings() throws SQLException {
		connection().clearWarnings();
	}

	public void commit() throws SQLException {
		connection().commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection().createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return connection().createBlob();
	}

	public Clob createClob() throws SQLException {
		return connection().createClob();
	}

	public NClob createNClob() throws SQLException {
		return connection().createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return connection().createSQLXML();
	}

	public Statement createStatement() throws SQLException {
		return connection().createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection().createStatement(resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection().createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException {
		return connection().getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return connection().getCatalog();
	}

	public Properties getClientInfo() throws SQLException {
		return connection().getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return connection().getClientInfo(name);
	}

	public int getHoldability() throws SQLException {
		return connection().getHoldability();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection().getMetaData();
	}

	public int getNetworkTimeout() throws SQLException {
		return connection().getNetworkTimeout();
	}

	public String getSchema() throws SQLException {
		return connection().getSchema();
	}

	public int getTransactionIsolation() throws SQLException {
		return connection().getTransactionIsolation();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection().getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		return connection().getWarnings();
	}

	public boolean isReadOnly() throws SQLException {
		return connection().isReadOnly();
	}

	public boolean isValid(int timeout) throws SQLException {
		return connection().isValid(timeout);
	}

	public String nativeSQL(String sql) throws SQLException {
		return connection().nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection().prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection().prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection().prepareStatement(sql, columnNames);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection().prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection().prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection().releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException {
		connection().rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		connection().rollback(savepoint);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection().setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		connection().setCatalog(catalog);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		physicalConnection.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		physicalConnection.setClientInfo(name, value);
	}

	public void setHoldability(int holdability) throws SQLException {
		connection().setHoldability(holdability);
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		connection().setNetworkTimeout(executor, milliseconds);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		connection().setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException {
		return connection().setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return connection().setSavepoint(name);
	}

	public void setSchema(String schema) throws SQLException {
		connection().setSchema(schema);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		connection().setTransactionIsolation(level);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection().setTypeMap(map);
	}
}
