/*
 * Defines a four-step prompt chain that collects the database host, port, user and password into
 * the context keys "database_host", "database_port", "databaseUser" and "databasePassword". init
 * maps a step key to each Job built by createJob; each call passes the key of the following entry
 * first and its own key second, so the flow runs START → JDBC_PORT → JDBC_USER → JDBC_PASSWORD →
 * the success outcome. The prompt and warning message keys are protected fields read when init
 * runs, so a subclass must set them before then to change the texts.
 */
package jp.co.cyrera.peapatch.job.setting;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.job.AbstractSubFlowJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * JDBC設定Job.
 */
public class JdbcSettingJob extends AbstractSubFlowJob {

	/** JDBCポート. */
	static String JDBC_PORT = "JDBC_PORT";

	/** JDBCユーザー. */
	static String JDBC_USER = "JDBC_USER";

	/** JDBCパスワード. */
	static String JDBC_PASSWORD = "JDBC_PASSWORD";

	/** Host名を指定するメッセージキー. */
	protected String messageKeyToSpecifyHostName = "specify_database_server_host_name";

	/** 警告メッセージキー. */
	protected String warningKeyToSpecifyHostName = "database_server_host_name_is_incorrect";

	/** PORT番号を指定するメッセージキー. */
	protected String messageKeyToSpecifyPort = "specify_database_serverport_number";

	/** 警告メッセージキー. */
	protected String warningKeyToSpecifyPort = "database_server_port_number_is_incorrect";

	/** データベースのユーザを指定するメッセージキー. */
	protected String messageKeyToSpecifyUser = "specify_database_serveruser";

	/** 警告メッセージキー. */
	protected String warningKeyToSpecifyUser = "database_server_user_is_incorrect";

	/** ユーザーのパスワードを指定するメッセージキー. */
	protected String messageKeyToSpecifyPassword = "enter_database_user_password";

	/** 警告メッセージキー. */
	protected String warningKeyToSpecifyPassword = "database_user_password_is_incorrect";

	/** 成功アウトカム. */
	private String success;

	/**
	 * Constructor.
	 * @param success String
	 */
	public JdbcSettingJob(final String success) {
		this.success = success;
	}

	/**
	 * Initialization
	 * @see jp.co.cyrera.peapatch.job.AbstractSubFlowJob#init()
	 */
	@Override
	protected Map<Object, Job> init() {
		Map<Object, Job> jobs = new HashMap<Object, Job>();
		// The host step is stored under START, the sub-flow's entry key, and names JDBC_PORT as
		// the step that follows it.
		jobs.put(START, createJob(
										JDBC_PORT,
										START,
										I18NUtils.i18n(messageKeyToSpecifyHostName),
										I18NUtils.i18n(warningKeyToSpecifyHostName),
										"database_host"));
		
		// ポート番号は数値のみ有効
		Comparable<String> valid = new Comparable<String>() {
			@Override
			public int compareTo(final String o) {
				if (StringUtils.isEmpty(o)) {
					return -1;
				}
				try {
					Integer.parseInt(o);
					return 1;
				} catch (NumberFormatException nfe) {
					return -1;
				}
			}
		};
		jobs.put(JDBC_PORT, createJob(
										JDBC_USER,
										JDBC_PORT,
										I18NUtils.i18n(messageKeyToSpecifyPort),
										I18NUtils.i18n(warningKeyToSpecifyPort),
										"database_port",
										valid));

		// The host, user and password steps take no validator, unlike the port step.
		jobs.put(JDBC_USER, createJob(
										JDBC_PASSWORD,
										JDBC_USER,
										I18NUtils.i18n(messageKeyToSpecifyUser),
										I18NUtils.i18n(warningKeyToSpecifyUser),
										"databaseUser"));
		jobs.put(JDBC_PASSWORD, createJob(
										success,
										JDBC_PASSWORD,
										I18NUtils.i18n(messageKeyToSpecifyPassword),
										I18NUtils.i18n(warningKeyToSpecifyPassword),
										"databasePassword"));
		return jobs;
	}

}
