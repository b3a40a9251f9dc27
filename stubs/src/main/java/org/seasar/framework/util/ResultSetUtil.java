// Stand-in for Seasar2's ResultSetUtil (not served by any registry): closing a ResultSet without a
// checked exception.
package org.seasar.framework.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.seasar.framework.exception.SQLRuntimeException;

public final class ResultSetUtil {

	private ResultSetUtil() {
	}

	/** Closes the result set if not null. */
	public static void close(ResultSet resultSet) {
		if (resultSet == null) {
			return;
		}
		try {
			resultSet.close();
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}
}
