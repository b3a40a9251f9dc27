/*
 * Builds a chain of installer steps, each stored in a static map under a string key, where every
 * step's execute returns the key of the step to run next, and DONE returns null. The constructor
 * fills the map and create looks a step up by its key. From "START" the chain checks the JDK,
 * extracts the war, shows a banner and asks for host and locale. LoadInteractiveValuesJob then
 * leads either to an automatic branch or to prompts for paths, port, SMTP and database, followed
 * by a confirmation. Both branches meet at war generation, directory and Solr setup, and
 * deployment. All steps share state through the PeapatchContext, read and written under string
 * keys such as "work_path", "port" and "tomcatHttpPort".
 */
package jp.co.cyrera.peapatch;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbortJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.job.BreakJob;
import jp.co.cyrera.peapatch.job.StartJob;
import jp.co.cyrera.peapatch.job.database.AlertCannotCreateTableJob;
import jp.co.cyrera.peapatch.job.database.AlertDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CheckDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CreateTableJob;
import jp.co.cyrera.peapatch.job.database.SelectDataBaseJob;
import jp.co.cyrera.peapatch.job.interactive.LoadInteractiveValuesJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.setting.BacklogURLJob;
import jp.co.cyrera.peapatch.job.setting.CreateDirJob;
import jp.co.cyrera.peapatch.job.setting.DefaultHostSettingJob;
import jp.co.cyrera.peapatch.job.setting.DefaultLocaleSettingJob;
import jp.co.cyrera.peapatch.job.setting.JdbcSettingJob;
import jp.co.cyrera.peapatch.job.setting.StandardConfirmDisplayJob;
import jp.co.cyrera.peapatch.job.std.AutomaticInteractiveInstallerJob;
import jp.co.cyrera.peapatch.job.std.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.std.CreateSolrHomeJob;
import jp.co.cyrera.peapatch.job.std.JdbcDriverCopyToSolrJob;
import jp.co.cyrera.peapatch.job.war.DeployWarJob;
import jp.co.cyrera.peapatch.job.war.ExtractWarJob;
import jp.co.cyrera.peapatch.job.war.GenerateWarJob;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

public class BacklogInstallJobFactory implements JobFactory {

    /**
     * Returned by getLogFileName. It is public, static and not final, so any code can reassign it.
     */
    public static String Log_FILE_NAME = "backloginstall.log";

    /**
     * The leading slash is needed because this is appended straight onto the "backlog_work_dir"
     * value when INCLUDE_DRIVER_LOAD locates the war.
     */
    static String BACKLOG_WAR = "/backlog.war";

    /**
     * Step keys. Each job constructor below receives the keys of the steps that follow it. The
     * string values matter only as unique keys into the jobs map.
     */
    static String VIEW_TITLE = "VIEW_TITLE";
    static String DEFAULT_HOST_SETTING = "DEFAULT_HOST_SETTING";
    static String DEFAULT_LOCALE_SETTING = "DEFAULT_LOCALE_SETTING";
    static String EXTRACT_WAR = "EXTRACT_WAR";
    static String TOMCAT_PATH = "TOMCAT_PATH";
    static String TOMCAT_HTTP_PORT = "TOMCAT_HTTP_PORT";
    static String WORK_PATH = "WORK_PATH";
    static String WORK_CONFIRM = "WORK_CONFIRM";
    static String BACKLOG_URL = "BACKLOG_RUL";
    static String SMTP = "SMTP";
    static String DATABASE = "DATABASE";
    static String JDBC_SETTING = "JDBC_SETTING";
    static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";
    static String CONFIRM = "CONFIRM";
    static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
    static String DRIVER_SEARCH = "DRIVER_SEARCH";
    static String PRE_CREATE_TABLE = "PRE_CREATE_TABLE";
    static String ALERT_DATABASE_VERSION = "ALERT_DATABASE_VERSION";
    static String CREATE_TABLE = "CREATE_TABLE";
    static String ALERT_CANNOT_CREATE_TABLE = "ALERT_CANNOT_CREATE_TABLE";
    static String PRE_GENERATE = "PRE_GENERATE";
    static String GENERATE = "GENERATE";
    static String CREATE_BACKLOG_WORK_PATH = "CREATE_BACKLOG_WORK_PATH";
    static String CREATE_SOLR_HOME = "CREATE_SOLR_HOME";
    static String JDBC_DRIVER_COPY_TO_SOLR = "JDBC_DRIVER_COPY_TO_SOLR";
    static String GENERATE_SOLR_DATA_CONFIG = "GENERATE_SOLR_DATA_CONFIG";
    static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";
    static String LOAD_INTERACTIVE_VALUES = "LOAD_INTERACTIVE_VALUES";
    static String INSTALL_AUTOMATIC_INTERACTIVE = "INSTALL_AUTOMATIC_INTERACTIVE";
    static String CREATE_TABLE_NORETRY = "CREATE_TABLE_NORETRY";
    static String PRE_CREATE_TABLE_NORETRY = "PRE_CREATE_TABLE_NORETRY";
    static String DEPLOY = "DEPLOY";
    static String DONE = "DONE";
    static String ALERT = "ALERT";
    static String BREAK = "BREAK";

    /**
     * Static, so every factory instance shares one map. Each constructor call puts the same keys
     * again and replaces the jobs stored earlier.
     */
    final static Map<Object, Job> jobs = new HashMap<Object, Job>();

	/**
	 * Each log overload casts the context entry "logger" to a Logger, so a Logger must be stored
	 * there before any step calls these helpers.
	 */
	protected void log(Map<Object,Object> context, Level level, String msg, Object obj) {
		((Logger) context.get("logger")).log(level, msg, obj);
	}
	protected void log(Map<Object,Object> context, Level level, String msg,	Object[] objs) {
		((Logger) context.get("logger")).log(level, msg, objs);
	}
	protected void log(Map<Object,Object> context, Level level, String msg) {
		((Logger) context.get("logger")).log(level, msg);
	}
	protected void log(Map<Object,Object> context, Level level, String msg, Throwable throwable) {
		((Logger) context.get("logger")).log(level, msg, throwable);
	}

    /**
     * The localized name is used in the start message and log line, and is passed to
     * ExtractWarJob, AutomaticInteractiveInstallerJob, StandardConfirmDisplayJob, BreakJob and
     * AbortJob.
     */
    @Override
    public String getJobName() {
        return I18NUtils.i18n("install");
    }

    @Override
    public String getName() {
        return I18NUtils.i18n("installer");
    }

    /**
     * Wires the whole graph. Keys are used as forward references, so a job can name a successor
     * that is put into the map later.
     */
    public BacklogInstallJobFactory() {

        // "START" is a literal key rather than a constant, as are "ABORT" further down.
        jobs.put("START", new StartJob(CHECK_JDK_VERSION));

        jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(EXTRACT_WAR));

        jobs.put(EXTRACT_WAR, new ExtractWarJob(VIEW_TITLE, getName(), getJobName()));

        // Prints the banner with the "version" context value, then logs the job name, the Backlog
        // version and the "peapatch.version" value at WARNING level before moving on to host
        // setting.
        jobs.put(VIEW_TITLE, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {

                display.print("\n");
                display.print("\n");
                display.print("======================================================================\n");
                display.print("   Backlog installer\n");
                display.print("   ____             _    _\n");
                display.print("   |  _ \\           | |  | |\n");
                display.print("   | |_) | __ _  ___| | _| | ___   __ _ \n");
                display.print("   |  _ < / _` |/ __| |/ / |/ _ \\ / _` |\n");
                display.print("   | |_) | (_| | (__|   <| | (_) | (_| |\n");
                display.print("   |____/ \\__,_|\\___|_|\\_\\_|\\___/ \\__, |\n");
                display.print("                                   __/ | \n");
                display.print("                                  |___/  " + context.get("version") + " \n\n");
                display.print("                                         [" + I18NUtils.i18n("backlog_com_url") + "]\n");
                display.print("======================================================================\n");
                display.print("\n");

                display.print(I18NUtils.i18n("start_message",BacklogInstallJobFactory.this.getJobName()));

				log(context, Level.WARNING,  BacklogInstallJobFactory.this.getJobName() + " 開始");
				log(context, Level.WARNING,  "Backlog version [" + context.get("version") + "]");
				log(context, Level.WARNING,  "peapatch version [" + context.get("peapatch.version") + "]");

                // インストール設定
                display.print(I18NUtils.i18n("set_installation_information"));

                return DEFAULT_HOST_SETTING;
            }
        });

        // デフォルトホスト名設定
        jobs.put(DEFAULT_HOST_SETTING, new DefaultHostSettingJob(DEFAULT_LOCALE_SETTING));

        jobs.put(DEFAULT_LOCALE_SETTING, new DefaultLocaleSettingJob(LOAD_INTERACTIVE_VALUES));

        // This is the branch point: either INSTALL_AUTOMATIC_INTERACTIVE or the interactive
        // TOMCAT_PATH prompt follows.
        jobs.put(LOAD_INTERACTIVE_VALUES, new LoadInteractiveValuesJob(INSTALL_AUTOMATIC_INTERACTIVE, TOMCAT_PATH));

        // On the automatic branch the database version check sends both non-success outcomes to
        // BREAK. Table creation has BREAK and null as its other targets. The interactive branch
        // routes these cases to alert steps instead.
        jobs.put(INSTALL_AUTOMATIC_INTERACTIVE, new AutomaticInteractiveInstallerJob(PRE_CREATE_TABLE_NORETRY, BREAK, getJobName()));

        jobs.put(PRE_CREATE_TABLE_NORETRY, new CheckDatabaseVersionJob(CREATE_TABLE_NORETRY, BREAK, BREAK));

        jobs.put(CREATE_TABLE_NORETRY, new CreateTableJob(PRE_GENERATE, BREAK, null));

        // Tomcatのインストールパス設定
        jobs.put(TOMCAT_PATH, AbstractJob.createJob(
                WORK_PATH,
                TOMCAT_PATH,
                I18NUtils.i18n("set_an_absolute_path"),
                I18NUtils.i18n("retry_set_an_absolute_path"),
                "backlog_path",
                new Comparable<String>() {
                    // Accepts a path only if it is non-empty, starts with "/", and exists and is
                    // not a regular file. For example, an existing "/opt/tomcat" directory returns
                    // 1, while "opt/tomcat" or a missing "/nope" returns -1.
                    @Override
                    public int compareTo(String o) {
                        if (StringUtils.isEmpty(o)) {
                            return -1;
                        }

                        // indexOf("/") != 0 is true whenever the first character is not a slash,
                        // so a Windows-style path such as "C:\tomcat" is rejected.
                        if (o.indexOf("/") != 0) {
                            return -1;
                        }

                        File file = new File(o);
                        if (file.exists() && !file.isFile()) {
                            return 1;
                        }
                        return -1;
                    }
                }
                )
        );

        // ワークパス設定
        jobs.put(WORK_PATH, AbstractJob.createJob(
                WORK_CONFIRM,
                WORK_PATH,
                I18NUtils.i18n("set_an_absolute_path_for_icon_and_index"),
                I18NUtils.i18n("retry_set_an_absolute_path_for_icon_and_index"),
                "work_path",
                new Comparable<String>() {
                    // The work path only has to be non-empty and start with "/". Whether it exists
                    // or is a file is decided afterwards in WORK_CONFIRM.
                    @Override
                    public int compareTo(String o) {
                        if (StringUtils.isEmpty(o)) {
                            return -1;
                        }

                        if (o.indexOf("/") != 0) {
                            return -1;
                        }
                        return 1;
                    }
                }
                )
        );

        // ワークパス確認
        jobs.put(WORK_CONFIRM, new AbstractJob() {
            // A missing directory only produces a notice and the chain continues, because
            // CREATE_BACKLOG_WORK_PATH creates the directories later. A regular file at that path
            // sends the user back to the WORK_PATH prompt.
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {

                File file = new File((String) context.get("work_path"));
                if (!file.exists()) {
                    display.print(I18NUtils.i18n("not_exist_and_creating_directory"));
                }

                if (file.isFile()) {
                    display.print(I18NUtils.i18n("file_existsatthe_specified_path"));
                    return WORK_PATH;
                }
                return BACKLOG_URL;
            }
        });

        // Backlog URL設定
        jobs.put(BACKLOG_URL, new BacklogURLJob(TOMCAT_HTTP_PORT, BACKLOG_URL) {
            // When the parent step moves on to the port step, "httpPort" is copied into
            // "tomcatHttpPort" as a String. The +"" turns a null value into the text "null".
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                String ret = super.execute(input, display, context);
                if(ret.equals(TOMCAT_HTTP_PORT)) {
                    context.put("tomcatHttpPort", context.get("httpPort")+"");
                }
                return ret;
            }
        });

        // TomcatのHttpコネクタポートの設定
        jobs.put(TOMCAT_HTTP_PORT, AbstractJob.createJob(
                SMTP,
                TOMCAT_HTTP_PORT,
                I18NUtils.i18n("set_tomcat_http_connectorport"),
                I18NUtils.i18n("incorrect_value_and_set_again"),
                "tomcatHttpPort",
                new Comparable<String>() {
                    // Any string that Integer.parseInt accepts passes. "8080" returns 1 and "abc"
                    // returns -1. Values such as "-5" or "70000" also pass, since no range is
                    // checked.
                    @Override
                    public int compareTo(String o) {
                        if (StringUtils.isEmpty(o)) {
                            return -1;
                        }
                        try {
                            Integer.parseInt(o);
                        } catch (NumberFormatException e) {
                            return -1;
                        }
                        return 1;
                    }
                }
                )
        );

        // SMTP設定
        jobs.put(SMTP, AbstractJob.createJob(
                DATABASE,
                SMTP,
                I18NUtils.i18n("set_smtp_host"),
                I18NUtils.i18n("incorrect_value_and_set_again"),
                "smtpHost"
                )
        );

        // DB設定
        jobs.put(DATABASE, new SelectDataBaseJob(JDBC_SETTING, DATABASE));

        // JDBC設定
        jobs.put(JDBC_SETTING, new JdbcSettingJob(CONFIRM_DISPLAY));

        // 確認表示
        jobs.put(CONFIRM_DISPLAY, new StandardConfirmDisplayJob(CONFIRM, getJobName()));

        // A null answer repeats the question. "y" or "Y" applies the chosen database strategy and
        // then picks the driver source. "r" restarts from the Tomcat path prompt. Any other answer
        // prints an error and asks again.
        jobs.put(CONFIRM, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // OK?
                display.print(I18NUtils.i18n("is_this_ok?"));
                display.print(I18NUtils.i18n("confirm_type1"));

                String answer = input.read();

                if (null == answer) {
                    return CONFIRM;
                }

                if (answer.equalsIgnoreCase("y")) {
                    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

                    // DataBaseStrategyFactory.create is called a second time with the same
                    // "database" value. includeDriver decides whether the JDBC jar comes from
                    // inside the war or from a search on disk.
                    if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
                        return INCLUDE_DRIVER_LOAD;
                    } else {
                        // The driver search starts from the JVM's working directory.
                        context.put("search_dir", System.getProperty("user.dir"));
                        return DRIVER_SEARCH;
                    }
                }

                if (answer.equalsIgnoreCase("r")) {
                    return TOMCAT_PATH;
                }

                display.print(I18NUtils.i18n("incorrect_value_and_select_again"));
                return CONFIRM;
            }
        });

        jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {

                // The target jar path is built with the platform file separator, while the war
                // path is built with BACKLOG_WAR's "/". The jar is taken from the war entry
                // "WEB-INF/lib/" followed by the "jdbc_jar" value.
                String jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar");
                ZipUtils.extracts(context.get("backlog_work_dir") + BACKLOG_WAR,
                        jar_path, "WEB-INF/lib/" + context.get("jdbc_jar"));
                return PRE_CREATE_TABLE;
            }
        });

        jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(PRE_CREATE_TABLE, BREAK));

        // On the interactive branch, a version mismatch goes to ALERT_DATABASE_VERSION, which can
        // still continue to CREATE_TABLE, and the third outcome goes to BREAK.
        jobs.put(PRE_CREATE_TABLE, new CheckDatabaseVersionJob(CREATE_TABLE, ALERT_DATABASE_VERSION, BREAK));

        jobs.put(ALERT_DATABASE_VERSION, new AlertDatabaseVersionJob(CREATE_TABLE, BREAK));

        // The third target sends the user back to DATABASE selection. Any other failure goes to
        // ALERT_CANNOT_CREATE_TABLE, which ends at BREAK.
        jobs.put(CREATE_TABLE, new CreateTableJob(PRE_GENERATE, ALERT_CANNOT_CREATE_TABLE, DATABASE));

        jobs.put(ALERT_CANNOT_CREATE_TABLE, new AlertCannotCreateTableJob(BREAK));

        jobs.put(PRE_GENERATE, new AbstractJob() {
			@Override
			public String execute(IInput input, IDisplay display, PeapatchContext context) {
				// context.get(...).toString() requires "host", "scheme" and "port" to be present
				// in the context by the time this step runs.
				final String backlogDomain = (context.get("host").toString());
				final String scheme = context.get("scheme").toString();
			    final String port = context.get("port").toString();
			    // the port is appended unless it is the default one for the scheme
			    if((!scheme.equals("http")||!port.equals("80"))&&(!scheme.equals("https")||!port.equals("443"))) {
			    	// For example, host "example.com" with scheme "http" and port "8080" gives
			    	// "example.com:8080", while scheme "https" with port "443" gives plain
			    	// "example.com". Scheme "http" with port "443" still gets ":443".
			    	context.put("backlogDomain", backlogDomain + (":" + context.get("port")));
			    }else{
					context.put("backlogDomain", backlogDomain);
				}
			    // These paths match the directories that CREATE_BACKLOG_WORK_PATH creates under
			    // the same "work_path".
			    context.put("imageHome", context.get("work_path") + "/image");
		        context.put("luceneIndexHome", context.get("work_path") + "/lucene/index");
		        // Solr is addressed on localhost at the Tomcat HTTP port entered or derived
		        // earlier.
		        context.put("solrHost", "localhost:" + context.get("tomcatHttpPort"));
				return GENERATE;
			}
        });

        jobs.put(GENERATE, new GenerateWarJob(CREATE_BACKLOG_WORK_PATH));

        // Creates lucene/index, image and solr under the work path, in that order. The first
        // failure prints a message naming the path and returns "ABORT", so later directories are
        // not attempted.
        jobs.put(CREATE_BACKLOG_WORK_PATH, new CreateDirJob() {
			@Override
			public String execute(
					IInput input, IDisplay display, PeapatchContext context) {

				String path = (String) ( context.get("work_path"));

                // create directories
                String lucene = path+("/lucene/index");
                if(!createDir(lucene,"lucene",context)){
                    display.print(I18NUtils.i18n("unable_to_create_search_index_directory",lucene));
                    return "ABORT";
                }

                String image = path+("/image");
                if(!createDir(image,"image",context)) {
                    display.print(I18NUtils.i18n("unable_to_create_space_and_user_icon_image_directory",image));
                    return "ABORT";
                }

                String solr = path+("/solr");
                if(!createDir(solr,"solr",context)) {
                    display.print(I18NUtils.i18n("unable_to_create_full_text_search_index_directory",solr));
                    return "ABORT";
                }

				return CREATE_SOLR_HOME;

			}
		});

        // The Solr steps run in a fixed order: home directory, then the JDBC driver copy, then
        // data-config generation, and then war deployment.
        jobs.put(CREATE_SOLR_HOME, new CreateSolrHomeJob(JDBC_DRIVER_COPY_TO_SOLR));

        jobs.put(JDBC_DRIVER_COPY_TO_SOLR, new JdbcDriverCopyToSolrJob(GENERATE_SOLR_DATA_CONFIG));

        jobs.put(GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(DEPLOY));

        jobs.put(DEPLOY, new DeployWarJob(DONE));

        // Prints the final URL parts from "scheme", "host" and "port" and logs the end of the
        // install. Among the steps defined in this class, this is the only one that returns null.
        jobs.put(DONE, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                display.print(I18NUtils.i18n("end_installation_has_completed",(String) context.get("scheme"),context.get("host"),context.get("port")));
				log(context, Level.WARNING, "インストール 終了");
                return null;
            }
        });

        // BREAK is the target of every failure outcome wired above. AbortJob is reached through
        // the literal "ABORT" returned by the directory step.
        jobs.put(BREAK, new BreakJob(getJobName()));

        jobs.put(ALERT, new AlertJob(BREAK));

        jobs.put("ABORT", new AbortJob(getJobName()));

    }

    /**
     * HashMap.get returns null for any key that was never put into the map.
     */
    @Override
    public Job create(Object key) {
        return jobs.get(key);
    }

	@Override
	public String getLogFileName() {
		return Log_FILE_NAME;
	}

}
