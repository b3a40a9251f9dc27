/*
 * Process-wide Hikari connection pool. The first singleton() call builds it from the URL,
 * credentials, size and timeout, and every later call returns that same pool and ignores its own
 * arguments. getConnection() borrows a connection from the pool and close() shuts the pool down.
 */
package backlog.wrapper;

import java.sql.Connection;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * BacklogCore が使う DB のコネクションプール（プロセスに 1 つ）。
 */
public final class ConnectionPool {

	/**
	 * Set once under the class lock in singleton() and never reset.
	 */
	private static ConnectionPool instance;

	private final HikariDataSource dataSource;

	private ConnectionPool(HikariDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * プールを作る。2 度目以降の呼び出しは最初のプールを返す。
	 * DB に繋がらなくても作成は失敗させず、接続は最初に使うときに行う。
	 *
	 * @param maxSize 最大接続数
	 * @param timeout 接続を待つ秒数
	 */
	public static synchronized ConnectionPool singleton(String url, String user, String password, int maxSize,
			int timeout) {
		if (instance == null) {
			HikariConfig config = new HikariConfig();
			config.setPoolName("BacklogCore");
			config.setJdbcUrl(url);
			config.setUsername(user);
			config.setPassword(password);
			// A size below 1 is raised to 1.
			config.setMaximumPoolSize(Math.max(1, maxSize));
			// No idle connections are required, so none are opened ahead of use.
			config.setMinimumIdle(0);
			// Converts seconds to milliseconds with a minimum of one second; a timeout of 0 gives
			// 1000 ms and 5 gives 5000 ms.
			config.setConnectionTimeout(Math.max(1, timeout) * 1000L);
			// A negative value makes Hikari skip the startup connection attempt, so building the
			// pool succeeds even when the DB is unreachable.
			config.setInitializationFailTimeout(-1);
			instance = new ConnectionPool(new HikariDataSource(config));
		}
		return instance;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	public void close() {
		dataSource.close();
	}
}
