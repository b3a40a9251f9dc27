// Stand-in for Seasar2's ConnectionUtil (not served by any registry): closing a JDBC connection
// without a checked exception.
package org.seasar.framework.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.seasar.framework.exception.SQLRuntimeException;

public final class ConnectionUtil {

	private ConnectionUtil() {
	}

	/** Closes the connection if not null. */
	public static void close(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}
}
