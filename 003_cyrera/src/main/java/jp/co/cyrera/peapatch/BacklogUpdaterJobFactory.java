/*
 * Builds the Backlog update flow as a graph of jobs held in one static map, each registered under
 * a string key and given, through its constructor, the keys of the jobs that follow it. Callers
 * fetch jobs by key with create, and the entry job is registered under "START"; the anonymous jobs
 * shown here return the next key from execute, or null after printing an ending message. Jobs
 * share data only through the PeapatchContext, for example backlog_work_dir, tomcatHttpPort and
 * solrHost. After interactive values are loaded the flow leads either to
 * INSTALL_AUTOMATIC_INTERACTIVE or to the prompted VIEW_TITLE path. Both branches reach
 * PRE_GENERATE, which leads through WAR generation and Solr setup to deployment.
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
import jp.co.cyrera.peapatch.job.DiconEnvParseJob;
import jp.co.cyrera.peapatch.job.StartJob;
import jp.co.cyrera.peapatch.job.database.AlertDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CheckDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.UpdateTableJob;
import jp.co.cyrera.peapatch.job.interactive.LoadInteractiveValuesJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.setting.CreateDirJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.job.setting.StandardConfirmDisplayJob;
import jp.co.cyrera.peapatch.job.std.AutomaticInteractiveUpdaterJob;
import jp.co.cyrera.peapatch.job.std.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.std.CreateSolrHomeJob;
import jp.co.cyrera.peapatch.job.std.JdbcDriverCopyToSolrJob;
import jp.co.cyrera.peapatch.job.war.DeployWarJob;
import jp.co.cyrera.peapatch.job.war.ExtractWarJob;
import jp.co.cyrera.peapatch.job.war.GenerateWarJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;
import jp.co.cyrera.peapatch.util.ZipUtils;

public class BacklogUpdaterJobFactory implements JobFactory {

    /**
     * Returned as is by getLogFileName.
     */
    static String Log_FILE_NAME        = "backloginstall.log";
    /**
     * The leading slash lets it be appended straight onto backlog_work_dir, so a work dir of
     * /tmp/w yields /tmp/w/backlog.war.
     */
    static String BACKLOG_WAR          = "/backlog.war";

    /**
     * Each key below names one entry in jobs, and the constructor links jobs only through these
     * strings, so a key that is handed out as a next step but never put into the map makes create
     * return null for it.
     */
    static String VIEW_TITLE           = "VIEW_TITLE";
    static String EXTRACT_WAR          = "EXTRACT_WAR";
    static String TOMCAT_PATH          = "TOMCAT_PATH";
    static String TOMCAT_HTTP_PORT     = "TOMCAT_HTTP_PORT";
    static String DICON_ENV_PARSE      = "DICON_ENV_PARSE";
    static String CONFIRM_DISPLAY      = "CONFIRM_DISPLAY";
    static String CONFIRM              = "CONFIRM";
    static String INCLUDE_DRIVER_LOAD  = "INCLUDE_DRIVER_LOAD";
    static String DRIVER_SEARCH        = "DRIVER_SEARCH";
    static String LOAD_BACKLOG_PROPERTIES = "LOAD_BACKLOG_PROPERTIES";
    static String PRE_UPDATE_TABLE     = "PRE_UPDATE_TABLE";
    static String ALERT_DATABASE_VERSION = "ALERT_DATABASE_VERSION";
    static String UPDATE_TABLE         = "UPDATE_TABLE";
    static String PRE_GENERATE         = "PRE_GENERATE";
    static String GENERATE             = "GENERATE";
    static String CREATE_BACKLOG_WORK_PATH  = "CREATE_BACKLOG_WORK_PATH";
    static String CREATE_SOLR_HOME     = "CREATE_SOLR_HOME";
    static String JDBC_DRIVER_COPY_TO_SOLR = "JDBC_DRIVER_COPY_TO_SOLR";
    static String GENERATE_SOLR_DATA_CONFIG = "GENERATE_SOLR_DATA_CONFIG";
    static String CHECK_JDK_VERSION    = "CHECK_JDK_VERSION";

    static String LOAD_INTERACTIVE_VALUES = "LOAD_INTERACTIVE_VALUES";
    static String INSTALL_AUTOMATIC_INTERACTIVE = "INSTALL_AUTOMATIC_INTERACTIVE";

    /**
     * Keys for the branch after INSTALL_AUTOMATIC_INTERACTIVE, which registers its own database
     * check and table update instead of reusing PRE_UPDATE_TABLE and UPDATE_TABLE.
     */
    static String PRE_UPDATE_TABLE_NORETRY = "PRE_UPDATE_TABLE_NORETRY";
    static String UPDATE_TABLE_NORETRY = "UPDATE_TABLE_NORETRY";

    static String DEPLOY               = "DEPLOY";
    static String DONE                 = "DONE";
    static String BREAK                = "BREAK";
    static String ALERT                = "ALERT";

    @Override
    public String getJobName() {
        return I18NUtils.i18n("update");
    }

    @Override
    public String getName() {
        return I18NUtils.i18n("updater");
    }

    public BacklogUpdaterJobFactory() {

        // Every entry is wired the same way: the job is built with the keys it may hand on, so the
        // run order lives in these constructor arguments rather than in the map order.
        jobs.put("START", new StartJob(CHECK_JDK_VERSION));

        jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(EXTRACT_WAR));

        // getName and getJobName are evaluated here, during construction, so the localized names
        // are fixed when the job is built.
        jobs.put(EXTRACT_WAR, new ExtractWarJob(LOAD_INTERACTIVE_VALUES, getName(), getJobName()));

        jobs.put(LOAD_INTERACTIVE_VALUES, new LoadInteractiveValuesJob(INSTALL_AUTOMATIC_INTERACTIVE, VIEW_TITLE));

        jobs.put(INSTALL_AUTOMATIC_INTERACTIVE, new AutomaticInteractiveUpdaterJob(PRE_UPDATE_TABLE_NORETRY, BREAK, getJobName()));

        // Unlike PRE_UPDATE_TABLE, this check is given BREAK for both of its later keys, so it has
        // no ALERT_DATABASE_VERSION step.
        jobs.put(PRE_UPDATE_TABLE_NORETRY, new CheckDatabaseVersionJob(UPDATE_TABLE_NORETRY, BREAK, BREAK));

        // Compared with UPDATE_TABLE, which is given ALERT and its own key, this variant is given
        // BREAK and null.
        jobs.put(UPDATE_TABLE_NORETRY, new UpdateTableJob(
                PRE_GENERATE,
                BREAK,
                null));

        // Prompted entry point: warns that the web application and database will change, asks for
        // y or n, and on y prints the banner and moves on to TOMCAT_PATH.
        jobs.put(VIEW_TITLE, new AbstractJob() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void destroy(PeapatchContext context) {
                // Removes backlog_work_dir recursively; the cast requires that context value to be
                // a String.
                FileUtils.rDelete(new File((String) context.get("backlog_work_dir")));
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String execute(IInput in, IDisplay out, PeapatchContext context) {

                out.print("\n\n");

                out.print(I18NUtils.i18n("when_you_run_it_web_application_and_database_will_be_altered", BacklogUpdaterJobFactory.this.getJobName()));
                out.print(I18NUtils.i18n("be_sure_to_backup_database_and_data_before_running_it_also_stop_tomcat_beforehand", BacklogUpdaterJobFactory.this.getJobName()));
                out.print(I18NUtils.i18n("are_you_ready_to_it", BacklogUpdaterJobFactory.this.getJobName()));

                out.print(I18NUtils.i18n("confirm_yes_or_no"));

                // readYesOrNo keeps asking until the answer is y or n; on n the job prints the
                // ending message and returns null, so the banner and TOMCAT_PATH are skipped.
                if (!BacklogUpdaterJobFactory.this.readYesOrNo(in, out)) {
                    out.print(I18NUtils.i18n("ending_it",BacklogUpdaterJobFactory.this.getJobName()));
                    return null;
                }

                out.print("\n");
                out.print("\n");
                out.print("======================================================================\n");
                out.print("   Backlog updater\n");
                out.print("   ____             _    _\n");
                out.print("   |  _ \\           | |  | |\n");
                out.print("   | |_) | __ _  ___| | _| | ___   __ _ \n");
                out.print("   |  _ < / _` |/ __| |/ / |/ _ \\ / _` |\n");
                out.print("   | |_) | (_| | (__|   <| | (_) | (_| |\n");
                out.print("   |____/ \\__,_|\\___|_|\\_\\_|\\___/ \\__, |\n");
                out.print("                                   __/ | \n");
                // The target version is shown only when the context holds one; otherwise the logo
                // line ends bare.
                if(context.get("version") != null){
                    out.print("                                  |___/  to the " + context.get("version") + " \n\n");
                }else{
                    out.print("                                  |___/ \n\n");
                }
                out.print("                                         [" + I18NUtils.i18n("backlog_com_url") + "]\n");
                out.print("======================================================================\n");
                out.print("\n");
                out.print(I18NUtils.i18n("starting_update_of_backlog"));

                // Both start lines are logged at WARNING level, the same level DONE uses for its
                // completion line.
                log(context, Level.WARNING, I18NUtils.i18n("starting_backlog_job_factory",BacklogUpdaterJobFactory.this.getJobName()));
                log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");

                return TOMCAT_PATH;
            }
        });

        // Asks for the Backlog install directory and stores it under backlog_path; the Comparable
        // acts as a validator, returning 1 to accept and -1 to reject, with TOMCAT_PATH given
        // again as the retry key.
        jobs.put(TOMCAT_PATH, AbstractJob.createJob(
                DICON_ENV_PARSE,
                TOMCAT_PATH,
                I18NUtils.i18n("use_an_absolute_path_to_specify_the_directory_where_backlog_is_installed"),
                I18NUtils.i18n("retry_set_an_absolute_path"),
                "backlog_path",
                new Comparable<String>() {

                    @Override
                    public int compareTo(String input) {
                        if (StringUtils.isEmpty(input)) {
                            return -1;
                        }
                        String key = "/";
                        // indexOf must be exactly 0, so the path has to start with a slash:
                        // "opt/backlog" gives -1 and is rejected.
                        if (input.indexOf(key) != 0) {
                            return -1;
                        }
                        File dir = new File(input);
                        // Accepts only an existing non-file, so an existing directory such as
                        // "/opt/backlog" returns 1, while a missing path or a regular file returns
                        // -1.
                        if (dir.exists() && ! dir.isFile()) {
                            return 1;
                        }
                        return -1;
                    }
                }));

        // Extends DiconEnvParseJob so that, after the parent has filled the context, a found
        // httpPort is copied to tomcatHttpPort.
        jobs.put(DICON_ENV_PARSE, new DiconEnvParseJob(TOMCAT_HTTP_PORT, TOMCAT_PATH, TOMCAT_PATH) {
            /**
             * {@inheritDoc}
             */
            public String execute(IInput in, IDisplay out, PeapatchContext context) {
                // The parent runs first so that httpPort is already in the context; its return key
                // is passed through unchanged.
                String ret = super.execute(in, out, context);

                // tomcatHttpPortをSolrのセットアップに使う
                if (context.get("httpPort") != null) {
                    // When httpPort is absent, tomcatHttpPort is left as it was.
                    context.put("tomcatHttpPort", context.get("httpPort"));
                }
                return ret;
            }
        });

        // Asks for the Tomcat HTTP connector port under tomcatHttpPort, then goes to
        // CONFIRM_DISPLAY.
        jobs.put(TOMCAT_HTTP_PORT, AbstractJob.createJob(
                CONFIRM_DISPLAY,
                TOMCAT_HTTP_PORT,
                I18NUtils.i18n("set_tomcat_http_connectorport"),
                I18NUtils.i18n("incorrect_value_and_set_again"),
                "tomcatHttpPort",
                new Comparable<String>() {

                    @Override
                    public int compareTo(String input) {
                        if (StringUtils.isEmpty(input)) {
                            return -1;
                        }
                        // Only parseability is checked: "8080" returns 1, while "80a" throws
                        // NumberFormatException and returns -1.
                        try {
                            Integer.parseInt(input);
                        } catch (NumberFormatException e) {
                            return -1;
                        }
                        return 1;
                    }

                }));

        jobs.put(CONFIRM_DISPLAY, new StandardConfirmDisplayJob(CONFIRM, getJobName()));

        // Reads one answer: y continues, n ends with null, r goes back to TOMCAT_PATH to re-enter
        // the path and port, and anything else asks again.
        jobs.put(CONFIRM, new AbstractJob() {

            /**
             * {@inheritDoc}
             */
            public void destroy(PeapatchContext context) {
              // do nothing
            }

            /**
             * {@inheritDoc}
             */
            public String execute(IInput in, IDisplay out, PeapatchContext context) {
                out.print(I18NUtils.i18n("is_this_ok?"));
                out.print(I18NUtils.i18n("confirm_continue_or_quit_or_retry"));

                String answer = in.read();
                // A null read re-enters CONFIRM instead of failing on equalsIgnoreCase.
                if (null == answer) {
                    return CONFIRM;
                }

                if (answer.equalsIgnoreCase("y")) {

                    // setting runs before includeDriver is asked; both calls build a strategy from
                    // the same database context value.
                    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

                    if(DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
                        return INCLUDE_DRIVER_LOAD;
                    }else{
                        // When the driver is not bundled, the working directory becomes search_dir
                        // for JdbcDriverSearchJob.
                        context.put("search_dir", System.getProperty("user.dir"));
                        return DRIVER_SEARCH;
                    }
                } else if (answer.equalsIgnoreCase("n")) {
                    out.print(I18NUtils.i18n("ending_it",BacklogUpdaterJobFactory.this.getJobName()));
                    return null;
                } else if (answer.equalsIgnoreCase("r")) {
                    return TOMCAT_PATH;
                }
                out.print(I18NUtils.i18n("incorrect_value_and_select_again"));
                return CONFIRM;

            }
        });

        // Pulls the bundled JDBC jar out of the WAR's WEB-INF/lib into the work dir; with
        // backlog_work_dir /tmp/w and jdbc_jar x.jar, the WAR is /tmp/w/backlog.war, jar_path is
        // /tmp/w/x.jar on a slash-separator system, and the entry is WEB-INF/lib/x.jar.
        jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {

            /**
             * {@inheritDoc}
             */
            public String execute(IInput in, IDisplay out, PeapatchContext context) {

                String jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar");

                ZipUtils.extracts(context.get("backlog_work_dir") + BACKLOG_WAR, jar_path, "WEB-INF/lib/" + context.get("jdbc_jar"));

                return LOAD_BACKLOG_PROPERTIES;
            }
        });

        jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(LOAD_BACKLOG_PROPERTIES, BREAK));

        jobs.put(LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(PRE_UPDATE_TABLE));

        // The interactive check can detour through ALERT_DATABASE_VERSION, which is wired to go on
        // to UPDATE_TABLE or to BREAK.
        jobs.put(PRE_UPDATE_TABLE, new CheckDatabaseVersionJob(UPDATE_TABLE, ALERT_DATABASE_VERSION, BREAK));

        jobs.put(ALERT_DATABASE_VERSION, new AlertDatabaseVersionJob(UPDATE_TABLE, BREAK));

        jobs.put(UPDATE_TABLE, new UpdateTableJob(
                PRE_GENERATE,
                ALERT,
                UPDATE_TABLE));

        jobs.put(PRE_GENERATE, new AbstractJob() {
            public String execute(IInput in, IDisplay out, PeapatchContext context) {

                // solrHostの指定
                String solrHost = "localhost:" + context.get("tomcatHttpPort");
                // Derived from the port, so tomcatHttpPort 8080 gives localhost:8080 for the Solr
                // steps that follow.
                context.put("solrHost", solrHost);

                return GENERATE;
            }
        });

        jobs.put(GENERATE, new GenerateWarJob(CREATE_BACKLOG_WORK_PATH));

        jobs.put(CREATE_BACKLOG_WORK_PATH, new CreateDirJob() {

            @Override
            public String execute(IInput in, IDisplay out, PeapatchContext context){
                // work_path /var/backlog gives /var/backlog/solr.
                String path = (String) context.get("work_path") + "/solr";
                if(!createDir(path, "solr", context)){
                    out.print(I18NUtils.i18n("unable_to_create_full_text_search_index_directory", path));
                    // "ABORT" is a literal key, matched by the AbortJob put at the end of the
                    // constructor.
                    return "ABORT";
                }
                return CREATE_SOLR_HOME;
            }
        });

        jobs.put(CREATE_SOLR_HOME, new CreateSolrHomeJob(
                JDBC_DRIVER_COPY_TO_SOLR
                ));

        jobs.put(JDBC_DRIVER_COPY_TO_SOLR, new JdbcDriverCopyToSolrJob(
                GENERATE_SOLR_DATA_CONFIG
                ));

        jobs.put(GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(
                DEPLOY
                ));

        jobs.put(DEPLOY, new DeployWarJob(DONE));

        // Final success job: prints the completion messages, logs at WARNING level and returns
        // null.
        jobs.put(DONE, new AbstractJob() {

            /**
             * {@inheritDoc}
             */
            public void destroy(PeapatchContext context) {
              // do nothing
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String execute(IInput in, IDisplay out, PeapatchContext context) {
                out.print(I18NUtils.i18n("update_has_completed_successfully"));
                out.print(I18NUtils.i18n("continue_using_backlog"));
                log(context, Level.WARNING, I18NUtils.i18n("it_has_completed",BacklogUpdaterJobFactory.this.getJobName()));
                return null;
            }
        });

        // BREAK, ALERT and "ABORT" are the exit jobs that other entries point to; ALERT is given
        // BREAK as its next key.
        jobs.put(BREAK, new BreakJob(getJobName()));

        jobs.put(ALERT, new AlertJob(BREAK));

        jobs.put("ABORT", new AbortJob(getJobName()));

    }

    /**
     * Static, so every factory instance shares one map, and each new instance replaces all entries
     * with fresh job objects.
     */
    static final Map<Object, Job> jobs = new HashMap<Object, Job>();

    /**
     * <p>
     * マップ に保持されたインスタンスをキーで検索し 返します。
     * </p>
     *
     * @param key String型の値
     * @return マップ に保持されたインスタンスをキーで検索し 返します
     */
    public Job create(Object key) {
        // HashMap.get returns null for a key that was never registered.
        return jobs.get(key);
    }

    public String getLogFileName() {
        return Log_FILE_NAME;
    }

    /**
     * Asks again by calling itself for each answer other than y or n, ignoring case, so "Y" counts
     * as yes.
     */
    final boolean readYesOrNo(IInput in, IDisplay out) {
        String answer = in.read("");

        if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("n")) {
            return answer.equalsIgnoreCase("y");
        }
        else{
            out.print(I18NUtils.i18n("enter_yes_or_no"));
            return readYesOrNo(in, out);
        }
    }

}
