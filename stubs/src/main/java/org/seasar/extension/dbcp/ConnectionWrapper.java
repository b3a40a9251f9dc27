// Stand-in for Seasar2's ConnectionWrapper (not served by any registry): the Connection a
// ConnectionPool hands out, over a physical connection.
package org.seasar.extension.dbcp;

import java.sql.Connection;

import javax.transaction.xa.XAResource;

public interface ConnectionWrapper extends Connection {

	/** The resource through which a JTA transaction commits or rolls back this connection. */
	XAResource getXAResource();

	Connection getPhysicalConnection();

	/** Ends the application's use of this wrapper; the physical connection stays open. */
	void cleanup();

	/** Closes the physical connection. */
	void closeReally();
}
