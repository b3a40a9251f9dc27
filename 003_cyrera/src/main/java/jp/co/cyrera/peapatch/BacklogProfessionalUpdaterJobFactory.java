/*
 * Builds the Backlog Professional update as a table of jobs keyed by step name, where each job's
 * execute returns the key of the next step or null to end the run. The run starts at "START",
 * checks the JDK and the install path, and loads interactive values. From there it goes either to
 * an automatic path through INSTALL_AUTOMATIC_INTERACTIVE and the NORETRY database steps, or to a
 * prompted path through VIEW_TITLE, LOAD_ENV, CONFIRM_DISPLAY and CONFIRM, then driver loading or
 * searching and the version check and table update. Both paths meet at GENERATE_ENV and go on
 * through the Solr config, the SVN hook symlink, DEPLOY and DONE. Jobs share state only through
 * PeapatchContext keys such as "database", "backlog_work_dir" and "aborted".
 */
package jp.co.cyrera.peapatch;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbortJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.job.BreakJob;
import jp.co.cyrera.peapatch.job.StartJob;
import jp.co.cyrera.peapatch.job.database.AlertDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CheckDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.UpdateTableJob;
import jp.co.cyrera.peapatch.job.interactive.LoadInteractiveValuesJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.pro.AutomaticInteractiveProUpdaterJob;
import jp.co.cyrera.peapatch.job.pro.CheckProfessionalPathJob;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;
import jp.co.cyrera.peapatch.job.pro.SetSymlinkSvnHookFileJob;
import jp.co.cyrera.peapatch.job.setting.CreateEnvFileJob;
import jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class BacklogProfessionalUpdaterJobFactory implements JobFactory {
	
	/**
	 * Name handed out by getLogFileName.
	 */
	static String Log_FILE_NAME = "backloginstall.log";
	/**
	 * Step keys: each names an entry in jobs, and a job passes control to that entry by returning
	 * the key from execute.
	 */
	static String VIEW_TITLE = "VIEW_TITLE";
	static String CHECK_PROFESSIONAL_PATH = "CHECK_PROFESSIONAL_PATH";
	static String LOAD_ENV = "LOAD_ENV";
	static String HTTP_PORT_FOR_INTERNAL = "HTTP_PORT_FOR_INTERNAL";
	static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";
	static String CONFIRM = "CONFIRM";
	static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
	static String DRIVER_SEARCH = "DRIVER_SEARCH";
	static String PRE_UPDATE_TABLE = "PRE_UPDATE_TABLE";
	static String ALERT_DATABASE_VERSION = "ALERT_DATABASE_VERSION";
	static String UPDATE_TABLE = "UPDATE_TABLE";
	static String GENERATE_ENV = "GENERATE_ENV";
	static String GENERATE_SOLR_DATA_CONFIG = "GENERATE_SOLR_DATA_CONFIG";
	static String SET_SYMLINK_SVN_HOOK = "SET_SYMLINK_SVN_HOOK";
	static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";
	static String LOAD_INTERACTIVE_VALUES = "LOAD_INTERACTIVE_VALUES";
	static String INSTALL_AUTOMATIC_INTERACTIVE = "INSTALL_AUTOMATIC_INTERACTIVE";
	static String PRE_UPDATE_TABLE_NORETRY = "PRE_UPDATE_TABLE_NORETRY";
	static String UPDATE_TABLE_NORETRY = "UPDATE_TABLE_NORETRY";
	
	/**
	 * Shared endpoints: DEPLOY and DONE finish both paths, and BREAK and ALERT are the failure
	 * targets many steps are given.
	 */
	static String DEPLOY = "DEPLOY";
	static String DONE = "DONE";
	static String BREAK = "BREAK";
	static String ALERT = "ALERT";

	@Override
	public String getJobName() {
		return I18NUtils.i18n("update");
	}
	
	/**
	 * Static, so every factory instance fills and reads this same map, and a later constructor
	 * call replaces the entries by key. All keys put here are Strings.
	 */
	final static Map<Object, Job> jobs = new HashMap<Object, Job>();
	
	@Override
	public String getName() {
		return I18NUtils.i18n("updater");
	}
	

	
	/**
	 * Registers every step. "START" is the entry key, and "START" and "ABORT" are written as
	 * literals rather than constants.
	 */
	public BacklogProfessionalUpdaterJobFactory() {

		jobs.put("START", new StartJob(CHECK_JDK_VERSION));
		jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(CHECK_PROFESSIONAL_PATH));
		jobs.put(CHECK_PROFESSIONAL_PATH, new CheckProfessionalPathJob(LOAD_INTERACTIVE_VALUES));
		// Given INSTALL_AUTOMATIC_INTERACTIVE and VIEW_TITLE as its two possible successors, so
		// this step decides between the automatic and the prompted path.
		jobs.put(LOAD_INTERACTIVE_VALUES, new LoadInteractiveValuesJob(INSTALL_AUTOMATIC_INTERACTIVE, VIEW_TITLE));
		jobs.put(INSTALL_AUTOMATIC_INTERACTIVE, new AutomaticInteractiveProUpdaterJob(PRE_UPDATE_TABLE_NORETRY, BREAK, getJobName()));
		// Unlike PRE_UPDATE_TABLE, which can go to ALERT_DATABASE_VERSION, both non-success
		// targets here are BREAK, so the automatic path has no alert step to accept a version
		// mismatch.
		jobs.put(PRE_UPDATE_TABLE_NORETRY, new CheckDatabaseVersionJob(UPDATE_TABLE_NORETRY, BREAK, BREAK));
		// The third target is null here, while UPDATE_TABLE passes its own key in that place.
		jobs.put(UPDATE_TABLE_NORETRY, new UpdateTableJob(GENERATE_ENV, BREAK, null));
		// Opening step of the prompted path: asks for confirmation, then prints the banner and
		// logs the start.
		jobs.put(VIEW_TITLE, new AbstractJob() {
			@Override
			public void destroy(PeapatchContext context) {
				// Deletes the work directory recursively. The context value must be a String path,
				// because it is cast.
				FileUtils.rDelete(new File((String) context.get("backlog_work_dir")));
			}
			
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				
				display.print("\n\n");
				display.print(I18NUtils.i18n("when_you_run_it_web_application_and_database_will_be_altered", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				display.print(I18NUtils.i18n("be_sure_to_backup_database_and_data_before_running_it_also_stop_backlog_beforehand", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				// Declining marks the context as aborted and returns null, so no later step runs.
				if (!readYesOrNo(input, display)) {
					display.print(I18NUtils.i18n("ending_it", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
					context.put("aborted", Boolean.TRUE);
					return null;
				}
				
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
				display.print(I18NUtils.i18n("starting_configuration_of_backlog_professional", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				// Both lines go to the log at WARNING level and record the job name and the
				// "peapatch.version" context value.
				log(context, Level.WARNING, I18NUtils.i18n("starting_backlog_job_factory", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
				
				return LOAD_ENV;
			}
			
			// Accepts only "y" or "n" in any case. Each other answer prints a hint and re-prompts
			// by recursion, so each bad answer adds one stack frame.
			private boolean readYesOrNo(IInput input, IDisplay display) {
				display.print(I18NUtils.i18n("are_you_ready_to_it", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				display.print(I18NUtils.i18n("confirm_yes_or_no"));
				String answer = input.read("");
				
				if (!answer.equalsIgnoreCase("y") && !answer.equalsIgnoreCase("n")) {
					display.print(I18NUtils.i18n("enter_yes_or_no"));
					return readYesOrNo(input, display);
				}
				
				return answer.equalsIgnoreCase("y");
			}
		});
		
		// Wraps LoadBacklogEnvJob. super.execute must return non-null here, because ret.equals is
		// called on its result.
		jobs.put(LOAD_ENV, new LoadBacklogEnvJob(CONFIRM_DISPLAY) {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				String ret = super.execute(input, display, context);

				// Copied on every run, whatever step comes next.
				context.put("install_version", context.get("BACKLOG_VERSION"));
				
				// When the next step would be CONFIRM_DISPLAY but httpPort is null or empty, the
				// run detours to the port prompt first. That prompt then leads back to
				// CONFIRM_DISPLAY.
				if (ret.equals(CONFIRM_DISPLAY)) {
					if (context.get("httpPort") == null || context.get("httpPort").toString().isEmpty()) {
						return HTTP_PORT_FOR_INTERNAL;
					}
				}
				
				return ret;
			}
		});
		
		// Built with CONFIRM_DISPLAY and its own key as the two targets, a prompt text, an error
		// text, the context key "httpPort" and the validator below.
		jobs.put(HTTP_PORT_FOR_INTERNAL, AbstractJob.createJob(CONFIRM_DISPLAY, HTTP_PORT_FOR_INTERNAL, 
				I18NUtils.i18n("set_HTTP_port_number"),
				I18NUtils.i18n("incorrect_value_and_set_again"),
				"httpPort",
				new Comparable<String>() {
					@Override
					public int compareTo(String o) {
						// Returns -1 for empty or non-integer text such as "80a", and 1 for
						// anything Integer.parseInt accepts, e.g. "8080". Values outside 1 to
						// 65535, such as "0" or "70000", yield -1.
						if (StringUtils.isEmpty(o)) {
							return -1;
						}
						
						int port;
						try {
							port = Integer.parseInt(o);
						} catch (NumberFormatException e) {
							return -1;
						}
						if (port < 1 || port > 65535) {
							return -1;
						}
						return 1;
					}
				}));
		
		jobs.put(CONFIRM_DISPLAY, new AbstractJob() {
			
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				
				String url = context.get("scheme") + "://" + context.get("host");
				if (!"".equals(context.get("port"))) {
					url += ":" + context.get("port");
				}

				display.print(I18NUtils.i18n("performing_with_the_following_setting", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
				display.print(I18NUtils.i18n("automatic_setting_backlog_url", url));
				// The HTTP port is shown only when the scheme is exactly "https".
				if(context.get("scheme").toString().equals("https")){
					display.print(I18NUtils.i18n("setting_http_port", context.get("httpPort")));
				}
				display.print(I18NUtils.i18n("setting_smtp_port", context.get("smtpHost")));
				if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))){
					display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail", context.get("mailNotificationsAddressFormat")));
				}
				// The LDAPS lines appear only when ldapsUsing is "true" in any case.
				if (StringUtils.isNotEmpty(context.get("ldapsUsing")) && context.get("ldapsUsing").toString().equalsIgnoreCase("true")){
					display.print(I18NUtils.i18n("setting_using_ldaps"));
					display.print(I18NUtils.i18n("setting_ldaps_port", context.get("ldapsPort")));
					display.print(I18NUtils.i18n("setting_ldaps_verify", context.get("ldapsVerify")));
				}
				display.print(I18NUtils.i18n("setting_database", context.get("database")));
				display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
				display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
				display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
				display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));
				display.print(I18NUtils.i18n("is_this_ok?"));
				
				// Always hands over to CONFIRM, which reads the answer to the question printed
				// above.
				return CONFIRM;
			}
		});

		jobs.put(CONFIRM, new AbstractJob()  {
		
			@Override
			public void destroy(PeapatchContext context) {
				// do nothing
			}
		
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				
				display.print(I18NUtils.i18n("confirm_continue_or_quit"));
				
				// Unlike readYesOrNo, this read takes no argument and may yield null.
				String answer = input.read();			
				// A null read ends the run.
				if (null == answer) {
					context.put("aborted", Boolean.TRUE);
					return null;
				}
				
				// On "y", the database strategy for the "database" value first writes its settings
				// into the context. Then it picks a step: the bundled-driver copy, or a driver
				// search that starts in the JVM's working directory.
				if (answer.equalsIgnoreCase("y")) {
					
					DataBaseStrategyFactory.create((String)context.get("database")).setting(context);

					if(DataBaseStrategyFactory.create((String)context.get("database")).includeDriver()){
						return INCLUDE_DRIVER_LOAD;
					}

					context.put("search_dir", System.getProperty("user.dir"));
					return DRIVER_SEARCH;	
				}
		
				// On "n", the run is marked aborted and stops.
				if (answer.equalsIgnoreCase("n")) {
					display.print(I18NUtils.i18n("ending_it", BacklogProfessionalUpdaterJobFactory.this.getJobName()));
					context.put("aborted", Boolean.TRUE);
					return null;
				}
		
				display.print(I18NUtils.i18n("incorrect_value_and_select_again"));
		
				// Any other answer returns CONFIRM's own key, so the prompt repeats as a loop of
				// steps rather than by recursion.
				return CONFIRM;
			}
		});
	
		jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob()  {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// For example, app path "/opt/backlog" and jdbc_jar "driver.jar" give
				// "/opt/backlog/backlog/WEB-INF/lib/driver.jar". The copy lands in
				// backlog_work_dir under the same file name.
				String src_jar_path = context.get("backlog_professional_app_path").toString() + "/backlog/WEB-INF/lib/" + context.get("jdbc_jar");
				String dest_jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar");
				FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));
				return PRE_UPDATE_TABLE;
			}
		});

		// Given PRE_UPDATE_TABLE and BREAK as its targets.
		jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(PRE_UPDATE_TABLE, BREAK));
		jobs.put(PRE_UPDATE_TABLE, new CheckDatabaseVersionJob(UPDATE_TABLE, ALERT_DATABASE_VERSION, BREAK));
		jobs.put(ALERT_DATABASE_VERSION, new AlertDatabaseVersionJob(UPDATE_TABLE, BREAK));
		// Passes its own key as the third target, so this step can run again, unlike the NORETRY
		// variant.
		jobs.put(UPDATE_TABLE, new UpdateTableJob(GENERATE_ENV, ALERT, UPDATE_TABLE));
		// Steps after the table update, shared by both paths: env file, Solr data config, SVN hook
		// symlink, driver copy, then DONE.
		jobs.put(GENERATE_ENV, new CreateEnvFileJob(GENERATE_SOLR_DATA_CONFIG));
		jobs.put(GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(SET_SYMLINK_SVN_HOOK));
		jobs.put(SET_SYMLINK_SVN_HOOK, new SetSymlinkSvnHookFileJob(DEPLOY));
		jobs.put(DEPLOY, new JdbcDriverCopyJob(DONE));
		// Returns null without setting "aborted", which ends the run after a successful update.
		jobs.put(DONE, new AbstractJob()  {
			
			@Override
			public void destroy(PeapatchContext context) {
				// do nothing
			}
		
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				display.print(I18NUtils.i18n("update_has_completed_successfully"));
				display.print(I18NUtils.i18n("continue_using_backlog"));
				log(context, Level.WARNING, I18NUtils.i18n("update_has_completed"));
				return null;
			}
		});

		// ALERT leads to BREAK, while BREAK and ABORT get the job name for their messages.
		jobs.put(BREAK, new BreakJob(getJobName()));
		jobs.put(ALERT, new AlertJob(BREAK));
		jobs.put("ABORT", new AbortJob(getJobName()));
	}

	@Override
	public Job create(Object key) {
		// Plain map lookup, so a key that was never registered yields null.
		return jobs.get(key);
	}
	
	@Override
	public String getLogFileName() {
		return Log_FILE_NAME;
	}
}
