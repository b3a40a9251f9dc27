/*
 * Runs the automatic update of a Backlog Professional install as a chain of steps: each Job sits
 * in a map under a string key, and its execute returns the key of the step to run next. From START
 * the flow prints a banner and loads the environment settings. It routes through an HTTP port
 * check only when no port was loaded, then collects mail and LDAPS values and shows the settings.
 * Last, it readies a JDBC driver, either by copying the one bundled with the Professional app or
 * by searching for one. Steps pass values to each other only through the shared PeapatchContext.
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
import jp.co.cyrera.peapatch.job.interactive.AbstractAutomaticInteractiveJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Automatic interactive Updater <br>
 * <br>
 * (JA)<br>
 * 設定ファイル読み込み→設定内容表示→JDBCドライバ準備
 * 
 */
public class AutomaticInteractiveProUpdaterJob extends AbstractAutomaticInteractiveJob {

	/**
	 * Step keys of the map built by init; a step's execute returns one of these, or the success or
	 * abort key, to choose what runs next.
	 */
	static String LOAD_ENV = "LOAD_ENV";
	static String HTTP_PORT_FOR_INTERNAL = "HTTP_PORT_FOR_INTERNAL";
	static String MAIL_NOTIFICATIONS_ADDRESS_FORMAT = "MAIL_NOTIFICATIONS_ADDRESS_FORMAT";
	static String LDAPS_USING = "LDAPS_USING";
	static String LDAPS_PORT = "LDAPS_PORT";
	static String LDAPS_VERIFY = "LDAPS_VERIFY";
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
	public AutomaticInteractiveProUpdaterJob(String success, String abort, String jobName) {
		// success and abort are the keys this flow returns when it ends, from INCLUDE_DRIVER_LOAD
		// or through DRIVER_SEARCH; jobName appears in the settings summary.
		super(success, abort, jobName);
	}

	/**
	 * Builds a new map on each call; the order of the put calls does not matter, since each step's
	 * return value picks the next one.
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
				display.print("   " + I18NUtils.i18n("backlog_professional_updater") + "\n");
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
				display.print(I18NUtils.i18n("starting_to_update_backlog"));
				log(context, Level.WARNING, I18NUtils.i18n("starting_to_update_backlog"));
				log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
				return LOAD_ENV;
			}
		});

		jobs.put(LOAD_ENV, new LoadBacklogEnvJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// The parent loader chooses the next key, with MAIL_NOTIFICATIONS_ADDRESS_FORMAT
				// as its normal target; the loaded BACKLOG_VERSION is then copied to
				// install_version.
				String ret = super.execute(input, display, context);
				context.put("install_version", context.get("BACKLOG_VERSION"));
				// httpPort is checked only on the normal path: if it is null or empty, the flow
				// detours through HTTP_PORT_FOR_INTERNAL, whose next key is
				// MAIL_NOTIFICATIONS_ADDRESS_FORMAT; any other parent result passes through
				// unchanged.
				if (ret.equals(MAIL_NOTIFICATIONS_ADDRESS_FORMAT)) {
					if (context.get("httpPort") == null || context.get("httpPort").toString().isEmpty()) {
						return HTTP_PORT_FOR_INTERNAL;
					}
				}
				return ret;
			}
		});

		jobs.put(HTTP_PORT_FOR_INTERNAL, createIntegerCheckJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, "httpPort"));

		jobs.put(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, createJob(LDAPS_USING, "mailNotificationsAddressFormat",
				new Comparable<String>() {
					@Override
					public int compareTo(String o) {
						// Returns 1 for every input, the result the LDAPS_VERIFY check gives for
						// the values it allows, so no mail address format, even an empty one, is
						// told apart from another.
						return 1;
					}
				}));

		jobs.put(LDAPS_USING, createOptBooleanCheckJob(LDAPS_PORT, "ldapsUsing"));

		jobs.put(LDAPS_PORT, createOptIntegerCheckJob(LDAPS_VERIFY, "ldapsPort"));

		jobs.put(LDAPS_VERIFY, createJob(CONFIRM_DISPLAY, "ldapsVerify", new Comparable<String>() {
			@Override
			public int compareTo(String o) {
				// Empty, "require" and "none" in any letter case give 1, and everything else gives
				// -1; for example "Require" gives 1 while "optional" gives -1.
				if (StringUtils.isEmpty(o)) {
					return 1;
				}
				if (o.equalsIgnoreCase("require") || o.equalsIgnoreCase("none")) {
					return 1;
				}
				return -1;
			}
		}));

		jobs.put(CONFIRM_DISPLAY, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String url = context.get("scheme") + "://" + context.get("host");
				if (!"".equals(context.get("port"))) {
					url = url + ":" + context.get("port");
				}
				display.print(I18NUtils.i18n("performing_with_the_following_setting",
						AutomaticInteractiveProUpdaterJob.this.jobName));

				display.print(I18NUtils.i18n("automatic_setting_backlog_url", url));

				// toString is called on scheme, so scheme must be in the context by now; the HTTP
				// port line appears only for https.
				if (context.get("scheme").toString().equals("https")) {
					display.print(I18NUtils.i18n("setting_http_port", context.get("httpPort")));
				}

				display.print("SMTPサーバホスト	[" + context.get("smtpHost") + "]\n");

				if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
					display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail",
							context.get("mailNotificationsAddressFormat")));
				}
				// LDAPS details appear only when ldapsUsing is non-empty and equals "true"
				// ignoring case: "TRUE" shows all three lines, while "false" or "" hides them.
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
						// setting lets the strategy for this database update the context before
						// includeDriver picks the route; that question is asked of a second
						// strategy created from the same database name.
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
					// Copies <backlog_professional_app_path>/backlog/WEB-INF/lib/<jdbc_jar> to
					// <backlog_work_dir><separator><jdbc_jar>; with app path "/p", work dir "/w",
					// jar "d.jar" and separator "/", "/p/backlog/WEB-INF/lib/d.jar" is copied to
					// "/w/d.jar".
					String src_jar_path = context.get("backlog_professional_app_path").toString()
							+ "/backlog/WEB-INF/lib/"
							+ context.get("jdbc_jar");
					String dest_jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator")
							+ context.get("jdbc_jar");
					FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));

				} catch (Exception e) {
					// Any exception, such as one from a null backlog_professional_app_path or a
					// failed copy, is printed and logged, and the flow ends at abort.
					display.print("<!!> " + e.getMessage() + "\n");
					log(context, Level.WARNING, e.getMessage(), e);
					return AutomaticInteractiveProUpdaterJob.this.abort;
				}

				return AutomaticInteractiveProUpdaterJob.this.success;

			}
		});

		jobs.put(DRIVER_SEARCH, createJdbcDriverSearchNoRetryJob(success));

		return jobs;
	}
}
