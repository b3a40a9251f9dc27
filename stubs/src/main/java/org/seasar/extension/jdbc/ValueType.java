// Stand-in for Seasar2's ValueType (not served by any registry): how one Java type is bound to a
// PreparedStatement parameter and read back from a ResultSet column.
package org.seasar.extension.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ValueType {

	Object getValue(ResultSet resultSet, int index) throws SQLException;

	Object getValue(ResultSet resultSet, String columnName) throws SQLException;

	void bindValue(PreparedStatement ps, int index, Object value) throws SQLException;
}
