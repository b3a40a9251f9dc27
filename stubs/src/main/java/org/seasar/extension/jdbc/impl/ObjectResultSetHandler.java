// Stand-in for Seasar2's ObjectResultSetHandler (not served by any registry): the first column of
// the first row, or null when there is no row.
package org.seasar.extension.jdbc.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.seasar.extension.jdbc.ResultSetHandler;

public class ObjectResultSetHandler implements ResultSetHandler {

	public Object handle(ResultSet resultSet) throws SQLException {
		return resultSet.next() ? resultSet.getObject(1) : null;
	}
}
