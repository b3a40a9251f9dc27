/*
 * Builds the step table for an upgrade run: the constructor fills a shared static map from string
 * keys to Job objects, and create returns the job stored under a key. Each execute returns the key
 * of the next job, or null, so the order is set by the keys passed to constructors and returned by
 * overrides. LOAD_INTERACTIVE_VALUES is given two keys: INSTALL_AUTOMATIC_INTERACTIVE with the
 * _NORETRY database steps, or VIEW_TITLE with prompts, settings review and driver setup. Both
 * branches are handed GENERATE_ENV, then data is copied and per-project directories are made. Jobs
 * share state only through PeapatchContext.
 */
package jp.co.cyrera.peapatch;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import jp.co.cyrera.peapatch.job.database.AbstractDataBaseJob;
import jp.co.cyrera.peapatch.job.database.AlertDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CheckDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.UpdateTableJob;
import jp.co.cyrera.peapatch.job.interactive.LoadInteractiveValuesJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.pro.AutomaticInteractiveProUpgraderJob;
import jp.co.cyrera.peapatch.job.pro.CheckProfessionalPathJob;
import jp.co.cyrera.peapatch.job.pro.JdbcDriverCopyJob;
import jp.co.cyrera.peapatch.job.setting.CreateEnvFileJob;
import jp.co.cyrera.peapatch.job.setting.CreateSolrDataConfigXmlJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.util.DBUtils;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Every job below is an anonymous subclass or a library job wired by key, so renaming a key
 * constant means the map entry and every constructor or return value naming it must still agree.
 */
public class BacklogProfessionalUpgraderJobFactory implements JobFactory {

    /**
     * Returned unchanged by getLogFileName.
     */
    static String Log_FILE_NAME = "backloginstall.log";

    /**
     * These strings serve both as map keys in jobs and as the next-step values jobs return; they
     * are not final, so a reassignment before construction would change the keys the table is
     * built with.
     */
    static String VIEW_TITLE = "VIEW_TITLE";
    // ダイアログ
    static String CHECK_PROFESSIONAL_PATH = "CHECK_PROFESSIONAL_PATH";
    static String LOAD_ENV = "LOAD_ENV";
    static String TOMCAT_PATH = "TOMCAT_PATH";
    static String DICON_ENV_PARSE = "DICON_ENV_PARSE";
    static String LOAD_BACKLOG_PROPERTIES = "LOAD_BACKLOG_PROPERTIES";
    static String OVERRIDE_PROFESSIONAL_DEFAULT = "OVERRIDE_PROFESSIONAL_DEFAULT";
    static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";
    static String CONFIRM = "CONFIRM";
    static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
    static String DRIVER_SEARCH = "DRIVER_SEARCH";
    static String PRE_UPDATE_TABLE = "PRE_UPDATE_TABLE";
    static String ALERT_DATABASE_VERSION = "ALERT_DATABASE_VERSION";
    static String UPDATE_TABLE = "UPDATE_TABLE";
    static String GENERATE_ENV = "GENERATE_ENV";
    static String GENERATE_SOLR_DATA_CONFIG = "GENERATE_SOLR_DATA_CONFIG";
    static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";
    // ファイル展開
    static String DEPLOY = "DEPLOY";
    static String MOVE_WORK_DIR = "MOVE_WORK_DIR";
    static String CREATE_DAV_DIR = "CREATE_DAV_DIR";

    // 自動インストール
    static String LOAD_INTERACTIVE_VALUES = "LOAD_INTERACTIVE_VALUES";
    static String INSTALL_AUTOMATIC_INTERACTIVE = "INSTALL_AUTOMATIC_INTERACTIVE";
    static String PRE_UPDATE_TABLE_NORETRY = "PRE_UPDATE_TABLE_NORETRY";
    static String UPDATE_TABLE_NORETRY = "UPDATE_TABLE_NORETRY";

    // 共通
    static String DONE = "DONE";
    static String ALERT = "ALERT";
    static String BREAK = "BREAK";

    @Override
    public String getJobName() {
        // The localized name is also passed as the message argument to many prompts below and to
        // BreakJob and AbortJob, so the same word appears throughout the run.
        return I18NUtils.i18n("upgrade");
    }

    @Override
    public String getName() {
        return I18NUtils.i18n("upgrader");
    }

    @Override
    public String getLogFileName() {
        return Log_FILE_NAME;
    }

    /**
     * Static and filled from the constructor, so every new factory puts fresh job objects under
     * the same keys of this one shared map, replacing the earlier ones.
     */
    protected static final Map<Object, Job> jobs = new HashMap<Object, Job>();

    /**
     * Registers one job per key; the order of the put calls does not matter, only that every key a
     * job can return has an entry, since create looks keys up at run time.
     */
    public BacklogProfessionalUpgraderJobFactory() {
        // ダイアログ
        jobs.put("START", new StartJob(CHECK_JDK_VERSION));

        jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(CHECK_PROFESSIONAL_PATH));
        jobs.put(CHECK_PROFESSIONAL_PATH, new CheckProfessionalPathJob(LOAD_INTERACTIVE_VALUES));
        // 自動インストール
        jobs.put(LOAD_INTERACTIVE_VALUES, new LoadInteractiveValuesJob(INSTALL_AUTOMATIC_INTERACTIVE, VIEW_TITLE));
        jobs.put(INSTALL_AUTOMATIC_INTERACTIVE, new AutomaticInteractiveProUpgraderJob(PRE_UPDATE_TABLE_NORETRY, BREAK, getJobName()));

        jobs.put(PRE_UPDATE_TABLE_NORETRY, new CheckDatabaseVersionJob(UPDATE_TABLE_NORETRY, BREAK, BREAK));
        // Given GENERATE_ENV, BREAK and null, where the UPDATE_TABLE entry below gets
        // GENERATE_ENV, ALERT and UPDATE_TABLE.
        jobs.put(UPDATE_TABLE_NORETRY, new UpdateTableJob(GENERATE_ENV, BREAK, null){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // When the installed version already equals the target, ignoring case, the
                // migration is skipped: versionNumber "2.0" against install_version "2.0" returns
                // success at once, while "1.9" against "2.0" runs the inherited update. Both
                // context values must be present, as toString is called on each.
                if (context.get("versionNumber").toString().equalsIgnoreCase(context.get("install_version").toString())) {
                    // Returns the inherited success field, not a literal key as the UPDATE_TABLE
                    // override does.
                    return success;
                }
                return super.execute(input, display, context);
            }
        });

        jobs.put(VIEW_TITLE, new AbstractJob() {

            @Override
            public void destroy(PeapatchContext context) {
                // Deletes the whole backlog_work_dir tree, the folder INCLUDE_DRIVER_LOAD copies
                // the JDBC jar into.
                FileUtils.rDelete(new File((String) context.get("backlog_work_dir")));
            }

            @Override
            public String execute(IInput input, IDisplay display, final PeapatchContext context) {
                display.print("\n\n");
                // 道程を実行すると、アプリケーションサーバーとデータベースの初期化、マイグレーションが実行されます。
                display.print(I18NUtils.i18n("when_you_run_it_web_application_and_database_will_be_altered", getJobName()));
                // 道程実行前にデータベースおよびデータのバックアップをしてください。
                // あわせてTomcatを事前に停止してください。
                display.print(I18NUtils.i18n("be_sure_to_backup_database_and_data_before_running_it_also_stop_tomcat_beforehand", getJobName()));
                // 上記項目が準備できましたか? [y/n]
                if (!readYesOrNo(input, display)) {
                    // 道程を終了します
                    display.print(I18NUtils.i18n("ending_it", getJobName()));
                    // The aborted flag records a user refusal, and returning null names no next
                    // job.
                    context.put("aborted", true);
                    return null;
                }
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
                // Backlogの道程を開始
                display.print(I18NUtils.i18n("starting_upgrade_of_backlog"));
                // Both lines go to the run log at WARNING level, the second recording the tool's
                // own version from the context.
                log(context, Level.WARNING, I18NUtils.i18n("starting_backlog_job_factory", getJobName()));
                log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
                return LOAD_ENV;
            }
            
            // Re-prompts by calling itself after each answer that is neither y nor n, ignoring
            // case, so it only returns once one of the two is typed; each retry adds a stack
            // frame.
            private boolean readYesOrNo(final IInput input, final IDisplay display) {
                display.print(I18NUtils.i18n("are_you_ready_to_it", getJobName()));
                display.print(I18NUtils.i18n("confirm_yes_or_no"));
                String answer = input.read("");
                if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("n")) {
                    return answer.equalsIgnoreCase("y");
                } else {
                    display.print(I18NUtils.i18n("enter_yes_or_no"));
                    return readYesOrNo(input, display);
                }
            }
        });
        jobs.put(LOAD_ENV, new LoadBacklogEnvJob(TOMCAT_PATH){
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // The parent loads the environment first; only then is BACKLOG_VERSION copied to
                // versionNumber, the value the UPDATE_TABLE overrides compare with
                // install_version.
                String ret = super.execute(input, display, context);
                // バージョン確認
                context.put("versionNumber", context.get("BACKLOG_VERSION"));
                return ret;
            }
        });

        // createJob gets DICON_ENV_PARSE and TOMCAT_PATH as keys, the prompt and retry messages,
        // the context name backlog_path and a validator for the typed text.
        jobs.put(TOMCAT_PATH,
            AbstractJob.createJob(DICON_ENV_PARSE, TOMCAT_PATH,
            // 絶対パスを使用して Backlog をインストールしたディレクトリを指定してください。
            I18NUtils.i18n("use_an_absolute_path_to_specify_the_directory_where_backlog_standard_is_installed"),
            // もう一度入力してください。存在するディレクトリを絶対パスで指定してください。
            I18NUtils.i18n("retry_set_an_absolute_path"),
            "backlog_path",
            // 正しく入力されるかどうかのチェック
            new Comparable<String>() {
            
                @Override
                public int compareTo(String o) {
                    // Empty input is rejected with -1 before any file check.
                    if (StringUtils.isEmpty(o)) {
                        return -1;
                    }
                    // Only input starting with "/" passes, so "opt/app" or a drive-letter path
                    // returns -1.
                    if (!(o.indexOf("/") == 0)) {
                        return -1;
                    }
                    File file = new File(o);
                    // pathの存在確認
                    if (file.exists() && !file.isFile()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
            )
        );

        // Both extra keys point back to TOMCAT_PATH, the path prompt.
        jobs.put(DICON_ENV_PARSE,
            new DiconEnvParseJob(LOAD_BACKLOG_PROPERTIES, TOMCAT_PATH, TOMCAT_PATH));

        jobs.put(LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(OVERRIDE_PROFESSIONAL_DEFAULT));

        // Reached from LOAD_BACKLOG_PROPERTIES; stores fixed local host and port values for the
        // search and git services whatever was loaded before.
        jobs.put(OVERRIDE_PROFESSIONAL_DEFAULT, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {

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
                // 以下のパラメータで処理を開始します
                String url = context.get("scheme") + "://" + context.get("host");
                if (!"".equals(context.get("port"))) {
                    url += ":" + context.get("port");
                }
                display.print(I18NUtils.i18n("performing_with_the_following_setting", getJobName()));
                // Backlog URLの設定
                display.print(I18NUtils.i18n("automatic_setting_backlog_url", url));
                // The HTTP port line is shown only when the scheme is exactly "https"; scheme must
                // be present, as toString is called on it.
                if (context.get("scheme").toString().equals("https")) {
                    // HTTPポートの設定
                    display.print(I18NUtils.i18n("setting_http_port", context.get("httpPort")));
                }
                // SMTPサーバーの設定
                display.print(I18NUtils.i18n("setting_smtp_port", context.get("smtpHost")));
                // BacklogがメールをSendする際の送信元アドレスの設定
                if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
                    display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail", context.get("mailNotificationsAddressFormat")));
                }

                // LDAPS settings are listed only when ldapsUsing is non-empty and reads "true" in
                // any case.
                if (StringUtils.isNotEmpty(context.get("ldapsUsing"))
                    && context.get("ldapsUsing").toString().equalsIgnoreCase("true")) {
                    // LDAPSの使用設定
                    display.print(I18NUtils.i18n("setting_using_ldaps"));
                    // LDAPSのPortの設定
                    display.print(I18NUtils.i18n("setting_ldaps_port", context.get("ldapsPort")));
                    // LDAPS verifyの設定
                    display.print(I18NUtils.i18n("setting_ldaps_verify", context.get("ldapsVerify")));
                }
                // Databaseの設定
                display.print(I18NUtils.i18n("setting_database", context.get("database")));
                // DatabaseHostの設定
                display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
                // Database Portの設定
                display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
                // Database Userの設定
                display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
                // Database Passwordの設定
                display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));

                // 上記設定で問題はありませんか? [y/n]
                display.print(I18NUtils.i18n("is_this_ok?"));
                // Prints only; the answer is read by the CONFIRM job this key leads to.
                return CONFIRM;
            }
        });

        jobs.put(CONFIRM, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // 続行しますか?中止しますか?[y/n]
                display.print(I18NUtils.i18n("confirm_continue_or_quit"));
                String nextJob = null;
                // A null read repeats the prompt, y continues, n ends the run, and any other text
                // prints an error and asks again.
                String answer = input.read();
                // 何も入力されない場合は、再度入力を促す
                if (null == answer) {
                    return CONFIRM;
                } else if (answer.equalsIgnoreCase("y")) {

                    // The strategy chosen by the database name first writes its settings into the
                    // context; a second instance for the same name then decides whether a bundled
                    // driver is used.
                    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

                    if (DataBaseStrategyFactory.create((String) context.get("database")).includeDriver()) {
                        nextJob = INCLUDE_DRIVER_LOAD;
                    } else {
                        // Without a bundled driver, the search starts from the process working
                        // directory.
                        context.put("search_dir", System.getProperty("user.dir"));
                        nextJob = DRIVER_SEARCH;
                    }
                } else if (answer.equalsIgnoreCase("n")) {
                    // 道程を終了します
                    display.print(I18NUtils.i18n("ending_it", getJobName()));
                    context.put("aborted", true);
                    nextJob = null;
                } else {
                    // 値が不正です。もう一度選択してください。
                    display.print(I18NUtils.i18n("incorrect_value_and_select_again"));
                    nextJob = CONFIRM;
                }
                return nextJob;
            }
        });

        // 同梱のdriverを使用する場合
        jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // The jar is taken from the application's WEB-INF/lib under
                // backlog_professional_app_path and copied into backlog_work_dir, whose path is
                // then stored as jdbc_jar_path.
                String src_jar_path = context.get("backlog_professional_app_path").toString()
                    + "/backlog/WEB-INF/lib/" + context.get("jdbc_jar");

                String dest_jar_path = (String) context.get("backlog_work_dir") + System.getProperty("file.separator")
                    + context.get("jdbc_jar");
                FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));
                context.put("jdbc_jar_path", context.get("backlog_work_dir") + System.getProperty("file.separator")
                    + context.get("jdbc_jar"));
                context.put("databaseURL", context.get("jdbc_protocol") + "://" + context.get("database_host") + ":"
                    + context.get("database_port") + context.get("jdbc_query"));
                return PRE_UPDATE_TABLE;
            }
        });

        // jdbc driverが格納されているjarのファイル名を決める
        jobs.put(DRIVER_SEARCH, new JdbcDriverSearchJob(PRE_UPDATE_TABLE, BREAK));

        // Unlike the _NORETRY entry, the second key leads to ALERT_DATABASE_VERSION instead of
        // BREAK.
        jobs.put(PRE_UPDATE_TABLE, new CheckDatabaseVersionJob(UPDATE_TABLE, ALERT_DATABASE_VERSION, BREAK));

        jobs.put(ALERT_DATABASE_VERSION, new AlertDatabaseVersionJob(UPDATE_TABLE, BREAK));

        jobs.put(UPDATE_TABLE, new UpdateTableJob(GENERATE_ENV, ALERT, UPDATE_TABLE) {
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Same version check as the _NORETRY entry, but a match returns GENERATE_ENV
                // directly.
                if (context.get("versionNumber").toString().equalsIgnoreCase(context.get("install_version").toString())) {
                    return GENERATE_ENV;
                }
                return super.execute(input, display, context);
            }
        });

        // Given GENERATE_SOLR_DATA_CONFIG, which in turn is given DEPLOY, so the settings files
        // are written in that order.
        jobs.put(GENERATE_ENV, new CreateEnvFileJob(GENERATE_SOLR_DATA_CONFIG));

        jobs.put(GENERATE_SOLR_DATA_CONFIG, new CreateSolrDataConfigXmlJob(DEPLOY));

        jobs.put(DEPLOY, new JdbcDriverCopyJob(MOVE_WORK_DIR));

        jobs.put(MOVE_WORK_DIR, new AbstractJob() {
            
            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                // Both context values must be present, as toString is called on each; sources come
                // from work_path and targets sit under backlog_professional_path's data folder.
                String stdPath = context.get("work_path").toString();
                String proPath = context.get("backlog_professional_path").toString();
                // The boolean results of copyDir and copyFile are ignored, so a missing source is
                // only logged and the job still returns CREATE_DAV_DIR.
                copyDir(context, stdPath + "/image", proPath + "/data/image");
                copyDir(context, stdPath + "/lucene", proPath + "/data/lucene");
                copyDir(context, stdPath + "/solr/issue/data", proPath + "/data/solr/issue/data");
                copyDir(context, stdPath + "/solr/wiki/data", proPath + "/data/solr/wiki/data");
                copyFile(context, stdPath + "/solr/issue/conf/dataimport.properties", proPath + "/data/solr/issue/conf/dataimport.properties");
                copyFile(context, stdPath + "/solr/wiki/conf/dataimport.properties", proPath + "/data/solr/wiki/conf/dataimport.properties");
                return CREATE_DAV_DIR;
            }
            
            private boolean copyDir(PeapatchContext context, String src, String dst) {
                File dir = new File(src);
                // Only an existing directory is copied; a missing path or a plain file at src is
                // logged at INFO and skipped with false.
                if (dir.exists() && dir.isDirectory()) {
                    log(context, Level.INFO, "copy {0} -> {1}", src, dst);
                    FileUtils.copy(new File(src), new File(dst));
                    return true;
                } else {
                    log(context, Level.INFO, "{0} doesn't exist. Skip copying the directory.", src);
                    return false;
                }
            }
            
            private boolean copyFile(PeapatchContext context, String src, String dst) {
                File path = new File(src);
                // Mirror of copyDir for single files: copies only when src exists and is a regular
                // file.
                if (path.exists() && path.isFile()) {
                    log(context, Level.INFO, "copy {0} -> {1}", src, dst);
                    FileUtils.copy(path, new File(dst));
                    return true;
                } else {
                    log(context, Level.INFO, "{0} doesn't exist. Skip copying the file.", src);
                    return false;
                }
            }
        });

        // Given DONE, ALERT and the literal key "ABORT", which is registered at the end of the
        // constructor under that same literal.
        jobs.put(CREATE_DAV_DIR, new AbstractDataBaseJob(DONE, ALERT, "ABORT") {

            @Override
            protected boolean perform(Connection connection, IInput input, IDisplay display, PeapatchContext context) {
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    // One directory is made per project_key under backlog_professional_dav_path,
                    // named by the key.
                    ResultSet resultSet = statement.executeQuery("select project_key from project");
                    while (resultSet.next()) {
                        String key = resultSet.getString(1);

                        File dir = new File((String) context.get("backlog_professional_dav_path") + "/" + key);

                        // dirの存在確認
                        log(context, Level.INFO, "mkdir [" + dir.getAbsolutePath() + "]");
                        // The first key whose directory already exists stops the loop with false;
                        // directories made for earlier rows stay in place.
                        if (dir.exists()) {
                            // ディレクトリ[{0}]は既に存在します。
                            display.print(I18NUtils.i18n("directory_already_exists_with_symbol", dir.getAbsolutePath()));

                            return false;
                        } else {
                            // dirの作成
                            if (!dir.mkdirs()) {
                                // ディレクトリ[{0}]を正常に作成できませんでした。
                                display.print(I18NUtils.i18n("unable_to_create_directory_correctly_with_symbol", dir.getAbsolutePath()));
                                return false;
                            }
                        }
                    }
                } catch (SQLException e) {
                    // SQL failures log the exception and its vendor error code before returning
                    // false; other exceptions are reported with a different message.
                    log(context, Level.WARNING, "failure read project table", e);
                    log(context, Level.WARNING, "error code -> {0}", e.getErrorCode());
                    display.print(I18NUtils.i18n("unable_to_connect_properly_and_check_database_with_symbol"));
                    return false;
                } catch (Exception e) {
                    display.print(I18NUtils.i18n("unable_to_connect_properly_and_check_database"));
                    log(context, Level.WARNING, I18NUtils.i18n("unable_to_select_project_table"), e);
                    return false;
                } finally {
                    // Runs on every exit, including the early false returns inside the loop.
                    DBUtils.close(statement);
                }
                // Reached only after all rows; an empty project table gives true with no
                // directories created.
                return true;
            }
        });

        jobs.put(DONE, new AbstractJob() {

            // Overridden with an empty body, so this final job runs no cleanup of its own.
            @Override
            public void destroy(PeapatchContext context) {

            }

            @Override
            public String execute(IInput input, IDisplay display, PeapatchContext context) {
                display.print(I18NUtils.i18n("it_has_completed_successfully", getJobName()));
                display.print(I18NUtils.i18n("continue_using_backlog"));
                log(context, Level.WARNING, I18NUtils.i18n("it_has_completed", getJobName()));
                // Returning null names no next job after the completion messages and log line.
                return null;
            }
        });

        // BREAK, ALERT and ABORT are the error targets named by the jobs above; ALERT is given
        // BREAK as its next key.
        jobs.put(BREAK, new BreakJob(getJobName()));

        jobs.put(ALERT, new AlertJob(BREAK));
       
        jobs.put("ABORT", new AbortJob(getJobName()));
    }

    @Override
    public Job create(final Object key) {
        return jobs.get(key);
    }

}
