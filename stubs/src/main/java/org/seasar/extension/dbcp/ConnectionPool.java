// Stand-in for Seasar2's ConnectionPool (not served by any registry): hands out ConnectionWrappers,
// one per JTA transaction inside a transaction; exactly the methods the project's pool implements.
package org.seasar.extension.dbcp;

import java.sql.SQLException;

public interface ConnectionPool {

	ConnectionWrapper checkOut() throws SQLException;

	/** Takes back a connection used outside a transaction. */
	void checkIn(ConnectionWrapper connectionWrapper);

	/** Drops a connection that failed. */
	void release(ConnectionWrapper connectionWrapper);

	void close();

	int getActivePoolSize();

	int getTxActivePoolSize();

	int getFreePoolSize();

	int getMaxPoolSize();
}
