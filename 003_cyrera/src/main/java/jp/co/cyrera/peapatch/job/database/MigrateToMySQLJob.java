/*
 * Loads the converted dump into MySQL by running the mysql command-line client against the fixed
 * database name backlog. User, port and host come from the context, and the file at
 * converted_dump_work_file_path is fed in as standard input. migrate waits for the client to exit,
 * logs its merged stdout and stderr line by line at INFO, and returns the exit code. execute turns
 * 0 into success and prints a message; any other code or an exception leads to abort.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class MigrateToMySQLJob extends AbstractCommonJob {

    private final String abort;

    public MigrateToMySQLJob(String success, String abort) {
        super(success);
        this.abort = abort;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        try {
            int exitValue = migrate(display, context);
            if (0 == exitValue) {
                display.print(I18NUtils.i18n("succeeded_migrate_to_mysql"));
                return success;
            } else {
                log(context, Level.WARNING, I18NUtils.i18n("failed_migrate_with_exit_value", exitValue));
            }
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("failed_migrate"), e);
        }
        display.print(I18NUtils.i18n("failed_migrate_to_mysql"));
        return abort;
    }

    private int migrate(IDisplay display, Map<Object, Object> context)
            throws IOException, InterruptedException {
        final String dbname = "backlog";
        final ProcessBuilder pb = new ProcessBuilder(
                "mysql",
                "-u" + context.get("databaseUser"),
                "-P" + context.get("database_port"),
                "-h" + context.get("database_host"),
                dbname);
        // MYSQL_PWD passes the password through the child's environment rather than its argument
        // list.
        pb.environment().put("MYSQL_PWD", String.valueOf(context.get("databasePassword")));
        pb.redirectErrorStream(true);

        // If this file does not exist, start throws IOException, which execute catches and turns
        // into abort.
        pb.redirectInput(ProcessBuilder.Redirect.from(new File(context.get("converted_dump_work_file_path").toString())));

        display.print(I18NUtils.i18n("started_migrate_to_mysql"));
        final Process p = pb.start();
        try {
            p.waitFor();
            try (
                    InputStreamReader isr = new InputStreamReader(p.getInputStream());
                    BufferedReader br = new BufferedReader(isr);
            ) {
                br.lines().forEach(s -> log(context, Level.INFO, s));
            }

            return p.exitValue();
        } finally {
            // The process is still alive only if waitFor was interrupted, and it is killed before
            // the exception propagates.
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }
}
