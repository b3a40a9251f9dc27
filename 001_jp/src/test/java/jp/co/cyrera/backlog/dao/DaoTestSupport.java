/*
 * Builds DAOs for tests without a container: a DataSource for MySQL or PostgreSQL on localhost, a
 * metadata factory over it, and a proxy of the DAO interface whose interceptor chain ends with
 * S2DaoInterceptor. Tests first call createTables, which adds only the tables the database lacks
 * by using the CREATE TABLE statements of the dialect's schema script. At the end they hand the
 * returned list to dropTables, so tables that already existed are left alone. update runs one
 * parameterised statement for setting up and clearing rows.
 */
package jp.co.cyrera.backlog.dao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.seasar.dao.impl.DaoMetaDataFactoryImpl;
import org.seasar.dao.interceptors.S2DaoInterceptor;
import org.seasar.framework.aop.impl.AopProxy;

/**
 * DAOs for tests: the DAO interface as a proxy whose last interceptor is S2DaoInterceptor, over a
 * plain DataSource, and the tables they need made from the project's schema file.
 */
final class DaoTestSupport {

	private DaoTestSupport() {
	}

	static DataSource mysql() {
		com.mysql.cj.jdbc.MysqlDataSource ds = new com.mysql.cj.jdbc.MysqlDataSource();
		ds.setUrl("jdbc:mysql://localhost:3306/backlog");
		ds.setUser("backlog");
		ds.setPassword("backlog");
		return ds;
	}

	static DataSource postgres() {
		org.postgresql.ds.PGSimpleDataSource ds = new org.postgresql.ds.PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://localhost:5432/backlog");
		ds.setUser("backlog");
		ds.setPassword("backlog");
		return ds;
	}

	static DaoMetaDataFactoryImpl factory(DataSource ds) {
		DaoMetaDataFactoryImpl factory = new DaoMetaDataFactoryImpl();
		factory.setDataSource(ds);
		return factory;
	}

	/** The DAO with the given interceptors (applied to the methods of the pattern) before S2Dao. */
	static <T> T dao(DaoMetaDataFactoryImpl factory, Class<T> daoClass, String pattern, MethodInterceptor... before) {
		S2DaoInterceptor s2dao = new S2DaoInterceptor();
		s2dao.setDaoMetaDataFactory(factory);
		// The arrays have one slot more than the given interceptors. With one interceptor, chain
		// is [it, s2dao] and pointcuts is [pattern, null]; with none, they are just [s2dao] and
		// [null].
		MethodInterceptor[] chain = new MethodInterceptor[before.length + 1];
		String[] pointcuts = new String[before.length + 1];
		for (int i = 0; i < before.length; i++) {
			chain[i] = before[i];
			pointcuts[i] = pattern;
		}
		chain[before.length] = s2dao;
		return daoClass.cast(AopProxy.create(daoClass, null, chain, pointcuts));
	}

	/**
	 * Creates those of the tables that the database lacks, from backlog-schema_&lt;dialect&gt;.sql,
	 * and returns them (to drop afterwards).
	 */
	static List<String> createTables(DataSource ds, String dialect, String... tables) throws Exception {
		String name = "jp/co/cyrera/peapatch/script/backlog-schema_" + dialect + ".sql";
		// The schema file is read from the sibling module's sources, relative to the working
		// directory, when present there, and otherwise from the classpath.
		Path file = Paths.get("../003_cyrera/src/main/resources", name);
		String schema;
		if (Files.exists(file)) {
			schema = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} else {
			try (InputStream in = DaoTestSupport.class.getClassLoader().getResourceAsStream(name)) {
				schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		List<String> created = new ArrayList<String>();
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			for (String table : tables) {
				try {
					// A query that returns no rows succeeds only if the table exists; in that case
					// the table is skipped and not returned.
					st.executeQuery("SELECT 1 FROM " + table + " WHERE 1 = 0").close();
					continue;
				} catch (SQLException absent) {
					// made below
				}
				// Case-insensitive and dot-all, so a statement may span lines, and the lazy .*?
				// stops at the first semicolon that ends a line. The table name must be followed,
				// after an optional quote, by whitespace and "(". So "issue" does not match
				// "issue_type (", and "issue" is not found inside "max_issue_identity".
				Matcher m = Pattern.compile("(?is)CREATE TABLE\\s+(IF NOT EXISTS\\s+)?[`\"]?" + table + "[`\"]?\\s*\\(.*?;\\s*$",
						Pattern.MULTILINE).matcher(schema);
				if (!m.find()) {
					throw new IllegalStateException("no CREATE TABLE " + table + " in " + name);
				}
				// The trailing semicolon is dropped before the statement is run.
				st.execute(m.group().trim().replaceFirst(";$", ""));
				// Only the tables made here are returned, in the order they were given.
				created.add(table);
			}
		}
		return created;
	}

	static void dropTables(DataSource ds, List<String> tables) throws SQLException {
		// Copied before reversing so the caller's list is untouched. Tables are dropped newest
		// first, so a table made after another is dropped before it.
		List<String> reversed = new ArrayList<String>(tables);
		Collections.reverse(reversed);
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			for (String table : reversed) {
				st.execute("DROP TABLE " + table);
			}
		}
	}

	static int update(DataSource ds, String sql, Object... params) throws SQLException {
		try (Connection con = ds.getConnection(); java.sql.PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
}
