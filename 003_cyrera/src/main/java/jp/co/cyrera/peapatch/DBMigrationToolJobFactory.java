/*
 * Builds a chain of interactive console jobs that move a Backlog PostgreSQL database into MySQL.
 * Each job's execute returns the key of the next job, and create looks that key up in the shared
 * static map filled by the constructor. Jobs share state through the PeapatchContext map: edition,
 * install paths, database settings, the JDBC jar name and the dump location. The path runs through
 * JDK and Tomcat checks, edition-specific config loading, database type and version checks, reuse
 * of an existing dump or a fresh pg_dump, then MySQL setup, table creation, dump conversion and
 * data migration. "ABORT", BREAK and ALERT map to terminal jobs, and DONE returns null instead of
 * a key.
 */
package jp.co.cyrera.peapatch;

import static jp.co.cyrera.peapatch.util.I18NUtils.i18n;
import static jp.co.cyrera.peapatch.util.StringUtils.isEmpty;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.backlog.installer.DBMigrationTool;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbortJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.job.BreakJob;
import jp.co.cyrera.peapatch.job.DiconEnvParseJob;
import jp.co.cyrera.peapatch.job.StartJob;
import jp.co.cyrera.peapatch.job.database.AlertCannotCreateTableJob;
import jp.co.cyrera.peapatch.job.database.CheckDatabaseVersionJob;
import jp.co.cyrera.peapatch.job.database.CheckPgDumpCommandJob;
import jp.co.cyrera.peapatch.job.database.ConvertDumpJob;
import jp.co.cyrera.peapatch.job.database.CreateTableWithoutMasterDataJob;
import jp.co.cyrera.peapatch.job.database.FindPsqlValueOfStandardConfirmingStringsJob;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLByteaToLongblobJob;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLCheckEmpty;
import jp.co.cyrera.peapatch.job.database.MigrateToMySQLJob;
import jp.co.cyrera.peapatch.job.database.PgDumpJob;
import jp.co.cyrera.peapatch.job.jdbc.JdbcDriverSearchJob;
import jp.co.cyrera.peapatch.job.jdk.CheckJdkVersionJob;
import jp.co.cyrera.peapatch.job.setting.CreateDirJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogEnvJob;
import jp.co.cyrera.peapatch.job.setting.LoadBacklogPropertiesJob;
import jp.co.cyrera.peapatch.job.setting.MySQLJdbcSettingJob;
import jp.co.cyrera.peapatch.job.tomcat.CheckTomcatProcessJob;
import jp.co.cyrera.peapatch.util.BacklogVersion;
import jp.co.cyrera.peapatch.util.DateUtils;
import jp.co.cyrera.peapatch.util.FileUtils;

public class DBMigrationToolJobFactory implements JobFactory {

    /**
     * Name of the log file for this tool, returned by getLogFileName; it is static and not final,
     * so anything in the package can reassign it.
     */
    static String LOG_FILE_NAME = "db-migration-tool.log";

    @Override
    public String getName() {
        return i18n("migrate_db");
    }

    @Override
    public String getJobName() {
        return i18n("db_migration_tool");
    }

    @Override
    public Job create(Object key) {
        // A plain HashMap lookup, so an unknown key returns null. The map is only filled in the
        // constructor, so calling this before any instance exists also yields null.
        return jobs.get(key);
    }

    @Override
    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    /**
     * Step keys. Each string is both a map key and a value passed to job constructors as a
     * possible next step. Values must stay distinct, because two equal keys would make the later
     * put replace the earlier job.
     */
    static String CHECK_JDK_VERSION = "CHECK_JDK_VERSION";
    static String VIEW_TITLE = "VIEW_TITLE";
    static String CHECK_TOMCAT_PROCESS = "CHECK_TOMCAT_PROCESS";
    static String ALERT_TOMCAT_PROCESS = "ALERT_TOMCAT_PROCESS";
    static String VIEW_SUBTITLE_DUMP = "VIEW_SUBTITLE_DUMP";
    static String REUSE_DUMPFILE_OR_NOT = "REUSE_DUMPFILE_OR_NOT";
    static String PROFESSIONAL_OR_STANDARD = "PROFESSIONAL_OR_STANDARD";
    static String PROFESSIONAL_LOAD_ENV = "PROFESSIONAL_LOAD_ENV";
    static String STANDARD_TOMCAT_PATH = "STANDARD_TOMCAT_PATH";
    static String STANDARD_DICON_ENV_PARSE = "STANDARD_DICON_ENV_PARSE";
    static String STANDARD_LOAD_BACKLOG_PROPERTIES = "STANDARD_LOAD_BACKLOG_PROPERTIES";
    static String CHECK_DATABASE_TYPE = "CHECK_DATABASE_TYPE";
    static String CHECK_BACKLOG_VERSION = "CHECK_BACKLOG_VERSION";
    static String CHECK_PG_DUMP_EXISTS = "CHECK_PG_DUMP_EXISTS";
    static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
    static String PSQL_SETTING_DISPLAY = "PSQL_SETTING_DISPLAY";
    static String PSQL_VERSION_CHECK = "PSQL_VERSION_CHECK";
    static String PSQL_ALERT_VERSION_CHECK = "PSQL_ALERT_VERSION_CHECK";
    static String CREATE_DUMP_WORK_DIR = "CREATE_DUMP_WORK_DIR";
    static String PG_DUMP = "PG_DUMP";
    static String VIEW_SUBTITLE_MIGRATE = "VIEW_SUBTITLE_MIGRATE";
    static String MYSQL_DATABASE = "MYSQL_DATABASE";
    static String MYSQL_JDBC_SETTING = "MYSQL_JDBC_SETTING";
    static String MYSQL_DRIVER_SEARCH = "MYSQL_DRIVER_SEARCH";
    static String MYSQL_CONFIRM_DISPLAY = "MYSQL_CONFIRM_DISPLAY";
    static String MYSQL_CONFIRM = "MYSQL_CONFIRM";
    static String MYSQL_VERSION_CHECK = "MYSQL_VERSION_CHECK";
    static String CREATE_TABLE_WITHOUT_MASTER_DATA = "CREATE_TABLE_WITHOUT_MASTER_DATA";
    static String ALERT_CANNOT_CREATE_TABLE = "ALERT_CANNOT_CREATE_TABLE";
    static String MIGRATE_TO_MYSQL = "MIGRATE_TO_MYSQL";
    static String MIGRATE_TO_MYSQL_CHECK_EMPTY = "MIGRATE_TO_MYSQL_CHECK_EMPTY";
    static String MIGRATE_TO_MYSQL_BYTEA_TO_LONGBLOB = "MIGRATE_TO_MYSQL_BYTEA_TO_LONGBLOB";
    static String CONVERT_DUMP = "CONVERT_DUMP";
    static String FIND_PSQL_VALUE_OF_STANDARD_CONFIRMING_STRINGS = "FIND_PSQL_VALUE_OF_STANDARD_CONFIRMING_STRINGS";

    /**
     * Keys for the terminal jobs registered at the end of the constructor.
     */
    static String DONE = "DONE";
    static String BREAK = "BREAK";
    static String ALERT = "ALERT";

    /**
     * Static, so every instance shares one map. Each new factory re-puts every entry, and
     * anonymous jobs that use DBMigrationToolJobFactory.this then point at the newest instance.
     */
    protected final static Map<Object, Job> jobs = new HashMap<Object, Job>();

    public DBMigrationToolJobFactory() {

        // Entry point under the literal key "START"; StartJob is given CHECK_JDK_VERSION as the
        // key to return.
        jobs.put("START", new StartJob(CHECK_JDK_VERSION));

        jobs.put(CHECK_JDK_VERSION, new CheckJdkVersionJob(VIEW_TITLE));
        jobs.put(VIEW_TITLE, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                output.print("\n");
                output.print(i18n("starting_db_migration_tool", DBMigrationToolJobFactory.this.getJobName()));
                // Writes the tool name and the "peapatch.version" context value to the log, so the
                // log records which tool version ran.
                log(context, Level.WARNING, i18n("starting_backlog_job_factory", DBMigrationToolJobFactory.this.getJobName()));
                log(context, Level.WARNING, "peapatch version [" + context.get("peapatch.version") + "]");
                return CHECK_TOMCAT_PROCESS;
            }
        });
        // The three keys are the ones CheckTomcatProcessJob may return: continue to the dump
        // section, ask the user via ALERT_TOMCAT_PROCESS, or abort.
        jobs.put(CHECK_TOMCAT_PROCESS, new CheckTomcatProcessJob(VIEW_SUBTITLE_DUMP, ALERT_TOMCAT_PROCESS, "ABORT"));
        jobs.put(ALERT_TOMCAT_PROCESS, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                output.print(i18n("do_you_continue_to_migrate_with_backlog"));

                // Prompts until the answer is y or q in either case; any other text prints a retry
                // message and loops.
                while (true) {
                    output.print(i18n("ignore_database_version_for_dump_or_quit"));

                    String answer = input.read();
                    if (answer.equalsIgnoreCase("y")) {
                        return VIEW_SUBTITLE_DUMP;
                    } else if (answer.equalsIgnoreCase("q")) {
                        return BREAK;
                    } else {
                        output.print("<!> " + i18n("retry_enter_y_or_q"));
                    }
                }
            }
        });
        jobs.put(VIEW_SUBTITLE_DUMP, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                output.print("======================================================================\n");
                return PROFESSIONAL_OR_STANDARD;
            }
        });
        jobs.put(PROFESSIONAL_OR_STANDARD, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                // Requires the edition entry to be present, since toString is called on it
                // directly; the edition chooses between the two config-loading paths below.
                String edition = context.get(DBMigrationTool.EDITION).toString();
                log(context, Level.INFO, "{0}={1}", new Object[]{DBMigrationTool.EDITION, edition});
                if (edition.equals(DBMigrationTool.EDITION_PROFESSIONAL)) {
                    // Fixed install locations for the professional edition. INCLUDE_DRIVER_LOAD
                    // later reads backlog_professional_app_path to find the JDBC jar.
                    context.put("backlog_professional_env_path", "/opt/backlog/scripts/env");
                    context.put("backlog_professional_app_path", "/opt/backlog/tomcat/webapps");
                    output.print(i18n("load_config_for_professional"));
                    return PROFESSIONAL_LOAD_ENV;
                } else {
                    output.print(i18n("load_config_for_standard"));
                    return STANDARD_TOMCAT_PATH;
                }
            }
        });
        jobs.put(PROFESSIONAL_LOAD_ENV, new LoadBacklogEnvJob(CHECK_DATABASE_TYPE) {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                String ret = super.execute(input, output, context);
                // CHECK_BACKLOG_VERSION reads "install_version", so after the env is loaded this
                // path copies the loaded BACKLOG_VERSION into that key.
                context.put("install_version", context.get("BACKLOG_VERSION"));
                return ret;
            }
        });
        // Prompt job that stores the answer under "backlog_path" and returns
        // STANDARD_DICON_ENV_PARSE when the comparator returns a positive value. Otherwise it
        // prints the retry message and uses STANDARD_TOMCAT_PATH, its own key, to ask again.
        jobs.put(STANDARD_TOMCAT_PATH, AbstractJob.createJob(STANDARD_DICON_ENV_PARSE, STANDARD_TOMCAT_PATH,
                i18n("specify_directory_where_standard_is_installed"), i18n("retry_set_an_absolute_path"),
                "backlog_path", new Comparable<String>() {
                    // accepts only an absolute path of an existing directory
                    @Override
                    public int compareTo(String o) {
                        // Empty input is rejected before any file-system access.
                        if (isEmpty(o)) {
                            return -1;
                        }
                        // "Absolute" is checked only as a leading slash, so "opt/backlog" returns
                        // -1, and so does a Windows drive path such as "C:\backlog".
                        if (o.indexOf("/") != 0) {
                            return -1;
                        }
                        File file = new File(o);
                        // Accepts an existing entry that is not a regular file, meaning a
                        // directory; a missing path or an existing file returns -1.
                        if (file.exists() && !file.isFile()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }));

        // Both alternative keys point back to the path prompt, so when this job returns either one
        // the user re-enters the Standard install directory.
        jobs.put(STANDARD_DICON_ENV_PARSE, new DiconEnvParseJob(STANDARD_LOAD_BACKLOG_PROPERTIES, STANDARD_TOMCAT_PATH, STANDARD_TOMCAT_PATH));
        jobs.put(STANDARD_LOAD_BACKLOG_PROPERTIES, new LoadBacklogPropertiesJob(CHECK_DATABASE_TYPE));

        jobs.put(CHECK_DATABASE_TYPE, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                // Only the exact value "PostgreSQL" goes on. MySQL, any other value or a missing
                // entry prints the no-need message and returns BREAK.
                String database = (String) context.get("database");
                if (!"PostgreSQL".equals(database)) {
                    output.print(i18n("no_need_db_migration", database));
                    return BREAK;
                }
                output.print(i18n("checked_db_type", database));
                return CHECK_BACKLOG_VERSION;
            }
        });
        jobs.put(CHECK_BACKLOG_VERSION, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                String toolVersion = context.get("peapatch.version").toString();
                String installedVersion = context.get("install_version").toString();
                // A negative comparison means the installed version ranks below the tool's own
                // version, and the run aborts. An equal or higher version continues to the dump
                // step.
                if (BacklogVersion.compareByMajorMinorPatch(installedVersion, toolVersion) < 0) {
                    output.print( i18n("unable_to_migrate_with_old_backlog_version", DBMigrationToolJobFactory.this.getJobName(), toolVersion));
                    return "ABORT";
                }
                output.print(i18n("checked_backlog_version", installedVersion));
                return REUSE_DUMPFILE_OR_NOT;
            }
        });

        // Lets the user reuse an earlier backup. Giving a valid file skips the PostgreSQL
        // settings, the pg_dump check, the driver copy, the version check and the dump itself.
        jobs.put(REUSE_DUMPFILE_OR_NOT, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                output.print("\n");
                output.print(i18n("skip_if_already_backup"));

                while (true) {
                    output.print(i18n("file_path_of_backup_file"));

                    String answer = input.read();
                    // An empty answer means no backup exists, so the normal dump path starts from
                    // PSQL_SETTING_DISPLAY.
                    if (isEmpty(answer)) {
                        return PSQL_SETTING_DISPLAY;
                    }

                    File f = new File(answer);
                    if (f.exists() && f.isFile()) {
                        // The name must match "backlog.dmp" exactly, case included. For example
                        // "/tmp/backlog.dmp" is accepted, while "/tmp/backlog.dump" prints a name
                        // hint and prompts again.
                        if (f.getName().equals("backlog.dmp")) {
                            output.print(i18n("has_been_set", answer));
                            // Later migration jobs read the dump from "dump_work_file_path"; this
                            // branch sets it directly instead of running PG_DUMP.
                            context.put("dump_work_file_path", answer);
                            output.print( i18n("skip_backup"));
                            return VIEW_SUBTITLE_MIGRATE;
                        } else {
                            output.print( i18n("check_dump_file_name"));
                        }
                    } else {
                        output.print( i18n("not_found_file_path"));
                    }
                }
            }
        });

        jobs.put(PSQL_SETTING_DISPLAY, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                // Shows the PostgreSQL connection values loaded from config; the password is
                // always shown as asterisks here.
                output.print( i18n("confirm_the_following_settings_of_psql", DBMigrationToolJobFactory.this.getName()));

                output.print(i18n("setting_database_host", context.get("database_host")));
                output.print(i18n("setting_database_port", context.get("database_port")));
                output.print(i18n("setting_database_user", context.get("databaseUser")));
                output.print(i18n("setting_database_password", "*****"));
                output.print("\n");

                // Passes the context to the strategy for the current "database" value, still
                // PostgreSQL at this point, before checking for pg_dump.
                DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
                return CHECK_PG_DUMP_EXISTS;
            }
        });

        jobs.put(CHECK_PG_DUMP_EXISTS, new CheckPgDumpCommandJob(INCLUDE_DRIVER_LOAD, "ABORT"));

        jobs.put(INCLUDE_DRIVER_LOAD, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                String edition = context.get(DBMigrationTool.EDITION).toString();
                // Target path: the work directory, then the platform file separator, then the jar
                // name from "jdbc_jar".
                String dest_jar_path = context.get("backlog_work_dir") + System.getProperty("file.separator")
                        + context.get("jdbc_jar");
                // Source path for the jar bundled with the webapp. With the professional edition
                // and jdbc_jar "x.jar" it becomes
                // "/opt/backlog/tomcat/webapps/backlog/WEB-INF/lib/x.jar"; Standard uses
                // backlog_path in place of the webapps root.
                String src_jar_path = (edition.equals(DBMigrationTool.EDITION_PROFESSIONAL)
                        ? context.get("backlog_professional_app_path").toString() : context.get("backlog_path").toString())
                        + "/" + "backlog/WEB-INF/lib/" + context.get("jdbc_jar");
                // After the copy this job always continues to the PostgreSQL version check.
                FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));
                return PSQL_VERSION_CHECK;
            }
        });

        // The version check may continue to the dump directory, ask the user to accept an
        // unsupported version, or abort.
        jobs.put(PSQL_VERSION_CHECK, new CheckDatabaseVersionJob(CREATE_DUMP_WORK_DIR, PSQL_ALERT_VERSION_CHECK, "ABORT"));

        jobs.put(PSQL_ALERT_VERSION_CHECK, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                // Same y/q loop as the Tomcat alert: y goes on to create the dump directory, q
                // returns BREAK, and any other answer asks again.
                output.print(i18n("do_you_continue_to_migrate_with_unsupported_psql_version"));

                while (true) {
                    output.print(i18n("ignore_database_version_for_dump_or_quit"));

                    String answer = input.read();
                    if (answer.equalsIgnoreCase("y")) {
                        return CREATE_DUMP_WORK_DIR;
                    } else if (answer.equalsIgnoreCase("q")) {
                        return BREAK;
                    } else {
                        output.print("<!> " + i18n("retry_enter_y_or_q"));
                    }
                }
            }
        });
        jobs.put(CREATE_DUMP_WORK_DIR, new CreateDirJob() {

                @Override
                public String execute(IInput input, IDisplay output, PeapatchContext context) {
                    String dumpWorkDir = dumpWorkDir(context);
                    // A failure to create the directory aborts before pg_dump runs.
                    if (!createDir(dumpWorkDir, "dump work directory", context)) {
                        output.print( i18n("unable_to_create_pg_dump_work_directory", dumpWorkDir));
                        return "ABORT";
                    } else {
                        return PG_DUMP;
                    }
            }

                // builds a timestamped directory name from the suffix and stores it in the context
                private String dumpWorkDir(Map<Object, Object> context) {
                    // Falls back to the suffix "dump_work" when none is configured, and writes
                    // that default back to the context.
                    if (isEmpty(context.get("dump_dir_suffix"))) {
                        context.put("dump_dir_suffix", "dump_work");
                    }
                    // Appends a 14-digit yyyyMMddHHmmss timestamp, so with the default suffix the
                    // name is "dump_work_" followed by that timestamp, and separate runs get
                    // separate directories.
                    String dumpWorkDir = context.get("dump_dir_suffix") + "_"
                            + DateUtils.format(new Date(), "yyyyMMddHHmmss");
                    // Stored as "dump_work_dir" for the jobs that follow.
                    context.put("dump_work_dir", dumpWorkDir);
                    return dumpWorkDir;
                }
        });
        // PgDumpJob continues to the MySQL section or aborts.
        jobs.put(PG_DUMP, new PgDumpJob(VIEW_SUBTITLE_MIGRATE, "ABORT"));
        jobs.put(VIEW_SUBTITLE_MIGRATE, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                output.print("\n");
                output.print("======================================================================\n");
                output.print(i18n("starting_migrate_on_mysql"));
                return MYSQL_DATABASE;
            }
        });
        jobs.put(MYSQL_DATABASE, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                // Switches the context to MySQL and clears the PostgreSQL connection values and
                // jar name, so the settings shown later come only from the MySQL strategy and the
                // JDBC setting step. This job is also re-entered when table creation returns
                // MYSQL_DATABASE.
                context.put("database", "MySQL");
                context.put("database_host", "");
                context.put("database_port", "");
                context.put("databaseUser", "");
                context.put("databasePassword", "");
                context.put("jdbc_jar", "");
                DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

                // The MySQL driver search starts from the process working directory.
                context.put("search_dir", System.getProperty("user.dir"));
                return MYSQL_DRIVER_SEARCH;
            }
        });
        // If no driver is found, the search job's second key ends the run with BREAK.
        jobs.put(MYSQL_DRIVER_SEARCH, new JdbcDriverSearchJob(MYSQL_JDBC_SETTING, BREAK));
        jobs.put(MYSQL_JDBC_SETTING, new MySQLJdbcSettingJob(MYSQL_CONFIRM_DISPLAY));
        jobs.put(MYSQL_CONFIRM_DISPLAY, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                output.print( i18n("performing_with_the_following_setting", DBMigrationToolJobFactory.this.getName()));

                output.print(i18n("setting_database_host", context.get("database_host")));
                output.print(i18n("setting_database_port", context.get("database_port")));
                output.print(i18n("setting_database_user", context.get("databaseUser")));
                output.print(i18n("setting_database_password", context.get("databasePassword")));
                output.print( i18n("is_this_ok?"));
                return MYSQL_CONFIRM;
            }
        });
        jobs.put(MYSQL_CONFIRM, new AbstractJob() {

            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {

                output.print(i18n("confirm_type1"));

                String answer = input.read();
                // A null read asks for confirmation again instead of failing.
                if (null == answer) {
                    return MYSQL_CONFIRM;
                }
                if (answer.equalsIgnoreCase("y")) {
                    // Applies the strategy again with the confirmed values before the MySQL
                    // version check.
                    DataBaseStrategyFactory.create((String) context.get("database")).setting(context);
                    return MYSQL_VERSION_CHECK;
                } else if (answer.equalsIgnoreCase("r")) {
                    // "r" goes back to the JDBC setting step so the values can be entered again.
                    return MYSQL_JDBC_SETTING;
                } else {
                    output.print(i18n("incorrect_value_and_select_again"));
                    return MYSQL_CONFIRM;
                }
            }
        });
        // Both the alert key and the failure key are "ABORT", so an unsupported MySQL version
        // stops the run with no prompt to continue.
        jobs.put(MYSQL_VERSION_CHECK, new CheckDatabaseVersionJob(MIGRATE_TO_MYSQL_CHECK_EMPTY, "ABORT", "ABORT"));
        // Checks the target before tables are created; the third key is passed as null.
        jobs.put(MIGRATE_TO_MYSQL_CHECK_EMPTY, new MigrateToMySQLCheckEmpty(CREATE_TABLE_WITHOUT_MASTER_DATA, "ABORT", null));
        // The third key, MYSQL_DATABASE, sends the flow back to the start of MySQL setup.
        jobs.put(CREATE_TABLE_WITHOUT_MASTER_DATA, new CreateTableWithoutMasterDataJob(
                FIND_PSQL_VALUE_OF_STANDARD_CONFIRMING_STRINGS,
                ALERT_CANNOT_CREATE_TABLE, MYSQL_DATABASE));
        jobs.put(ALERT_CANNOT_CREATE_TABLE, new AlertCannotCreateTableJob(BREAK));
        // Remaining chain: read a PostgreSQL setting value, convert the dump, load it into MySQL,
        // then convert bytea columns to longblob. Each step can return "ABORT".
        jobs.put(FIND_PSQL_VALUE_OF_STANDARD_CONFIRMING_STRINGS, new FindPsqlValueOfStandardConfirmingStringsJob(CONVERT_DUMP, "ABORT"));
        jobs.put(CONVERT_DUMP, new ConvertDumpJob(MIGRATE_TO_MYSQL, "ABORT"));
        jobs.put(MIGRATE_TO_MYSQL, new MigrateToMySQLJob(MIGRATE_TO_MYSQL_BYTEA_TO_LONGBLOB, "ABORT"));
        jobs.put(MIGRATE_TO_MYSQL_BYTEA_TO_LONGBLOB, new MigrateToMySQLByteaToLongblobJob(DONE, "ABORT", null));
        jobs.put(DONE, new AbstractJob() {
            @Override
            public String execute(IInput input, IDisplay output, PeapatchContext context) {
                output.print( i18n("setting_has_completed"));
                output.print( i18n("completed_db_migration_tool"));
                output.print( i18n("information_of_config"));
                String edition = context.get(DBMigrationTool.EDITION).toString();
                if (edition.equals(DBMigrationTool.EDITION_PROFESSIONAL)) {
                    output.print( i18n("switch_db_command_pro"));
                } else {
                    output.print( i18n("switch_db_command_std"));
                }
                // Returns null instead of a job key after printing the edition-specific command
                // hint.
                return null;
            }
        });

        // Terminal jobs get the tool's display name; "ABORT" is registered under a literal rather
        // than a constant.
        jobs.put(BREAK, new BreakJob(getJobName()));
        jobs.put(ALERT,new AlertJob(BREAK));
        jobs.put("ABORT", new AbortJob(getJobName()));


    }
}
