// Stand-in for Seasar2's BasicUpdateHandler (not served by any registry).
package org.seasar.extension.jdbc.impl;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.seasar.extension.jdbc.UpdateHandler;
import org.seasar.framework.exception.SQLRuntimeException;

public class BasicUpdateHandler implements UpdateHandler {

	private final DataSource dataSource;

	private final String sql;

	public BasicUpdateHandler(DataSource dataSource, String sql) {
		this.dataSource = dataSource;
		this.sql = sql;
	}

	public int execute(Object[] args) {
		return execute(args, null);
	}

	public int execute(Object[] args, Class<?>[] argTypes) {
		try {
			return Statements.execute(dataSource, sql, args, argTypes, ps -> ps.executeUpdate());
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}
}
