// Stand-in for Seasar2's StatementUtil (not served by any registry): closing a Statement without a
// checked exception.
package org.seasar.framework.util;

import java.sql.SQLException;
import java.sql.Statement;

import org.seasar.framework.exception.SQLRuntimeException;

public final class StatementUtil {

	private StatementUtil() {
	}

	/** Closes the statement if not null. */
	public static void close(Statement statement) {
		if (statement == null) {
			return;
		}
		try {
			statement.close();
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}
}
