// Stand-in for Seasar2's DataSourceImpl (not served by any registry): a DataSource whose connections
// come from a ConnectionPool, so inside a JTA transaction they are the transaction's connection.
package org.seasar.extension.dbcp.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.seasar.extension.dbcp.ConnectionPool;

public class DataSourceImpl implements DataSource {

	private final ConnectionPool connectionPool;

	private PrintWriter logWriter;

	private int loginTimeout;

	public DataSourceImpl(ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}

	public Connection getConnection() throws SQLException {
		return connectionPool.checkOut();
	}

	public Connection getConnection(String user, String password) throws SQLException {
		throw new SQLFeatureNotSupportedException("the pool's connections have the pool's user");
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("java.util.logging");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
