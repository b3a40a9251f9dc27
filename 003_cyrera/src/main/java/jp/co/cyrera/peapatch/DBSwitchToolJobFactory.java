/*
 * Defines the interactive steps that move an installed application's database settings to MySQL or
 * PostgreSQL, as a map from string keys to jobs. Each job's execute returns the key of the next
 * job, and PeaPatch.run keeps looking that key up through create until no job is found, so the map
 * works as a state machine driven by the user's answers. All jobs share one PeapatchContext: the
 * edition, the install version, the chosen database and the connection values are put there by
 * earlier steps and read by later ones. The professional and standard editions take separate
 * branches for loading and for writing settings, and these meet at the version check, the database
 * choice and the confirmation.
 */
package jp.co.cyrera.peapatch;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.backlog.installer.DBMigrationTool;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbortJob;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.job.BreakJob;
import jp.co.cyrera.peapatch.job.DiconEnvParseJob;
import jp.co.cyrera.peapatch.job.StartJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;
import jp.co.cyrera.peapatch.job.setting.CreateEnvFileJob;
import jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.setting.JdbcSettingJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.job.std.JdbcDriverCopyToSolrJob;
import jp.co.cyrera.peapatch.job.std.dbswitch.CreateEnvPropertiesJob;
import jp.co.cyrera.peapatch.job.std.dbswitch.JdbcDriverCopyToAppJob;
import jp.co.cyrera.peapatch.job.tomcat.CheckTomcatProcessJob;
import jp.co.cyrera.peapatch.util.BacklogVersion;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class DBSwitchToolJobFactory implements JobFactory {

	/**
	 * PeaPatch.run passes this to a FileHandler as its pattern; it has no % codes, so the log is
	 * written under exactly this name, relative to the working directory.
	 */
	static String LOG_FILE_NAME = "db-switch-tool.log";

	/**
	 * Keys of the jobs map; a key returned by a job must match a key put into the map, or the run
	 * stops at that point.
	 */
	static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";
	static String CHECK_BACKLOG_VERSION = "CHECK_BACKLOG_VERSION";
	static String VIEW_TITLE = "VIEW_TITLE";
	static String CHECK_TOMCAT_PROCESS = "CHECK_TOMCAT_PROCESS";
	static String ALERT_TOMCAT_PROCESS = "ALERT_TOMCAT_PROCESS";

	/**
	 * First edition branch, reached after the Tomcat check, which decides how the existing
	 * settings are loaded.
	 */
	static String PRO_OR_STD_FOR_LOAD = "PRO_OR_STD_FOR_LOAD";

	static String PRO_LOAD_ENV = "PRO_LOAD_ENV";

	static String STD_TOMCAT_PATH = "STD_TOMCAT_PATH";
	static String STD_DICON_ENV_PARSE = "STD_DICON_ENV_PARSE";
	static String STD_LOAD_BACKLOG_PROPERTIES = "STD_LOAD_BACKLOG_PROPERTIES";

	static String SHOW_CURRENT_DB_SETTINGS = "SHOW_CURRENT_DB_SETTINGS";

	static String SELECT_DATABASE = "SELECT_DATABASE";
	static String JDBC_SETTING = "JDBC_SETTING"; // JdbcSettingJob
	static String DB_CONFIRM_DISPLAY = "DB_CONFIRM_DISPLAY";
	static String CONFIRM = "CONFIRM";
	static String DRIVER_SEARCH = "DRIVER_SEARCH";

	/**
	 * Second edition branch, reached after confirmation or the driver search, which decides how
	 * the new settings are written.
	 */
	static String PRO_OR_STD_FOR_UPDATE = "PRO_OR_STD_FOR_UPDATE";

	static String PRO_GENERATE_ENV = "PRO_GENERATE_ENV";
	static String PRO_GENERATE_SOLR_DATA_CONFIG = "PRO_GENERATE_SOLR_DATA_CONFIG";
	static String PRO_DEPLOY = "PRO_DEPLOY";

	static String STD_GENERATE_ENV_PROPERTIES = "STD_GENERATE_ENV_PROPERTIES";
	static String STD_GENERATE_SOLR_DATA_CONFIG = "STD_GENERATE_SOLR_DATA_CONFIG";
	static String STD_JDBC_DRIVER_COPY_TO_APP = "STD_JDBC_DRIVER_COPY_TO_APP";
	static String STD_JDBC_DRIVER_COPY_TO_SOLR = "STD_JDBC_DRIVER_COPY_TO_SOLR";

	static String DONE = "DONE";
	static String BREAK = "BREAK";
	static String ALERT = "ALERT";

	@Override
	public String getName() {
		return I18NUtils.i18n("switch_db");
	}

	@Override
	public String getJobName() {
		// This name is also inserted into the title, version-check and confirmation messages and
		// is passed to BreakJob and AbortJob.
		return I18NUtils.i18n("db_switch_tool");
	}

	@Override
	public Job create(Object key) {
		// Returns null for any key that is not in the map, and a null return is how PeaPatch.run
		// learns that the run is over.
		return jobs.get(key);
	}

	@Override
	public String getLogFileName() {
		return LOG_FILE_NAME;
	}

	/**
	 * The map is static but is filled by the instance initializer below, so it stays empty until a
	 * factory is constructed, and each construction puts new jobs bound to that instance.
	 */
	protected static final Map<Object, Job> jobs = new HashMap<Object, Job>();
	{
		jobs.put(PeaPatch.START, new StartJob(CHECK_JDK_VERSION));
		jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(VIEW_TITLE));
		jobs.put(VIEW_TITLE, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display,
					PeapatchContext context) {

				display.print("\n");
				display.print(I18NUtils.i18n("starting_db_migration_tool", DBSwitchToolJobFactory.this.getJobName()));

				log(context,
					Level.WARNING,
					I18NUtils.i18n("starting_backlog_job_factory", DBSwitchToolJobFactory.this.getJobName()));
				// peapatch.version is put into the context by PeaPatch.run from the system
				// properties or from this factory's properties resource.
				log(context, Level.WARNING, "peapatch version ["
						+ context.get(PeaPatch.VERSION) + "]");

				return CHECK_TOMCAT_PROCESS;
			}
		});

		/*
		 * Tomcatプロセスの実行状態を確認します。
		 */
		jobs.put(CHECK_TOMCAT_PROCESS, new CheckTomcatProcessJob(
			PRO_OR_STD_FOR_LOAD,
			ALERT_TOMCAT_PROCESS,
			PeaPatch.ABORT));
		// Reached through a key given to CHECK_TOMCAT_PROCESS; y continues to the same edition
		// branch that CHECK_TOMCAT_PROCESS names first, and q stops through BREAK.
		jobs.put(
			ALERT_TOMCAT_PROCESS, new AbstractJob() {
				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					display.print(I18NUtils.i18n("do_you_continue_to_switch_with_backlog"));

					// Loops until the answer is y or q, or no input can be read. Any other answer, including an empty line,
					// prompts again.
					while (true) {
						display.print(I18NUtils.i18n("ignore_database_version_for_dump_or_quit"));

						String answer = input.read();

						if (null == answer) {
							return BREAK;
						} else if (answer.equalsIgnoreCase("y")) {
							return PRO_OR_STD_FOR_LOAD;
						} else if (answer.equalsIgnoreCase("q")) {
							return BREAK;
						}

						display.print("<!> "+ I18NUtils.i18n("retry_enter_y_or_q"));
					}
				}
			});

		jobs.put(
			PRO_OR_STD_FOR_LOAD, new AbstractJob() {
				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					// The edition must already be in the context; any value other than
					// EDITION_PROFESSIONAL, compared exactly, takes the standard path.
					String edition = context.get(DBMigrationTool.EDITION)
							.toString();
					log(context, Level.INFO, "{0}={1}", new Object[]{
							DBMigrationTool.EDITION, edition});

					if (edition.equals(DBMigrationTool.EDITION_PROFESSIONAL)) {
						display.print(I18NUtils.i18n("load_config_for_professional"));
						return PRO_LOAD_ENV;
					} else {
						display.print(I18NUtils.i18n("load_config_for_standard"));
						return STD_TOMCAT_PATH;
					}
				}
			});

		jobs.put(
			PRO_LOAD_ENV, new LoadBacklogEnvJob(CHECK_BACKLOG_VERSION) {

				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					// The next key comes from the parent job, which was given
					// CHECK_BACKLOG_VERSION; the two copies below are made before that key is
					// followed, and CHECK_BACKLOG_VERSION reads install_version.
					String ret = super.execute(input, display, context);

					context.put("versionNumber", context.get("BACKLOG_VERSION"));
					context.put("install_version", context.get("BACKLOG_VERSION"));

					return ret;
				}
			});


		// Both editions arrive here, from PRO_LOAD_ENV or STD_LOAD_BACKLOG_PROPERTIES, and they
		// arrive again after an r answer at CONFIRM.
		jobs.put(
			CHECK_BACKLOG_VERSION, new AbstractJob() {
				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					String toolVersion = context.get(PeaPatch.VERSION).toString();
					String installedVersion = context.get("install_version").toString();

					// A negative comparison, meaning the installed version ranks below this tool's
					// version, ends the run through ABORT; an equal or higher version goes on.
					if (BacklogVersion.compareByMajorMinorPatch(installedVersion, toolVersion) < 0) {
						display.print(I18NUtils.i18n("unable_to_migrate_with_old_backlog_version",
											DBSwitchToolJobFactory.this.getJobName(),
											toolVersion));
						return PeaPatch.ABORT;
					}

					display.print(I18NUtils.i18n("checked_backlog_version", installedVersion));
					return SHOW_CURRENT_DB_SETTINGS;
				}
			});

		/*
		 * STD_TOMCAT_PATH
		 *
		 * Standardのインストールディレクトリを指定させる
		 */
		jobs.put(STD_TOMCAT_PATH, AbstractJob.createJob(STD_DICON_ENV_PARSE,
			STD_TOMCAT_PATH,
			I18NUtils.i18n("specify_directory_where_standard_is_installed"),
			I18NUtils.i18n("retry_set_an_absolute_path"),
			"backlog_path",
			new Comparable<String>() {
				// Accepts a path only if it is non-empty, starts with /, exists and is not a
				// regular file: an absolute path naming a directory gives 1, while a relative
				// path, a drive-letter path or the path of an existing file gives -1.
				@Override
				public int compareTo(
					String o) {

					if (StringUtils.isEmpty(o)) {
						return -1;
					}
					if (o.indexOf("/") != 0) {
						return -1;
					}
					File file = new File(o);
					if ( !file.exists()) {
						return -1;
					} else if (file.isFile()) {
						return -1;
					}
					return 1;
				}
			}));

		// The second and third keys are both STD_TOMCAT_PATH, so either of those outcomes sends
		// the user back to the directory prompt.
		jobs.put(STD_DICON_ENV_PARSE, new DiconEnvParseJob(
			STD_LOAD_BACKLOG_PROPERTIES,
			STD_TOMCAT_PATH,
			STD_TOMCAT_PATH));

		// Standard-edition counterpart of PRO_LOAD_ENV, leading to the same version check.
		jobs.put(STD_LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(
			CHECK_BACKLOG_VERSION));

		//現在のデータベース設定を画面に表示します。
		jobs.put(SHOW_CURRENT_DB_SETTINGS, new AbstractJob() {
			@Override
			public String execute(
				IInput input,
				IDisplay display,
				PeapatchContext context) {

				display.print(I18NUtils.i18n("current_db_setting_is_as_follows", DBSwitchToolJobFactory.this.getJobName()));
				display.print("\n");
				display.print(I18NUtils.i18n("setting_database", context.get("database")));
				display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
				display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
				display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
				// Prints a fixed mask here instead of the stored password.
				display.print(I18NUtils.i18n("setting_database_password", "*****"));
				display.print("\n");

				return SELECT_DATABASE;
			}
		});


		//移行先DBの選択
		jobs.put(SELECT_DATABASE,
			new AbstractCommonJob(JDBC_SETTING) {
			@Override
			public String execute(
				IInput input,
				IDisplay display,
				PeapatchContext context) {

				display.print(I18NUtils.i18n("select_switching_database"));
				// m and p map to the exact strings MySQL and PostgreSQL, which are then compared
				// with the current database and passed to DataBaseStrategyFactory.
				display.print("( m<MySQL> / p<PostgreSQL> ) ");

				// With the console input, a blank line gives "" and null comes only from a read
				// error, which ends the run. Unknown answers ask again.
				String answer = input.read("");
				if (null == answer) {
					return BREAK;
				}

				String selectedDatabase = null;
				if (answer.equalsIgnoreCase("p")) {
					selectedDatabase = "PostgreSQL";
				} else if (answer.equalsIgnoreCase("m")){
					selectedDatabase = "MySQL";
				} else {
					display.print("\n<!> " + I18NUtils.i18n("select_your_database_again"));
					// Returning this job's own key runs it again, so the prompt repeats until m or
					// p is entered.
					return SELECT_DATABASE;
				}

				// database must already be in the context from the loaded settings. Example: if
				// the current database is MySQL and the answer is p, selectedDatabase becomes
				// PostgreSQL and host, port, user and password are removed; an answer of m keeps
				// them.
				String currentDatabase = context.get("database").toString();
				if (!currentDatabase.equals(selectedDatabase)) {

					// 現在のDBと異なる場合、Databaseホスト名、ポート、ユーザ名、パスワードをクリアします。
					context.remove("database_host");
					context.remove("database_port");
					context.remove("databaseUser");
					context.remove("databasePassword");
				}
				context.put("database", selectedDatabase);
				display.print(I18NUtils.i18n("selected_database", selectedDatabase));

				// 選択したDBの設定を適用
				DataBaseStrategyFactory.create(selectedDatabase).setting(context);

				// success is inherited from AbstractCommonJob, which was constructed here with
				// JDBC_SETTING.
				return success;
			}});

		//Database設定
		jobs.put(JDBC_SETTING, new JdbcSettingJob(DB_CONFIRM_DISPLAY));

		//DBホスト名、ポート、ユーザ名、パスワード の入力完了を表示
		jobs.put(DB_CONFIRM_DISPLAY, new AbstractJob() {
			@Override
			public String execute(
				IInput input,
				IDisplay display,
				PeapatchContext context) {

				display.print(I18NUtils.i18n("performing_with_the_following_setting", DBSwitchToolJobFactory.this.getJobName()));
				// Unlike SHOW_CURRENT_DB_SETTINGS, this shows the values as they stand after
				// JdbcSettingJob has run.
				printCurrentDBSettings(display, context);
				display.print(I18NUtils.i18n("is_this_ok?"));

				// The question is printed here, while CONFIRM prints only its answer prompt, so a
				// wrong answer at CONFIRM repeats that prompt without showing the settings again.
				return CONFIRM;
			}
		});

		//yで継続　rで設定を読み込み直す
		jobs.put(CONFIRM, new AbstractJob() {
			@Override
			public String execute(
				IInput input,
				IDisplay display,
				PeapatchContext context) {

				display.print(I18NUtils.i18n("confirm_type1"));

				// read() gives "" for a blank line, and "" falls through to the retry branch.
				String answer = input.read();

				if (null == answer) {
					return BREAK;
				} else if (answer.equalsIgnoreCase("y")) {

					// Applies the chosen database's settings to the context once more before
					// anything is written; a second strategy instance is created for the driver
					// check that follows.
					DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

					// JDBCドライバー含むか判定
					if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {

						// JDBCドライバー含む場合「JDBCドライバの配置・環境ファイル作成」JOBへ
						return PRO_OR_STD_FOR_UPDATE;
					} else {

						// JDBCドライバー含まない場合「JDBCドライバ検索」JOBへ
						context.put("search_dir", System.getProperty("user.dir"));

						return DRIVER_SEARCH;
					}

				} else if (answer.equalsIgnoreCase("r")) {
					// r reloads the existing configuration and goes back through the version
					// check, the current settings and the database choice; the standard path
					// re-enters at STD_DICON_ENV_PARSE and so skips the directory prompt.
					if (context.get(DBMigrationTool.EDITION).equals(DBMigrationTool.EDITION_PROFESSIONAL)) {
						return PRO_LOAD_ENV;
					} else {
						return STD_DICON_ENV_PARSE;
					}
				} else {
					display.print(I18NUtils.i18n("incorrect_value_and_select_again"));
					return CONFIRM;
				}
			}
		});

		//JDBCドライバー配置判定のdriver検索
		jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(PRO_OR_STD_FOR_UPDATE, BREAK));

		/*
		 * Pro、STDの分岐
		 */
		jobs.put(
			PRO_OR_STD_FOR_UPDATE, new AbstractJob() {

				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					// Same edition test as PRO_OR_STD_FOR_LOAD, but equals is called on the stored
					// value, so the edition entry must be present.
					if (context.get(DBMigrationTool.EDITION).equals(DBMigrationTool.EDITION_PROFESSIONAL)) {
						return PRO_GENERATE_ENV;
					} else {
						return STD_GENERATE_ENV_PROPERTIES;
					}
				}
			});

		//Proの場合　 environmentファイル、SolrXML 作成後、 JDBCドライバを配置
		jobs.put(PRO_GENERATE_ENV, new CreateEnvFileJob(PRO_GENERATE_SOLR_DATA_CONFIG));
		jobs.put(PRO_GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(PRO_DEPLOY));
		jobs.put(PRO_DEPLOY, new JdbcDriverCopyJob(DONE));

		//STDの場合 environmentプロパティ　作成後、 SolrXMLを作成し、JDBCドライバをコピーする
		jobs.put(STD_GENERATE_ENV_PROPERTIES, new CreateEnvPropertiesJob(STD_GENERATE_SOLR_DATA_CONFIG));
		// Written with its full name because the professional job of the same simple name is
		// imported from the setting package.
		jobs.put(STD_GENERATE_SOLR_DATA_CONFIG, new jp.co.cyrera.peapatch.job.std.CreateSolrDataConfigXmlJob(STD_JDBC_DRIVER_COPY_TO_APP));
		jobs.put(STD_JDBC_DRIVER_COPY_TO_APP, new JdbcDriverCopyToAppJob(STD_JDBC_DRIVER_COPY_TO_SOLR));
		jobs.put(STD_JDBC_DRIVER_COPY_TO_SOLR, new JdbcDriverCopyToSolrJob(DONE));

		jobs.put(
			DONE, new AbstractJob() {
				@Override
				public String execute(
					IInput input,
					IDisplay display,
					PeapatchContext context) {

					display.print(I18NUtils.i18n("setting_has_completed"));

					// No job is mapped to null, so create returns null for this result and the run
					// ends normally.
					return null;
				}
			});

		jobs.put(
			BREAK, new BreakJob(getJobName()));

		jobs.put(
			ALERT, new AlertJob(BREAK));

		// PeaPatch.run also runs this job when any job throws.
		jobs.put(
			PeaPatch.ABORT, new AbortJob(getJobName()));

	}

	/**
	 * Used by DB_CONFIRM_DISPLAY; unlike SHOW_CURRENT_DB_SETTINGS, it prints the databasePassword
	 * value as stored.
	 */
	private void printCurrentDBSettings(IDisplay display, PeapatchContext context) {
		display.print(I18NUtils.i18n("setting_database", context.get("database")));
		display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
		display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
		display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
		display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));
	}

}
