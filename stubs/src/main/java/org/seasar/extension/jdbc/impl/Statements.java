// Stand-in for Seasar2's statement handling (not served by any registry): prepares SQL on a
// DataSource connection and binds positional parameters through ValueTypes.
package org.seasar.extension.jdbc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.seasar.extension.jdbc.types.ValueTypes;

final class Statements {

	interface Work<T> {
		T run(PreparedStatement ps) throws SQLException;
	}

	private Statements() {
	}

	static <T> T execute(DataSource dataSource, String sql, Object[] args, Class<?>[] argTypes, Work<T> work)
			throws SQLException {
		Connection con = dataSource.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int i = 0; args != null && i < args.length; i++) {
					Class<?> type = argTypes != null ? argTypes[i] : args[i] != null ? args[i].getClass() : null;
					ValueTypes.getValueType(type).bindValue(ps, i + 1, args[i]);
				}
				return work.run(ps);
			} finally {
				ps.close();
			}
		} finally {
			con.close();
		}
	}
}
