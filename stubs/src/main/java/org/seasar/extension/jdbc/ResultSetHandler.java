// Stand-in for Seasar2's ResultSetHandler (not served by any registry): turns a query's ResultSet
// into the query's result.
package org.seasar.extension.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {

	Object handle(ResultSet resultSet) throws SQLException;
}
