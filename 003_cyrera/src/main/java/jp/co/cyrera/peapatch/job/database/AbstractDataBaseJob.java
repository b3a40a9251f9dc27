/*
 * Shared flow for database jobs: execute builds the JDBC jar path and URL from context values,
 * loads the driver from that jar, connects, and passes the connection to the subclass's perform. A
 * true result returns success, while false or any exception returns alert. Before connecting it
 * stores setting and success in the context as "previous" and "skip", which the alert job returns
 * on retry or skip.
 */
package jp.co.cyrera.peapatch.job.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;

public abstract class AbstractDataBaseJob extends AbstractCommonJob {

	private String alert;
	private String setting;

	public AbstractDataBaseJob(String success, String alert, String setting) {
		super(success);
		this.alert = alert;
		this.setting = setting;
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		// Must run before connect, which reads the jdbc_jar_path and databaseURL values set here.
		setupDatabaseURL(context);
		context.put("previous", setting);
		context.put("skip", success);

		Connection connection = null;
		try {
			connection = connect(context);
			if (perform(connection, input, display, context)) {
				return success;
			}
		} catch (Exception e) {
			log(context, Level.WARNING, I18NUtils.i18n("database_connection_error"), e);
			display.print(I18NUtils.i18n("unable_to_connect_to_database"));
		} finally {
			// The connection is closed on every outcome, including the early success return.
			DBUtils.close(connection);
		}
		return alert;
	}

	/**
	 * データベースの作業を行う
	 *
	 * @param connection
	 *            データベースへの接続クラス
	 * @param input
	 *            入力インターフェース
	 * @param display
	 *            出力インターフェース
	 * @param context
	 *            コンテキスト
	 * @return 成功した場合はtrue、失敗した場合はfalseを返す
	 */
	abstract protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context);

	protected void setupDatabaseURL(PeapatchContext context) {
		// Depends on backlog_work_dir having been put in the context by an earlier job such as
		// StartJob.
		context.put("jdbc_jar_path",
				context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar"));
		if (!context.containsKey("databaseURL")) {
			context.put("databaseURL", context.get("jdbc_protocol") + "://" + //
					context.get("database_host") + ":" + //
					context.get("database_port") + //
					context.get("jdbc_query"));
		}
	}

	protected Connection connect(PeapatchContext context) throws SQLException {
		Driver driver = DBUtils.createDriver(getClass().getClassLoader(),
				"file://" + (String) context.get("jdbc_jar_path"),
				(String) context.get("databaseDriverClassName"));
		Properties info = new Properties();
		// Properties is a Hashtable, so a missing user or password throws here, and execute
		// reports it as a connection failure.
		info.put("user", (String) context.get("databaseUser"));
		info.put("password", (String) context.get("databasePassword"));
		return driver.connect((String) context.get("databaseURL"), info);
	}
}
