/*
 * Builds the professional-edition configuration run as a table of jobs keyed by string. Each job
 * prints, asks or checks something, then returns the key of the next job, and create hands out the
 * job for a key. Jobs share state only through the PeapatchContext passed to them, such as scheme,
 * httpPort, database and the RECONFIG flag. The run goes START, JDK check, path check, banner,
 * environment load, host and locale defaults, then interactive values, which lead either to the
 * automatic path or to the URL, SMTP, database and confirmation prompts. Driver handling, table
 * creation, env and Solr config files and driver deployment follow before DONE; when RECONFIG is
 * true, many jobs skip their work and jump ahead.
 */
package jp.co.cyrera.peapatch;

import static jp.co.cyrera.peapatch.util.I18NUtils.i18n;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.backlog.installer.BacklogProfessionalConfigure;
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
import jp.co.cyrera.peapatch.job.pro.AutomaticInteractiveProInstallerJob;
import jp.co.cyrera.peapatch.job.pro.CheckProfessionalPathJob;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;
import jp.co.cyrera.peapatch.job.setting.BacklogURLJob;
import jp.co.cyrera.peapatch.job.setting.CreateEnvFileJob;
import jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.setting.DefaultHostSettingJob;
import jp.co.cyrera.peapatch.job.setting.DefaultLocaleSettingJob;
import jp.co.cyrera.peapatch.job.setting.JdbcSettingJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class BacklogProfessionalConfigurationJobFactory implements JobFactory {
    /**
     * File name handed out by getLogFileName.
     */
    static String Log_FILE_NAME = "backloginstall.log";

    /* Key constants */
    // basic
    static String VIEW_TITLE = "VIEW_TITLE";
    /**
     * Every constant below is a key in jobs and the string that jobs return to pick their
     * successor, so the values must differ from each other and from the literal keys "START" and
     * "ABORT".
     */
    static String EXTRACT_WAR = "EXTRACT_WAR";
    static String DEFAULT_HOST_SETTING = "DEFAULT_HOST_SETTING";
    static String DEFAULT_LOCALE_SETTING = "DEFAULT_LOCALE_SETTING";
    static String LOAD_ENV = "LOAD_ENV";
    static String BACKLOG_URL = "BACKLOG_RUL";
    static String HTTP_PORT_FOR_INTERNAL = "HTTP_PORT_FOR_INTERNAL";
    static String SMTP = "SMTP";
    static String INIT_SETTING = "INIT_SETTING";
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
    static String GENERATE_ENV = "GENERATE_ENV";
    static String GENERATE_SOLR_DATA_CONFIG = "GENERATE_SOLR_DATA_CONFIG";
    static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";

    // professional
    static String LOAD_INTERACTIVE_VALUES = "LOAD_INTERACTIVE_VALUES";
    static String INSTALL_AUTOMATIC_INTERACTIVE = "INSTALL_AUTOMATIC_INTERACTIVE";
    static String PRE_CREATE_TABLE_NORETRY = "PRE_CREATE_TABLE_NORETRY";
    static String CREATE_TABLE_NORETRY = "CREATE_TABLE_NORETRY";
    static String DEPLOY = "DEPLOY";

    // common
    static String DONE = "DONE";
    static String BREAK = "BREAK";
    static String ALERT = "ALERT";

    @Override
    public String getJobName() {
        // Also passed into the BREAK, ABORT and automatic installer jobs and shown in the banner
        // and confirmation texts, so it is resolved through i18n while the constructor runs.
        return i18n("configuration");
    }

    @Override
    public String getName() {
        return i18n("configuration_tool");
    }


    /**
     * Static, so every instance shares one table; each construction re-puts every key and replaces
     * the jobs left by an earlier instance.
     */
    protected static final Map<Object, Job> jobs = new HashMap<Object, Job>();

    /**
     * Registers every job with its successor keys; the order of the puts does not matter, because
     * links are resolved by key lookup only when a job's result is used.
     */
    public BacklogProfessionalConfigurationJobFactory() {
        // Default Jobs
        jobs.put("START", new StartJob(CHECK_JDK_VERSION));
        // START leads to the JDK check, and that leads to the EXTRACT_WAR key, whose job here is
        // the professional path check before the banner.
        jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(EXTRACT_WAR));
        jobs.put(EXTRACT_WAR, new CheckProfessionalPathJob(VIEW_TITLE));
        // Prints the banner and logs the job name plus the "version" and "peapatch.version"
        // context values, then always continues with LOAD_ENV.
        jobs.put(VIEW_TITLE, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                display.print("\n");
                display.print("\n");
                display.print("======================================================================\n");
                display.print("   " + i18n("backlog_professional_configurator") + "\n");
                display.print("   ____             _    _\n");
                display.print("   |  _ \\           | |  | |\n");
                display.print("   | |_) | __ _  ___| | _| | ___   __ _ \n");
                display.print("   |  _ < / _` |/ __| |/ / |/ _ \\ / _` |\n");
                display.print("   | |_) | (_| | (__|   <| | (_) | (_| |\n");
                display.print("   |____/ \\__,_|\\___|_|\\_\\_|\\___/ \\__, |\n");
                display.print("                                   __/ | \n");
                display.print("                                  |___/  \n\n");
                display.print("                                         ["+i18n("backlog_com_url")+"]\n");
                display.print("======================================================================\n");
                display.print("\n");
                display.print(i18n("starting_configuration_of_backlog_professional", BacklogProfessionalConfigurationJobFactory.this.getJobName()));
                log(context, Level.WARNING, i18n("starting_backlog_job_factory", BacklogProfessionalConfigurationJobFactory.this.getJobName()));
                log(context, Level.WARNING, "Backlog version [" + context.get("version") + "]");
                log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
                return LOAD_ENV;
            }
        });
        jobs.put(LOAD_ENV, new LoadBacklogEnvJob(DEFAULT_HOST_SETTING) {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // The parent job runs first, and only then is BACKLOG_VERSION copied into
                // versionNumber, so the copy sees whatever the parent loaded; the parent's next
                // key is returned unchanged.
                String ret = super.execute(input, display, context);
                // プロフェッショナル用にversionNumber付与
                context.put("versionNumber", context.get("BACKLOG_VERSION"));
                return ret;
            }
        });
        jobs.put(DEFAULT_HOST_SETTING, new DefaultHostSettingJob(DEFAULT_LOCALE_SETTING) {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // RECONFIG is cast to Boolean and unboxed, so it must already be in the context;
                // during reconfiguration the host default is skipped and the locale job follows
                // directly.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return DEFAULT_LOCALE_SETTING;
                }
                return super.execute(input, display, context);
            }
        });
        // デフォルトのLOCALE 設定
        jobs.put(DEFAULT_LOCALE_SETTING, new DefaultLocaleSettingJob(LOAD_INTERACTIVE_VALUES) {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Same reconfiguration skip as the host job, moving straight on to
                // LOAD_INTERACTIVE_VALUES.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return LOAD_INTERACTIVE_VALUES;
                }
                return super.execute(input, display, context);
            }
        });
        // ここから対話型の処理
        jobs.put(LOAD_INTERACTIVE_VALUES, new LoadInteractiveValuesJob(INSTALL_AUTOMATIC_INTERACTIVE, BACKLOG_URL));
        // The automatic path uses its own table jobs, built with BREAK in the places where the
        // interactive PRE_CREATE_TABLE and CREATE_TABLE are built with ALERT_DATABASE_VERSION,
        // ALERT_CANNOT_CREATE_TABLE and DATABASE.
        jobs.put(INSTALL_AUTOMATIC_INTERACTIVE, new AutomaticInteractiveProInstallerJob(PRE_CREATE_TABLE_NORETRY, BREAK, getJobName()));
        jobs.put(PRE_CREATE_TABLE_NORETRY, new CheckDatabaseVersionJob(CREATE_TABLE_NORETRY, BREAK, BREAK){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // During reconfiguration the version check is not run and the job returns its
                // inherited success key.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return success;
                }
                return super.execute(input, display, context);
            }
        });
        jobs.put(CREATE_TABLE_NORETRY, new CreateTableJob(GENERATE_ENV, BREAK, null){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // During reconfiguration no tables are created, and the inherited success key is
                // returned without calling the parent.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return success;
                }
                return super.execute(input, display, context);
            }
        });
        jobs.put(BACKLOG_URL, new BacklogURLJob(SMTP, BACKLOG_URL) {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Reconfiguration keeps the existing URL and goes straight to SMTP without asking
                // for the internal port.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return SMTP;
                }
                String ret = super.execute(input, display, context);
                // The port prompt is inserted only when the parent would go on to SMTP. For
                // example, scheme "HTTPS" always asks; scheme "http" with httpPort "8080" already
                // set goes to SMTP; and scheme "http" with no httpPort asks too. Any other result,
                // such as BACKLOG_URL to retry, is passed through. "scheme" must be set whenever
                // the parent returns SMTP.
                if (ret.equals(SMTP) && context.get("scheme").toString().equalsIgnoreCase("https")) {
                    // httpsの場合、内部通信ようのhttp_portを設定
                    return BacklogProfessionalConfigurationJobFactory.HTTP_PORT_FOR_INTERNAL;

                } else if (ret.equals(SMTP) && ((context.get("httpPort") == null) ||context.get("httpPort").toString().isEmpty() )){
                    // (httpsから戻ってきて)http_portが設定されていない場合

                    return BacklogProfessionalConfigurationJobFactory.HTTP_PORT_FOR_INTERNAL;
                } else {
                    return ret;
                }
            }
        });
        // Prompt job that goes on to SMTP and uses its own key to ask again; it passes "httpPort",
        // the context key that BACKLOG_URL and CONFIRM_DISPLAY read, and the validator below.
        jobs.put(HTTP_PORT_FOR_INTERNAL, AbstractJob.createJob(SMTP, HTTP_PORT_FOR_INTERNAL, i18n("set_HTTP_port_number"), i18n("incorrect_value_and_set_again"),
                "httpPort", new Comparable<String>() {
            @Override
            public int compareTo(String o) {
                // Empty input, anything Integer.parseInt rejects and numbers outside 1-65535 give
                // -1. Examples: "8080" gives 1, while "80a", "0", "70000" and "99999999999"
                // (beyond int range) give -1.
                if (StringUtils.isEmpty(o)) {
                    return -1;
                }
                try {
                    int port = Integer.parseInt(o);
                    if (port < 1 || port > 65535) {
                        return -1;
                    }
                } catch (NumberFormatException e) {
                    return -1;
                }
                return 1;
            }
        }));
        // SMTP host prompt under the "smtpHost" key, with no validator, that moves on to
        // INIT_SETTING.
        jobs.put(SMTP, AbstractJob.createJob(INIT_SETTING, SMTP, i18n("specify_SMTP_server_host_name"), i18n("SMTP_server_host_name_maybe_incorrect"), "smtpHost"));
        jobs.put(INIT_SETTING, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Reconfiguration keeps the chosen database type and goes straight to the
                // connection settings; otherwise the database type is chosen first.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    display.print(i18n("reconfiguring_database"));
                    return JDBC_SETTING;
                }
                return DATABASE;
            }
        });
        // Built with its own key as the second argument, so it can come back to itself to ask
        // again.
        jobs.put(DATABASE, new SelectDataBaseJob(JDBC_SETTING, DATABASE));
        jobs.put(JDBC_SETTING, new JdbcSettingJob(CONFIRM_DISPLAY));
        jobs.put(CONFIRM_DISPLAY, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Summary only: nothing here reads input, and the answer is taken by CONFIRM.
                display.print(i18n("performing_with_the_following_setting", BacklogProfessionalConfigurationJobFactory.this.getJobName()));
                display.print(i18n("setting_backlog_url", context.get("scheme"), context.get("host"), context.get("port")));
                // The internal HTTP port is listed only for an exact lowercase "https" scheme.
                if (context.get("scheme").toString().equals("https")) {
                    display.print(i18n("setting_http_port", context.get("httpPort")));
                }
                display.print(i18n("setting_smtp_port", context.get("smtpHost")));
                if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
                    display.print(i18n("sender_email_address_when_backlog_sendsemail", context.get("mailNotificationsAddressFormat")));
                }
                // LDAPS details are listed only when ldapsUsing is non-empty and equals "true" in
                // any case.
                if (StringUtils.isNotEmpty(context.get("ldapsUsing")) && context.get("ldapsUsing").toString().equalsIgnoreCase("true") ) {
                    display.print(i18n("setting_using_ldaps"));
                    display.print(i18n("setting_ldaps_port", context.get("ldapsPort")));
                    display.print(i18n("setting_ldaps_verify",context.get("ldapsVerify")));
                }
                display.print(i18n("setting_database", context.get("database")));
                display.print(i18n("setting_database_host", context.get("database_host")));
                display.print(i18n("setting_database_port", context.get("database_port")));
                display.print(i18n("setting_database_user", context.get("databaseUser")));
                display.print(i18n("setting_database_password", context.get("databasePassword")));
                display.print(i18n("is_this_ok?"));
                return CONFIRM;
            }
        });
        jobs.put(CONFIRM, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                display.print(i18n("confirm_type1"));
                String answer = input.read();
                // A null read ends the run. Answers are case-insensitive: "y" and "Y" continue, "r"
                // goes back to BACKLOG_URL, and anything else prints an error and asks again.
                if (null == answer) {
                    return BREAK;
                } else if (answer.equalsIgnoreCase("y")) {
                    // DATABASEを元に次に移るjobを取得する戦略パターン
                    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
                    // The strategy is looked up again by the same database name after setting has
                    // updated the context. includeDriver then chooses between copying the bundled
                    // driver and searching for one, with the search starting from the user.dir
                    // working directory.
                    if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
                        return INCLUDE_DRIVER_LOAD;
                    } else {
                        context.put("search_dir", System.getProperty("user.dir"));
                        return DRIVER_SEARCH;
                    }
                } else if (answer.equalsIgnoreCase("r")) {
                    return BACKLOG_URL;
                } else {
                    display.print(i18n("incorrect_value_and_select_again"));
                    return CONFIRM;
                }
            }
        });


        // Driverを作業ディレクトリに配置
        jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // During reconfiguration no driver is copied, and the run goes on to
                // PRE_CREATE_TABLE.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return BacklogProfessionalConfigurationJobFactory.PRE_CREATE_TABLE;
                }

                // Copies the bundled driver jar from the unpacked application into the work
                // directory. For example, app path "/opt/bp" and jdbc_jar "driver.jar" give the
                // source "/opt/bp/backlog/WEB-INF/lib/driver.jar" and the destination work dir
                // plus separator plus "driver.jar".
                String src_jar_path = context.get("backlog_professional_app_path").toString() + "/backlog/WEB-INF/lib/" + context.get("jdbc_jar");
                String dest_jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator") + context.get("jdbc_jar");
                FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));
                return BacklogProfessionalConfigurationJobFactory.PRE_CREATE_TABLE;
            }
        });

        // Driverを選択
        jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(PRE_CREATE_TABLE, BREAK));

        // common処理
        jobs.put(PRE_CREATE_TABLE, new CheckDatabaseVersionJob(CREATE_TABLE, ALERT_DATABASE_VERSION, BREAK){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // During reconfiguration the database version check is not run, and the run goes
                // straight to CREATE_TABLE.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return CREATE_TABLE;
                }
                return super.execute(input, display, context);
            }
        });
        // データベースの更新時に対応
        jobs.put(ALERT_DATABASE_VERSION, new AlertDatabaseVersionJob(CREATE_TABLE, BREAK){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Same reconfiguration skip as PRE_CREATE_TABLE, in case this alert is reached.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return CREATE_TABLE;
                }
                return super.execute(input, display, context);
            }
        });

        // create DataTable Jobを実行
        jobs.put(CREATE_TABLE, new CreateTableJob(GENERATE_ENV, ALERT_CANNOT_CREATE_TABLE, DATABASE){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // During reconfiguration no tables are created: control passes to
                // ALERT_CANNOT_CREATE_TABLE, whose override in turn jumps to GENERATE_ENV, so no
                // alert is shown either.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return ALERT_CANNOT_CREATE_TABLE;
                }
                return super.execute(input, display, context);
            }
        });
        jobs.put(ALERT_CANNOT_CREATE_TABLE, new AlertCannotCreateTableJob(BREAK){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // This reconfiguration branch is the second half of the CREATE_TABLE bypass,
                // continuing with file generation instead of the alert.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    return GENERATE_ENV;
                }
                return super.execute(input, display, context);
            }
        });
        // Both setup paths meet here: env file, then Solr data config, then driver deployment,
        // then DONE.
        jobs.put(GENERATE_ENV, new CreateEnvFileJob(GENERATE_SOLR_DATA_CONFIG));
        jobs.put(GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(DEPLOY));
        // 作成したDriverファイルを展開ディレクトリに配置する
        jobs.put(DEPLOY, new JdbcDriverCopyJob(DONE));

        // 終了
        jobs.put(DONE, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                display.print(i18n("setting_has_completed"));
                // The closing message and log entry differ: reconfiguration says Backlog can be
                // used again, while a fresh install points to the URL built from scheme, host and
                // port.
                if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
                    display.print(i18n("continue_using_backlog"));
                    log(context, Level.WARNING, i18n("reconfiguration_has_completed"));
                } else {
                    display.print(i18n("check_backlog_activation_and_then_access_backlog", (String) context.get("scheme"), context.get("host"), context.get("port")));
                    log(context, Level.WARNING, i18n("install_has_completed"));
                }
                // Returns null rather than a key, so there is no successor; create(null) also
                // finds no entry, since no job is stored under null.
                return null;
            }
        });

        // Shared exits: BREAK gets the job name, ALERT is built with BREAK as its successor, and
        // ABORT is registered under a literal key.
        jobs.put(BREAK, new BreakJob(getJobName()));
        jobs.put(ALERT, new AlertJob(BREAK));
        jobs.put("ABORT", new AbortJob(getJobName()));
    }


    @Override
    public Job create(Object key) {
        // Plain map lookup: an unknown key, a misspelled returned key or null yields null.
        return jobs.get(key);
    }

    @Override
    public String getLogFileName(){
        // Returns the same static name for every instance.
        return Log_FILE_NAME;
    }
}
