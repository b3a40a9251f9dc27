// Stand-in for Seasar2's BasicSelectHandler (not served by any registry): runs a query with
// positional parameters and gives its ResultSet to the ResultSetHandler.
package org.seasar.extension.jdbc.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.seasar.extension.jdbc.ResultSetHandler;
import org.seasar.framework.exception.SQLRuntimeException;

public class BasicSelectHandler {

	private DataSource dataSource;

	private ResultSetHandler resultSetHandler;

	private String sql;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setResultSetHandler(ResultSetHandler resultSetHandler) {
		this.resultSetHandler = resultSetHandler;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object execute(Object[] args) {
		try {
			return Statements.execute(dataSource, sql, args, null, ps -> {
				ResultSet rs = ps.executeQuery();
				try {
					return resultSetHandler.handle(rs);
				} finally {
					rs.close();
				}
			});
		} catch (SQLException e) {
			throw new SQLRuntimeException(e);
		}
	}
}
