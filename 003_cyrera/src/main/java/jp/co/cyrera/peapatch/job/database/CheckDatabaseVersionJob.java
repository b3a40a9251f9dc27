/*
 * Connects using the base class's URL and driver setup, reads the server's product version, and
 * routes by whether that version is supported for the configured database. Supported versions
 * return success, and tolerable PostgreSQL versions return alert so the user can decide. Anything
 * else, including connection or metadata errors, returns abort. This class replaces the base
 * execute, so the base's alert and setting targets, passed as null, play no part here.
 */
package jp.co.cyrera.peapatch.job.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class CheckDatabaseVersionJob extends AbstractDataBaseJob {

	private String alert;
	private String abort;

	// Backlogがサポートしているデータベース、及びそのバージョン
	private static final String DATABASE_MYSQL = "MySQL";
	private static final String DATABASE_POSTGRESQL = "PostgreSQL";
	private static final List<String> VALID_MYSQL_VERSIONS = Arrays.asList("5.7", "8.0");
	private static final List<String> VALID_POSTGRESQL_VERSIONS = Arrays.asList("9.5", "9.6");

	// サポート外だが、ユーザーの判断で処理を続行できるバージョン
	private static final List<String> IGNORABLE_POSTGRESQL_VERSIONS = Arrays.asList("9.3", "9.4");

	public CheckDatabaseVersionJob(String success, String alert, String abort) {
		super(success, null, null);
		this.alert = alert;
		this.abort = abort;
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		setupDatabaseURL(context);

		// try-with-resources closes the connection whatever perform returns.
		try (Connection connection = connect(context)) {
			return perform(connection, display, context);
		} catch (Exception e) {
			log(context, Level.WARNING, I18NUtils.i18n("database_connection_error"), e);
			display.print(I18NUtils.i18n("unable_to_connect_to_database"));
			return abort;
		}
	}

	@Override
	protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context) {
		// execute calls the three-argument perform instead, so this class's own flow does not
		// reach this override.
		throw new UnsupportedOperationException();
	}

	String perform(Connection connection, IDisplay display, PeapatchContext context) {
		String database = (String) context.get("database");

		display.print(I18NUtils.i18n("starting_to_check_database_version", database));

		try {
			String version = getDBVersion(connection);

			// A null database throws inside this try and ends in abort. Names compare
			// case-sensitively, so "mysql" counts as unsupported.
			if (!isValidVersion(database, version)) {
				display.print(I18NUtils.i18n("error_illegal_database_version", version, database));
				log(context, Level.WARNING, "It is an illegal database version -> {0}", version);

				// Only PostgreSQL 9.3 or 9.4 reach alert; for example, MySQL 5.6.40 goes to abort.
				if (ignorable(database, version)) {
					return alert;
				} else {
					return abort;
				}
			}
		} catch (SQLException e) {
			log(context, Level.WARNING, "failure checking database version", e);
			log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
			display.print(I18NUtils.i18n("unable_to_connect_properly_and_check_database_with_symbol"));
			return abort;
		} catch (Exception e) {
			log(context, Level.WARNING, "failure checking database version", e);
			display.print(I18NUtils.i18n("unable_to_connect_properly_and_check_database"));
			return abort;
		}
		// Reached only when the version matched a supported entry.
		return success;
	}

	boolean isValidVersion(String database, String version) {
		if (database.equals(DATABASE_MYSQL)) {
			return match(VALID_MYSQL_VERSIONS, version);
		} else if (database.equals(DATABASE_POSTGRESQL)) {
			return match(VALID_POSTGRESQL_VERSIONS, version);
		} else {
			return false;
		}
	}

	boolean ignorable(String database, String version) {
		if (database.equals(DATABASE_POSTGRESQL)) {
			return match(IGNORABLE_POSTGRESQL_VERSIONS, version);
		} else {
			return false;
		}
	}

	private boolean match(List<String> list, String version) {
		return list.stream().anyMatch(item -> version.startsWith(item + "."));
	}

	String getDBVersion(Connection connection) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		// e.g. 5.7.13-0ubuntu0.16.04.2
		return meta.getDatabaseProductVersion();
	}
}
