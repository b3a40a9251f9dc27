/*
 * Works out whether the PostgreSQL dump turns standard_conforming_strings on by running grep over
 * the file at dump_work_file_path. The result is stored as "on" or "off" under
 * psql_value_of_standard_conforming_strings in the shared context. findValue waits for grep to
 * exit before it reads the merged output, so the exit code picks the branch. execute maps a zero
 * result to success and anything else, or an exception, to abort.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class FindPsqlValueOfStandardConfirmingStringsJob extends AbstractCommonJob {

    private final String abort;

    public FindPsqlValueOfStandardConfirmingStringsJob(String success, String abort) {
        super(success);
        this.abort = abort;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        try {
            // Zero covers both a match and grep's no-match exit 1, which findValue rewrites to 0.
            // Any other value means grep reported an error.
            int exitValue = findValue(display, context);
            if (0 == exitValue) {
                return success;
            } else {
                display.print(I18NUtils.i18n("please_check_log"));
                log(context, Level.WARNING,
                        I18NUtils.i18n("failed_finding_psql_value_with_exit_value", exitValue));
            }
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("failed_finding_psql_value"), e);
        }
        display.print(I18NUtils.i18n("failed_finding_psql_value"));
        return abort;
    }

    private int findValue(IDisplay display, Map<Object, Object> context)
            throws IOException, InterruptedException {
        // -i ignores case, -o prints only the matched text, and -P selects Perl regex syntax. The
        // pattern must match a whole line, such as "SET standard_conforming_strings = on;".
        final ProcessBuilder pb = new ProcessBuilder(
                "grep",
                "-ioP",
                "^set standard_conforming_strings\\s*=\\s*(.*);$",
                context.get("dump_work_file_path").toString()
        );
        pb.redirectErrorStream(true);
        display.print(I18NUtils.i18n("started_find_variables_from_mysql"));
        final Process p = pb.start();
        try {
            p.waitFor();

            int exitValue = p.exitValue();
            try (
                    InputStreamReader isr = new InputStreamReader(p.getInputStream());
                    BufferedReader br = new BufferedReader(isr)
            ) {
                if (0 == exitValue) {
                    // Example: the match "SET standard_conforming_strings = on;" lowercases to
                    // text containing "on;", so the value is "on". A match ending "= off;" does
                    // not contain it, so the value is "off".
                    String[] arr = br.lines()
                        .filter(s -> s.toLowerCase().contains("on;"))
                        .toArray(String[]::new);
                    context.put("psql_value_of_standard_conforming_strings", arr.length > 0 ? "on" : "off");

                } else {
                    br.lines().forEach(s -> log(context, Level.INFO, s));
                    if (1 == exitValue) {
                        // grep exits with 1 when no line matches
                        context.put("psql_value_of_standard_conforming_strings", "off");
                        exitValue = 0;
                    }
                }
            }
            return exitValue;
        } finally {
            // The process can only still be alive here if waitFor was interrupted, so this kills
            // it before the exception propagates.
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }
}
