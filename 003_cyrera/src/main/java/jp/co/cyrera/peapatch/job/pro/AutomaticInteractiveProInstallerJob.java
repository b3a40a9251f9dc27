/*
 * Runs the professional edition's automatic setup as a map of steps, each returning the key of the
 * next step, success or abort. In map order it goes from START (the URL) through an optional
 * internal HTTP port, SMTP host, mail address format, LDAPS use, port and verify mode,
 * INIT_SETTING, DATABASE, and the JDBC host, port, user and password. It then prints a
 * confirmation and either copies the driver jar shipped with the application or hands over to a
 * driver search sub-flow. Most steps come from base-class helpers given a next-step key and a
 * context key, and all steps share values through the PeapatchContext.
 */
package jp.co.cyrera.peapatch.job.pro;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.backlog.installer.BacklogProfessionalConfigure;
import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.interactive.AbstractAutomaticInteractiveJob;
import jp.co.cyrera.peapatch.job.interactive.AutomaticInteractiveBacklogURLJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

/**
 * Backlog Pro用のセットアップ処理をまとめたFlow
 */
public class AutomaticInteractiveProInstallerJob extends AbstractAutomaticInteractiveJob {

  // 名称のみ、値のCheck処理はAbstractAutomaticInteractiveJobにて実施
  static String INIT_SETTING = "INIT_SETTING";
  /**
   * Step keys of the map built by init; each step returns one of these, success or abort to name
   * what runs next.
   */
  static String SMTP = "SMTP";
  static String MAIL_NOTIFICATIONS_ADDRESS_FORMAT = "MAIL_NOTIFICATIONS_ADDRESS_FORMAT";
  static String LDAPS_USING = "LDAPS_USING";
  static String LDAPS_PORT = "LDAPS_PORT";
  static String LDAPS_VERIFY = "LDAPS_VERIFY";

  static String DATABASE = "DATABASE";
  static String JDBC_HOST = "JDBC_HOST";
  static String JDBC_PORT = "JDBC_PORT";
  static String JDBC_USER = "JDBC_USER";
  static String JDBC_PASSWORD = "JDBC_PASSWORD";

  static String CONFIRM_DISPLAY = "CONFIRM_DISPLAY";
  static String CONFIRM = "CONFIRM";

  static String INCLUDE_DRIVER_LOAD = "INCLUDE_DRIVER_LOAD";
  static String DRIVER_SEARCH = "DRIVER_SEARCH";
  static String HTTP_PORT_FOR_INTERNAL = "HTTP_PORT_FOR_INTERNAL";


  public AutomaticInteractiveProInstallerJob(String success, String abort, String jobName) {
    super(success, abort, jobName);
  }

  @Override
  protected Map<Object, Job> init() {

    Map<Object, Job> jobs = new HashMap<Object, Job>();

    jobs.put(START, new AutomaticInteractiveBacklogURLJob(SMTP, abort) {
      @Override
      public String execute(IInput input, IDisplay display, PeapatchContext context) {

        // On reconfiguration this step returns success without running the URL step at all.
        if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
          return success;
        } else {
          final String ret = super.execute(input, display, context);

          // The URL step's success result with an https scheme (case ignored), or an SMTP result
          // with no httpPort in the context, is redirected to HTTP_PORT_FOR_INTERNAL, which then
          // goes on to SMTP.
          if (ret.equals(success) && context.get("scheme").toString().equalsIgnoreCase("https")) {
            return HTTP_PORT_FOR_INTERNAL;
          } else if (ret.equals(SMTP)
            && (context.get("httpPort") == null || context.get("httpPort").toString().isEmpty())) {
            return HTTP_PORT_FOR_INTERNAL;
          } else {
            return ret;
          }

        }
      }
    });

    jobs.put(HTTP_PORT_FOR_INTERNAL, createIntegerCheckJob(SMTP, "httpPort"));

    jobs.put(SMTP,
      createEmptyCheckJob(MAIL_NOTIFICATIONS_ADDRESS_FORMAT, "smtpHost")
    );

    jobs.put(MAIL_NOTIFICATIONS_ADDRESS_FORMAT,
      createJob(LDAPS_USING, "mailNotificationsAddressFormat", new Comparable<String>() {
        @Override
        public int compareTo(String o) {
          return 1; // 判定不要
        }
      }));

    jobs.put(LDAPS_USING,
      createOptBooleanCheckJob(LDAPS_PORT, "ldapsUsing"));

    jobs.put(LDAPS_PORT,
      createOptIntegerCheckJob(LDAPS_VERIFY, "ldapsPort"));

    jobs.put(LDAPS_VERIFY,
      createJob(INIT_SETTING, "ldapsVerify", new Comparable<String>() {
        @Override
        public int compareTo(String o) {
          if (StringUtils.isEmpty(o)) {
            return 1;
          }
          if (o.equalsIgnoreCase("require") || o.equalsIgnoreCase("none")) {
            return 1;
          } else {
            return -1;
          }
        }
      }));

    jobs.put(INIT_SETTING,
      new AbstractJob() {
        @Override
        public String execute(IInput input, IDisplay display, PeapatchContext context) {

          // 再設定時はDB種別の選択を飛ばしてホストの設定へ進む
          if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
            display.print(I18NUtils.i18n("resetting", context.get("database")));
            return JDBC_HOST;
          } else {
            return DATABASE;
          }
        }
      }
    );
    // Inside this AbstractCommonJob, success resolves to the inherited field rather than the outer
    // class's, and this instance is built with JDBC_HOST.
    jobs.put(
      DATABASE, new AbstractCommonJob(JDBC_HOST) {
        @Override
        public String execute(IInput input, IDisplay display, PeapatchContext context) {
          final String contextKey = "database";
          final String value = getAutomaticInteractiveValue(contextKey, context);

          // An empty value and an unknown name both print the same message, log a warning and end
          // the flow with abort.
          if (StringUtils.isEmpty(value)) {
            display.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));

            log(context, Level.WARNING, "{0} is invalid. [{1}]", new Object[]{contextKey, value});
            return abort;
          }

          // The name is matched ignoring case and written back in canonical spelling, e.g.
          // POSTGRESQL becomes PostgreSQL, so later DataBaseStrategyFactory.create calls get that
          // form; the strategy's setting then runs on the context.
          if (value.equalsIgnoreCase("mysql") || value.equalsIgnoreCase("postgresql")) {

            String database = "";

            if (value.equalsIgnoreCase("postgresql")) {
              database = "PostgreSQL";
            } else {
              database = "MySQL";
            }

            context.put(contextKey, database);

            display.print(I18NUtils.i18n("selected", database));
            DataBaseStrategyFactory.create(database).setting(context);
            return success;
          } else {
            display.print(I18NUtils.i18n("value_is_incorrect_with_symbol", contextKey, value));

            log(context, Level.WARNING, "{0} is invalid. [{1}]", new Object[]{contextKey, value});
            return abort;
          }
        }
      }
    );

    jobs.put(JDBC_HOST,
      createEmptyCheckJob(JDBC_PORT, "database_host"));

    jobs.put(JDBC_PORT,
      createIntegerCheckJob(JDBC_USER, "database_port"));
    jobs.put(JDBC_USER,
      createEmptyCheckJob(JDBC_PASSWORD, "databaseUser"));
    jobs.put(JDBC_PASSWORD,
      createEmptyCheckJob(CONFIRM_DISPLAY, "databasePassword"));

    jobs.put(CONFIRM_DISPLAY, new AbstractJob() {
      @Override
      public String execute(IInput input, IDisplay display, PeapatchContext context) {

        // Prints the collected values without changing the context; the internal HTTP port shows
        // only when scheme equals lowercase https exactly, and the LDAPS lines only when
        // ldapsUsing is true in any case.
        display.print(I18NUtils.i18n("performing_with_the_following_setting", jobName));
        display.print(I18NUtils.i18n("setting_backlog_url",
          context.get("scheme"), context.get("host"), context.get("port")));

        if (context.get("scheme").toString().equals("https")) {
          display.print(I18NUtils.i18n("setting_http_port", context.get("httpPort")));
        }

        display.print(I18NUtils.i18n("setting_smtp_port", context.get("smtpHost")));

        if (StringUtils.isNotEmpty(context.get("mailNotificationsAddressFormat"))) {
          display.print(I18NUtils.i18n("sender_email_address_when_backlog_sendsemail",
            context.get("mailNotificationsAddressFormat")));
        }
        if (StringUtils.isNotEmpty(context.get("ldapsUsing"))
          && context.get("ldapsUsing").toString().equalsIgnoreCase("true")) {
          display.print(I18NUtils.i18n("setting_using_ldaps"));
          display.print(I18NUtils.i18n("setting_ldaps_port", context.get("ldapsPort")));
          display.print(I18NUtils.i18n("setting_ldaps_verify", context.get("ldapsVerify")));
        }
        display.print(I18NUtils.i18n("setting_database", context.get("database")));
        display.print(I18NUtils.i18n("setting_database_host", context.get("database_host")));
        display.print(I18NUtils.i18n("setting_database_port", context.get("database_port")));
        display.print(I18NUtils.i18n("setting_database_user", context.get("databaseUser")));
        display.print(I18NUtils.i18n("setting_database_password", context.get("databasePassword")));

        return CONFIRM;
      }
    });

    jobs.put(CONFIRM, new AbstractJob() {
      @Override
      public String execute(final IInput input, final IDisplay display, final PeapatchContext context) {

        // The strategy is rebuilt from the stored database name and its setting runs again, now
        // after the host, port, user and password steps.
        DataBaseStrategyFactory.create((String) context.get("database")).setting(context);

        // A strategy that includes its driver leads to copying the shipped jar; otherwise the
        // current working directory becomes search_dir before the search step.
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
      public String execute(final IInput input, final IDisplay display, final PeapatchContext context) {

        // On reconfiguration no jar is copied.
        if ((Boolean) context.get(BacklogProfessionalConfigure.RECONFIG)) {
          return success;
        } else {

          try {
            // Copies the jar named by jdbc_jar from the application's WEB-INF/lib into the work
            // directory under the same name; any exception prints its message with a <!!> prefix,
            // is logged and returns abort.
            final String src_jar_path =
              context.get("backlog_professional_app_path").toString()
                + "/backlog/WEB-INF/lib/" + context.get("jdbc_jar");

            final String dest_jar_path =
              (String) context.get("backlog_work_dir") + System.getProperty("file.separator")
                + context.get("jdbc_jar");

            FileUtils.copy(new File(src_jar_path), new File(dest_jar_path));
            return success;
          } catch (Exception e) {

            display.print("<!!> " + e.getMessage() + "\n");
            log(context, Level.WARNING, e.getMessage(), e);

            return abort;
          }
        }
      }
    });

    jobs.put(DRIVER_SEARCH, createJdbcDriverSearchNoRetryJob(success));

    return jobs;
  }

}
