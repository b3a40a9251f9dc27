/*
 * Checks whether the application server is still running by listing processes with ps ax and
 * counting the lines that mention backlog, leaving out the migration and switch tools' own
 * commands. execute maps that count to one of three outcome strings given at construction: zero
 * gives success, a positive count gives warning, and a negative count or any exception gives
 * failed. Each outcome also prints a message on the display.
 */
package jp.co.cyrera.peapatch.job.tomcat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.stream.Stream;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class CheckTomcatProcessJob extends AbstractCommonJob {

    private String warning;
    private String failed;

    public CheckTomcatProcessJob(String success, String warning, String failed) {
        super(success);
        this.warning = warning;
        this.failed = failed;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        try {
            long count = countTomcatProcess(context);
            if (0 == count) {
                display.print(I18NUtils.i18n("confirmed_backlog_inactive"));
                return this.success;
            }
            if (0 < count) {
                display.print(I18NUtils.i18n("confirmed_backlog_active"));
                return this.warning;
            }
            // Reached only when countTomcatProcess returned -1, that is, when ps exited with a
            // non-zero status.
            log(context, Level.WARNING, I18NUtils.i18n("failed_checking_backlog_process"));
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("failed_checking_backlog_process"), e);
        }
        display.print(I18NUtils.i18n("unable_checking_backlog_process"));
        return this.failed;
    }

    private long countTomcatProcess(PeapatchContext context) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("ps", "ax");
        // Merging stderr into stdout leaves a single stream to drain, so ps cannot block on an
        // unread error pipe.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        try {
            try (InputStreamReader reader = new InputStreamReader(process.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(reader)) {
                Stream<String> grep = bufferedReader.lines()
                        .filter(s -> s.indexOf("backlog") >= 0 
                            && s.indexOf("db-migration-tool.jar") < 0
                            && s.indexOf("db-switch.sh") < 0
                            && s.indexOf("db-migrate.sh") < 0);

                String[] arr = grep.toArray(String[]::new);
                // The output is read before waiting: a long listing would otherwise fill the pipe and ps would never exit.
                if (0 != process.waitFor()) {
                    return -1;
                }
                for (int i = 0; i < arr.length; i++) {
                    // Each matching line is logged at INFO so the processes behind a warning can
                    // be identified later.
                    log(context, Level.INFO, arr[i]);
                }
                return arr.length;
            }
        } finally {
            // If reading throws before waitFor completes, ps may still be running; destroying it
            // here keeps it from being left behind.
            if (null != process && process.isAlive()) {
                process.destroy();
            }
        }
    }
}
