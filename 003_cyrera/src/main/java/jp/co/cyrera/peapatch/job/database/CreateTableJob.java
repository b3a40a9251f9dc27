/*
 * Builds the schema by sending a bundled SQL script to the database one statement at a time
 * through a single Statement, and echoes each CREATE TABLE line to the display. A SQLException
 * that the database strategy classifies as an existing table gets its own message, and every
 * failure returns false.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.IOUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Runs the bundled script named by the context key "sql" from jp/co/cyrera/peapatch/script/.
 * Returning false sends the base job to alert, where the user can skip, retry or quit.
 */
public class CreateTableJob extends AbstractDataBaseJob {

	public CreateTableJob(String success, String alert, String setting) {
		super(success, alert, setting);
	}

	@Override
	protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context) {
		InputStream sqlStream = null;
		Statement statement = null;
		display.print(I18NUtils.i18n("starting_to_create_new_tables"));
		try {
			statement = connection.createStatement();
			ClassLoader classLoader = getClass().getClassLoader();
			// A missing script gives a null stream. The reader built on it then throws
			// NullPointerException, which ends in the generic failure branch.
			sqlStream = classLoader.getResourceAsStream("jp/co/cyrera/peapatch/script/" + (String) context.get("sql"));
			executeUpdate(display, context, sqlStream, statement);

			display.print(I18NUtils.i18n("new_tables_have_been_created"));
			return true;
		} catch (SQLException e) {
			log(context, Level.WARNING, "failure create table", e);
			log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
			// The strategy is chosen from the context key "database"; any code other than 1 falls
			// through to the generic message.
			switch (DataBaseStrategyFactory.create((String)context.get("database")).judgeError(e)) {
			case 1: // 既にテーブルが存在しているためテーブル生成作業をスキップする
				display.print("<!> " + I18NUtils.i18n("table_already_exists"));
				return false;
			default:
				break;
			}
			display.print("<!> " + I18NUtils.i18n("unable_to_connect_properly_check_database"));
			return false;
		} catch (Exception e) {
			display.print(I18NUtils.i18n("unable_to_connect_properly_check_database"));
			log(context, Level.WARNING, I18NUtils.i18n("unable_to_create_table"), e);
			return false;
		} finally {
			// Both are closed whether the script ran fully or failed partway; statements already
			// executed are not undone here.
			IOUtils.close(sqlStream);
			DBUtils.close(statement);
		}
	}

	protected void executeUpdate(IDisplay display, PeapatchContext context, InputStream sqlStream, Statement statement) throws IOException, SQLException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream, "UTF-8"));
		String line = null;
		StringBuffer sql = new StringBuffer();
		// A statement ends only at a line whose last character is ";". For example, the lines
		// CREATE TABLE "users" (, id INT and ); are sent together as one statement, and text after
		// the last such line never runs.
		while ((line = reader.readLine()) != null) {
			if (StringUtils.isNotEmpty(line)) {
				if (line.indexOf("CREATE TABLE") > -1) {
					// Strips parentheses and double quotes for display, so CREATE TABLE "users" (
					// prints as CREATE TABLE users followed by a space.
					display.print(line.toString().replace("(", "").replace("\"", "") + "\n");
				}
				sql.append(line);
				sql.append("\n");
				if (line.endsWith(";")) {
					log(context, Level.INFO, sql.toString());
					statement.executeUpdate(sql.toString());
					sql = new StringBuffer();
				}
			}
		}
	}
}
