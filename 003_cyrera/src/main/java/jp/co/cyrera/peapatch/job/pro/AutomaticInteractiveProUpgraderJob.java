/*
 * Runs the automatic upgrade of a Backlog Professional install as a chain of steps: each Job sits
 * in a map under a string key, and its execute returns the key of the next step. From START it
 * loads the environment settings, checks that the Backlog directory holds backlog.dicon and
 * env.properties, and parses them. It then collects mail and LDAPS values, loads the Backlog
 * properties, and forces fixed Professional connection defaults. Next it shows the settings and
 * readies a JDBC driver by copying the bundled one or by searching. Values flow between steps only
 * through the shared PeapatchContext, and the flow ends on the success or abort key given to the
 * constructor.
 */
package jp.co.cyrera.peapatch.job.pro;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.DiconEnvParseJob;
import jp.co.cyrera.peapatch.job.interactive.AbstractAutomaticInteractiveJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Automatic interactive Upgrader <br>
 * <br>
 * (JA)<br>
 * 設定ファイル読み込み→設定内容表示→JDBCドライバ準備
 * 
 */
public class AutomaticInteractiveProUpgraderJob extends AbstractAutomaticInteractiveJob {

	/**
	 * Step keys of the map built by init; each step returns one of these, or the success or abort
	 * key, to choose what runs next.
	 */
	static String LOAD_ENV = "LOAD_ENV";
	static String TOMCAT_PATH = "TOMCAT_PATH";
	static String DICON_EXIST_CHECK = "DICON_EXIST_CHECK";
	static String ENV_EXIST_CHECK = "ENV_EXIST_CHECK";
	static String DICON_ENV_PARSE = "DICON_ENV_PARSE";
	static String MAIL_NOTIFICATIONS_ADDRESS_FORMAT = "MAIL_NOTIFICATIONS_ADDRESS_FORMAT";
	static String LDAPS_USING = "LDAPS_USING";
	static String LDAPS_PORT = "LDAPS_PORT";
	static String LDAPS_VERIFY = "LDAPS_VERIFY";
	static String LOAD_BACKLOG_PROPERTIES = "LOAD_BACKLOG_PROPERTIES";
	static String OVERRIDE_PROFESSIONAL_DEFAULT = "OVERRIDE_PROFESSIONAL_DEFAULT";
	static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";
	static String CONFIRM = "CONFIRM";
	static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
	static String DRIVER_SEARCH = "DRIVER_SEARCH";

	/**
	 * コンストラクタ.
	 * 
	 * @param success
	 *            正常時遷移先
	 * @param abort
	 *            異常時の遷移先
	 * @param jobName
	 *            jobName
	 */
	public AutomaticInteractiveProUpgraderJob(String success, String abort, String jobName) {
		// success and abort are the keys returned when the flow ends; abort is also the target of
		// both file checks and both failure routes of the parse step, and jobName appears in the
		// settings summary.
		super(success, abort, jobName);
	}

	/**
	 * Builds a new map on each call; the order of the put calls does not matter, because each
	 * execute result picks the next step.
	 */
	@Override
	protected Map<Object, Job> init() {
		Map<Object, Job> jobs = new HashMap<Object, Job>();

		jobs.put(START, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				display.print("\n");
				display.print("\n");
				display.print("======================================================================\n");
				display.print("   " + I18NUtils.i18n("backlog_professional_upgrader") + "\n");
				display.print("   ____             _    _\n");
				display.print("   |  _ \\           | |  | |\n");
				display.print("   | |_) | __ _  ___| | _| | ___   __ _ \n");
				display.print("   |  _ < / _` |/ __| |/ / |/ _ \\ / _` |\n");
				display.print("   | |_) | (_| | (__|   <| | (_) | (_| |\n");
				display.print("   |____/ \\__,_|\\___|_|\\_\\_|\\___/ \\__, |\n");
				display.print("                                   __/ | \n");
				display.print("                                  |___/ \n\n");
				display.print("                                         [" + I18NUtils.i18n("backlog_com_url") + "]\n");
				display.print("======================================================================\n");
				display.print("\n");
				display.print(I18NUtils.i18n("starting_to_upgrade_backlog"));
				log(context, Level.WARNING, I18NUtils.i18n("starting_to_upgrade_backlog"));
				log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
				return LOAD_ENV;
			}
		});

		jobs.put(LOAD_ENV, new LoadBacklogEnvJob(TOMCAT_PATH) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String ret = super.execute(input, display, context);
				// The parent loader chooses the next key, normally TOMCAT_PATH; the loaded
				// BACKLOG_VERSION is copied to versionNumber whatever that key is.
				context.put("versionNumber", context.get("BACKLOG_VERSION"));
				return ret;
			}
		});

		// Checks the directory held in backlog_path, which the next two steps read to find the
		// files they need.
		jobs.put(TOMCAT_PATH, createDirectoryExistCheckJob(DICON_EXIST_CHECK, "backlog_path"));

		jobs.put(DICON_EXIST_CHECK, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// Looks for <backlog_path>/backlog/WEB-INF/classes/backlog.dicon; for example
				// backlog_path "/b" gives "/b/backlog/WEB-INF/classes/backlog.dicon".
				File dicon = new File(context.get("backlog_path").toString()
						+ "/backlog/WEB-INF/classes/backlog.dicon");
				if (!dicon.exists()) {
					display.print(I18NUtils.i18n("it_does_not_exist_with_symbol", dicon.getAbsolutePath()));
					log(context, Level.WARNING, "{0} is not found.", dicon.getAbsolutePath());
					// A missing file is both printed and logged with its absolute path before the
					// flow ends at abort.
					return AutomaticInteractiveProUpgraderJob.this.abort;
				}
				return ENV_EXIST_CHECK;
			}
		});

		jobs.put(ENV_EXIST_CHECK, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// Same check for env.properties in the same classes directory; both files must
				// exist before DICON_ENV_PARSE runs.
				File env = new File(context.get("backlog_path").toString()
						+ "/backlog/WEB-INF/classes/env.properties");
				if (!env.exists()) {
					display.print(I18NUtils.i18n("it_does_not_exist_with_symbol", env.getAbsolutePath()));
					log(context, Level.WARNING, "{0} is not found.", env.getAbsolutePath());
					return AutomaticInteractiveProUpgraderJob.this.abort;
				}
				return DICON_ENV_PARSE;
			}
		});

		// Both non-success outcomes of the parse step lead to abort, so a parse problem ends the
		// flow rather than asking again.
		jobs.put(DICON_ENV_PARSE, new DiconEnvParseJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, abort, abort));

		jobs.put(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, createJob(LDAPS_USING, "mailNotificationsAddressFormat",
				new Comparable<String>() {
					@Override
					public int compareTo(String o) {
						// Returns 1 for every input, the result the LDAPS_VERIFY check gives for
						// allowed values, so no mail address format is told apart from another.
						return 1;
					}
				}));

		jobs.put(LDAPS_USING, createOptBooleanCheckJob(LDAPS_PORT, "ldapsUsing"));

		jobs.put(LDAPS_PORT, createOptIntegerCheckJob(LDAPS_VERIFY, "ldapsPort"));

		jobs.put(LDAPS_VERIFY, createJob(LOAD_BACKLOG_PROPERTIES, "ldapsVerify", new Comparable<String>() {
			@Override
			public int compareTo(String o) {
				// Empty, "require" and "none" in any letter case give 1, and any other value gives
				// -1; for example "NONE" gives 1 and "optional" gives -1.
				if (StringUtils.isEmpty(o)) {
					return 1;
				}
				if (o.equalsIgnoreCase("require") || o.equalsIgnoreCase("none")) {
					return 1;
				}
				return -1;
			}
		}));

		// Loads the Backlog properties after the LDAPS questions and before the override step, so
		// the fixed values written next replace any loaded ones.
		jobs.put(LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(OVERRIDE_PROFESSIONAL_DEFAULT));

		// Runs after LOAD_BACKLOG_PROPERTIES, so solrHost, gitHost, gitSshPort and gitRpcPort
		// always hold these fixed values when the summary is shown, whatever was loaded.
		jobs.put(OVERRIDE_PROFESSIONAL_DEFAULT, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// Professional版の既定の接続先で上書きする
				context.put("solrHost", "localhost:8971");
				context.put("gitHost", "localhost");
				context.put("gitSshPort", "8972");
				context.put("gitRpcPort", "8973");
				return CONFIRM_DISPLAY;
			}
		});

		jobs.put(CONFIRM_DISPLAY, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String url = context.get("scheme") + "://" + context.get("host");
				if (!"".equals(context.get("port"))) {
					url = url + ":" + context.get("port");
				}
				display.print(I18NUtils.i18n("performing_with_the_following_setting",
						AutomaticInteractiveProUpgraderJob.this.jobName));

				display.print("Backlog URL		[" + url + "]\n");

				// toString is called on scheme, so it must be in the context by now; the HTTP port
				// line appears only for https.
				if (context.get("scheme").toString().equals("https")) {
					display.print(I18NUtils.i18n("setting_http_port", context.get("httpPort")));
				}

				display.print(I18NUtils.i18n("setting_smtp_port", context.get("smtpHost")));

				if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
					display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail",
							context.get("mailNotificationsAddressFormat")));
				}
				// LDAPS details appear only when ldapsUsing is non-empty and equals "true"
				// ignoring case; any other value hides all three lines.
				if (StringUtils.isNotEmpty(context.get("ldapsUsing"))) {
					if (context.get("ldapsUsing").toString().equalsIgnoreCase("true")) {
						display.print(I18NUtils.i18n("setting_using_ldaps"));
						display.print(I18NUtils.i18n("setting_ldaps_port", context.get("ldapsPort")));
						display.print(I18NUtils.i18n("setting_ldaps_verify", context.get("ldapsVerify")));
					}
				}

				display.print(I18NUtils.i18n("setting_database", context.get("database")));
				display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
				display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
				display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
				display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));

				return CONFIRM;

			}
		});

		jobs.put(CONFIRM,
				new AbstractJob() {
					@Override
					public String execute(IInput input, IDisplay display, PeapatchContext context) {
						// setting lets the database strategy update the context first; a second
						// strategy from the same database name then decides whether a bundled
						// driver is copied or one is searched for.
						DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
						if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
							return INCLUDE_DRIVER_LOAD;
						} else {
							// With no bundled driver, the search starts from the process working
							// directory, stored as search_dir.
							context.put("search_dir", System.getProperty("user.dir"));
							return DRIVER_SEARCH;
						}
					}


		});

		jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				try {
					// Copies <backlog_professional_app_path>/backlog/WEB-INF/lib/<jdbc_jar> into
					// backlog_work_dir under the same file name; a null app path throws here and
					// is caught below.
					String src_jar_path = context.get("backlog_professional_app_path").toString()
							+ "/backlog/WEB-INF/lib/"
							+ context.get("jdbc_jar");
					String dest_jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator")
							+ context.get("jdbc_jar");
					FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));

				} catch (Exception e) {
					// Any exception during the copy is printed and logged, and the flow ends at
					// abort without storing the two values below.
					display.print("<!!> " + e.getMessage() + "\n");
					log(context, Level.WARNING, e.getMessage(), e);
					return AutomaticInteractiveProUpgraderJob.this.abort;
				}

				// Records where the copied jar now lives: the same work-dir path used as the copy
				// target.
				context.put("jdbc_jar_path",
						context.get("backlog_work_dir") + System.getProperty("file.separator")
								+ context.get("jdbc_jar"));
				context.put("databaseURL",
						context.get("jdbc_protocol") + "://" + context.get("database_host") + ":"
								+ context.get("database_port") + context.get("jdbc_query"));

				return AutomaticInteractiveProUpgraderJob.this.success;

			}
		});

		// The step reached when no driver is bundled; it is built with success as its next key.
		jobs.put(DRIVER_SEARCH, createJdbcDriverSearchNoRetryJob(success));

		return jobs;
	}
}
