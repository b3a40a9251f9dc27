/*
 * Runs a three-step sub-flow that finds, picks and copies a JDBC driver jar, where each step's
 * return value names the step that runs next. START lists the files in the context's search_dir
 * whose names match the database strategy's driver pattern and stores them as "drivers". SELECT
 * narrows "drivers" to the one file the user picks and records its name as "jdbc_jar". LOAD copies
 * that file into backlog_work_dir and records "jdbc_jar_path". The success and skip step names
 * come from the constructor and lead out of the sub-flow.
 */
package jp.co.cyrera.peapatch.job.jdbc;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.database.DataBaseStrategyFactory;
import jp.co.cyrera.peapatch.exception.PeaPatchFileException;
import jp.co.cyrera.peapatch.job.AbstractJob;
import jp.co.cyrera.peapatch.job.AbstractSubFlowJob;
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;

/**
 * JDBCドライバを検索するJob
 */
public class JdbcDriverSearchJob extends AbstractSubFlowJob {

  /**
   * Keys of the pick and copy steps in the map built by init; the scan step uses START.
   */
  static String SELECT = "SELECT";
  static String LOAD = "LOAD";

  /**
   * Step names handed back to the outer flow: success after a copy succeeds, skip when the user
   * answers n to searching again.
   */
  private String success;
  private String skip;

  public JdbcDriverSearchJob(String success, String skip) {
    this.success = success;
    this.skip = skip;
  }

  @Override
  protected Map<Object, Job> init() {

    Map<Object, Job> jobs = new HashMap<Object, Job>();

    jobs.put(
      START,
      new AbstractJob() {
        @Override
        public String execute(IInput input, IDisplay display, PeapatchContext context) {

          final String pattern =
            DataBaseStrategyFactory.create((String) context.get("database"))
              .getDriverPattern();

          // listFiles gives null when search_dir is not a readable directory, so the check below
          // covers a missing directory as well as no match; String.matches tests the pattern
          // against the whole file name.
          File[] files =
            new File((String) context.get("search_dir")).listFiles(new FileFilter() {
              @Override
              public boolean accept(File file) {
                if (file.exists() && file.isFile() && file.getName().matches(pattern)) {
                  return true;
                }
                return false;
              }
            });

          if (files == null || files.length == 0) {

            log(context, Level.WARNING, I18NUtils.i18n("JDBC_driver_unknown_error"));

            display.print(I18NUtils.i18n("cannot_find_JDBC_driver", ""));

            // Repeats until the answer is y or n in either case; y returns START so the directory
            // is scanned again, n leaves through skip.
            while (true) {
              display.print(I18NUtils.i18n("do_you_want_to_search_JDBC_driver_again"));
              String answer = input.read();

              if (answer.equalsIgnoreCase("y")) {
                return START;
              } else if (answer.equalsIgnoreCase("n")) {
                return skip;
              } else {
                display.print(I18NUtils.i18n("enter_y_or_n_with_symbol"));
              }
            }

          } else {
            context.put("drivers", files); // 配列として保持
            return SELECT;
          }
        }
      }
    );

    jobs.put(
      SELECT,
      new AbstractJob() {
        @Override
        public String execute(IInput input, IDisplay display, PeapatchContext context) {

          display.print(I18NUtils.i18n("select_your_JDBC_driver"));

          File[] files = (File[]) context.get("drivers");

          // Numbers start at 1 and get a leading space below 10 so that one-digit and two-digit
          // entries line up, e.g. " 3:a.jar" above "12:b.jar".
          for (int i = 0; i < files.length; i++) {
            display.print((i + 1 < 10 ? " " + (i + 1) : (i + 1)) + ":" + files[i].getName() + "\n");
          }

          String answer = input.read();

          if (null == answer) {
            return SELECT;
          } else {
            // Non-numeric text throws NumberFormatException, and a number outside 1..files.length
            // such as 0 throws ArrayIndexOutOfBoundsException at files[-1]; both land in the catch
            // and SELECT runs again.
            try {
              final int num = Integer.parseInt(answer);

              context.put("jdbc_jar", files[num - 1].getName());
              // Replaces the list with a one-element array holding the chosen file, which LOAD
              // reads at index 0; a later return to START overwrites it with a fresh scan.
              context.put("drivers", new File[]{files[num - 1]});
              display.print((num < 10 ? " " : "")
                + num + ":" + I18NUtils.i18n("it_has_been_selected", context.get("jdbc_jar")));
              return LOAD;
            } catch (Exception e) {
              display.print(I18NUtils.i18n("incorrect_value_was_entered_and_retry_with_symbol"));
              return SELECT;
            }
          }
        }
      }
    );

    jobs.put(LOAD, new AbstractJob() {
      @Override
      public String execute(IInput input, IDisplay display, PeapatchContext context) {
        //第1引数にcopy元、第2引数にcopy先を指定する
        final File dest = new File((String) context.get("backlog_work_dir")
                                    + System.getProperty("file.separator") + context.get("jdbc_jar"));

        // The target keeps the chosen jar's name and sits directly in backlog_work_dir.
        final File src = ((File[]) context.get("drivers"))[0];

        log(context, Level.CONFIG, "copy select jdbc jar {0} -> {1}",
            new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
        try {

          FileUtils.copy(src, dest);
          // Stored only after the copy returns without throwing.
          context.put("jdbc_jar_path", dest.getAbsolutePath());
          return success;

        } catch (PeaPatchFileException e) {

          // Only negative error codes are logged, but the message is shown to the user for every
          // copy failure.
          if (e.getErrorCode() < 0) {
            log(context, Level.WARNING, I18NUtils.i18n("unable_to_copy_JDBC_driver"), e);
          }

          display.print(I18NUtils.i18n("unable_to_copy_JDBC_driver"));

          // Same y/n loop as in START: y rescans from START, n returns skip.
          while (true) {
            display.print(I18NUtils.i18n("do_you_want_to_search_JDBC_driver_again"));
            final String answer = input.read();

            if (answer.equalsIgnoreCase("y")) {
              return START;
            } else if (answer.equalsIgnoreCase("n")) {
              return skip;
            } else {
              display.print(I18NUtils.i18n("enter_y_or_n_with_symbol"));
            }
          }
        }
      }
    });

    return jobs;
  }
}
