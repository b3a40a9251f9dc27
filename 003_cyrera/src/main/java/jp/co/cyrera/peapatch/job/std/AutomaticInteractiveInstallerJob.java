/*
 * Drives an unattended installation as a table of steps: init maps each step key to a job, and the
 * value a job returns is the key run next, starting from START. Values are read and checked in a
 * fixed order (work path, URL, Tomcat port, mail, LDAPS, database and its connection), all kept in
 * the shared context, then shown for confirmation. The confirm step asks the chosen database
 * strategy whether its driver is bundled in the war; if so the jar is extracted from it, otherwise
 * a driver search runs. Steps that fail return the abort key.
 */
package jp.co.cyrera.peapatch.job.std;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.interactive.AbstractAutomaticInteractiveJob;
import jp.co.cyrera.peapatch.job.interactive.AutomaticInteractiveBacklogURLJob;
import jp.co.cyrera.peapatch.job.setting.StandardConfirmDisplayJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

/**
 * Backlogインストールを行うJobです。
 */
public class AutomaticInteractiveInstallerJob extends AbstractAutomaticInteractiveJob {

	/**
	 * Step keys; each serves both as a map key in init and as the value a job returns to move
	 * there, so a key and the jobs that return it must change together.
	 */
	static String WORK_PATH = "WORK_PATH";

	static String WORK_CONFIRM = "WORK_CONFIRM";

	static String BACKLOG_URL = "BACKLOG_URL";

	static String TOMCAT_HTTP_PORT = "TOMCAT_HTTP_PORT";

	static String SMTP = "SMTP";

	static String MAIL_NOTIFICATIONS_ADDRESS_FORMAT = "MAIL_NOTIFICATIONS_ADDRESS_FORMAT";

	static String LDAPS_USING = "LDAPS_USING";

	static String LDAPS_PORT = "LDAPS_PORT";

	static String DATABASE = "DATABASE";

	static String JDBC_HOST = "JDBC_HOST";

	static String JDBC_PORT = "JDBC_PORT";

	static String JDBC_USER = "JDBC_USER";

	static String JDBC_PASSWORD = "JDBC_PASSWORD";

	static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";

	static String CONFIRM = "CONFIRM";

	static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";

	static String DRIVER_SEARCH = "DRIVER_SEARCH";

	/**
	 * Constructor.
	 * 
	 * @param success the succeed purpose job code.
	 * @param abort the abort code.
	 * @param jobName the job name.
	 */
	public AutomaticInteractiveInstallerJob(String success, String abort, String jobName) {
		super(success, abort, jobName);
	}

	@Override
	protected Map<Object, Job> init() {

		Map<Object, Job> jobs = new HashMap<>();

		jobs.put(START, createDirectoryExistCheckJob(WORK_PATH, "backlog_path"));

		// The check returns -1 for an empty value, one not starting with "/", or a path that is an
		// existing regular file, and 1 otherwise; e.g. "/opt/work" gives 1 even if the directory
		// is absent, while "opt/work" gives -1.
		jobs.put(WORK_PATH, createJob(WORK_CONFIRM, "work_path", new Comparable<String>() {
			@Override
			public int compareTo(String o) {
				if (StringUtils.isEmpty(o)) {
					return -1;
				}
				if (o.indexOf("/") != 0) {
					return -1;
				}
				File file = new File(o);
				if (file.isFile()) {
					return -1;
				}
				return 1;
			}
		}));

		// Only warns when the work directory is missing; it never aborts, and this step itself
		// creates nothing.
		jobs.put(WORK_CONFIRM, new AbstractCommonJob(BACKLOG_URL) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				File file = new File((String) context.get("work_path"));
				if (!file.exists()) {
					display.print(I18NUtils.i18n("not_exist_and_creating_directory"));
				}
				return success;
			}
		});

		jobs.put(BACKLOG_URL, new AutomaticInteractiveBacklogURLJob(TOMCAT_HTTP_PORT, abort) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String ret = super.execute(input, display, context);
				// Copies httpPort from the URL step into tomcatHttpPort so the next step finds it
				// set; the copy happens whatever the URL job returned, and that return value is
				// passed on unchanged.
				if (context.get("httpPort") != null) {
					context.put("tomcatHttpPort", context.get("httpPort"));
				}
				return ret;
			}
		});

		jobs.put(TOMCAT_HTTP_PORT, createIntegerCheckJob(SMTP, "tomcatHttpPort"));

		jobs.put(SMTP, createEmptyCheckJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, "smtpHost"));

		jobs.put(MAIL_NOTIFICATIONS_ADDRESS_FORMAT,
				createJob(LDAPS_USING, "mailNotificationsAddressFormat", new Comparable<String>() {
					@Override
					public int compareTo(String o) {
						return 1;
					}
				}));

		jobs.put(LDAPS_USING, createOptBooleanCheckJob(LDAPS_PORT, "ldapsUsing"));

		jobs.put(LDAPS_PORT, createOptIntegerCheckJob(DATABASE, "ldapsPort"));

		jobs.put(DATABASE, new AbstractCommonJob(JDBC_HOST) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String contextKey = "database";
				String value = AutomaticInteractiveInstallerJob.this.getAutomaticInteractiveValue(contextKey, context);
				// An empty value aborts before the name check, with the same message an unknown
				// name gets.
				if (StringUtils.isEmpty(value)) {
					display.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));
					log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value));
					return AutomaticInteractiveInstallerJob.this.abort;
				}

				if (!value.equalsIgnoreCase("mysql") && !value.equalsIgnoreCase("postgresql")) {
					display.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));
					log(context, Level.WARNING, I18NUtils.i18n("value_is_incorrect", contextKey, value));
					return AutomaticInteractiveInstallerJob.this.abort;
				}

				// Only mysql or postgresql in any case reach here, and the canonical spelling is
				// written back, e.g. "POSTGRESQL" becomes "PostgreSQL"; later steps create the
				// strategy from this stored value.
				String database = "";
				if (value.equalsIgnoreCase("postgresql")) {
					database = "PostgreSQL";
				} else {
					database = "MySQL";
				}

				context.put("database", database);
				display.print(I18NUtils.i18n("selected", database));

				// The strategy's setting is applied as soon as the database is chosen, before the
				// host, port and user steps run.
				DataBaseStrategyFactory.create(database).setting(context);
				return success;
			}
		});

		jobs.put(JDBC_HOST, createEmptyCheckJob(JDBC_PORT, "database_host"));

		jobs.put(JDBC_PORT, createIntegerCheckJob(JDBC_USER, "database_port"));

		jobs.put(JDBC_USER, createEmptyCheckJob(JDBC_PASSWORD, "databaseUser"));

		jobs.put(JDBC_PASSWORD, createEmptyCheckJob(CONFIRM_DISPLAY, "databasePassword"));

		jobs.put(CONFIRM_DISPLAY, new StandardConfirmDisplayJob(CONFIRM, jobName));

		jobs.put(CONFIRM, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// Settings are applied again after confirmation, then includeDriver picks the
				// branch; the search branch starts from the process working directory.
				DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
				if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
					return INCLUDE_DRIVER_LOAD;
				} else {
					context.put("search_dir", System.getProperty("user.dir"));
					return DRIVER_SEARCH;
				}
			}
		});

		jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// The jar named by jdbc_jar is taken from WEB-INF/lib inside backlog.war in
				// backlog_work_dir and written into that same directory; any exception is shown,
				// logged and turned into the abort key.
				String jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator")
						+ context.get("jdbc_jar");
				try {
					ZipUtils.extracts(context.get("backlog_work_dir") + "/backlog.war",
							jar_path,
							"WEB-INF/lib/" + context.get("jdbc_jar"));
					return AutomaticInteractiveInstallerJob.this.success;
				} catch (Exception e) {
					display.print(e.getMessage());
					log(context, Level.WARNING, e.getMessage(), e);
					return AutomaticInteractiveInstallerJob.this.abort;
				}
			}
		});

		// The search job ends the flow with this job's own success key.
		jobs.put(DRIVER_SEARCH, createJdbcDriverSearchNoRetryJob(success));

		return jobs;
	}

}
