/*
 * Dumps the data of the PostgreSQL backlog database to a file with pg_dump. dumpWorkFilePath fixes
 * the output path in the context, defaulting to backlog.dmp inside dump_work_dir, so later readers
 * of dump_work_file_path find the same file. pgDump waits for pg_dump, logs its merged output at
 * INFO and returns the exit code. On 0, execute reports success with the path. On a nonzero code
 * or an exception, it passes the work directory to FileUtils.rDelete and returns abort.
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
import jp.co.cyrera.peapatch.util.FileUtils;
import jp.co.cyrera.peapatch.util.I18NUtils;
import jp.co.cyrera.peapatch.util.StringUtils;

public class PgDumpJob extends AbstractCommonJob {

    private String abort;

    public PgDumpJob(String success, String abort) {
        super(success);
        this.abort = abort;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        try {
            if (0 == pgDump(display, context)) {
                display.print(I18NUtils.i18n("succeeded_backup_on_psql", dumpWorkFilePath(context)));
                return success;
            } else {
                display.print(I18NUtils.i18n("please_check_log"));
                log(context, Level.WARNING, I18NUtils.i18n("failed_pg_dump"));
            }
        } catch (Exception e) {
            log(context, Level.WARNING, I18NUtils.i18n("failed_pg_dump"), e);
        }
        display.print(I18NUtils.i18n("failed_backup_on_psql"));
        removeWorkDirectory(context);
        return abort;
    }

    private String dumpWorkDir(Map<Object, Object> context) {
        return context.get("dump_work_dir").toString();
    }

    private String dumpWorkFilePath(Map<Object, Object> context) {
        // The path is set only when empty, so a path chosen earlier is kept and every later call
        // returns the same value.
        if (StringUtils.isEmpty(context.get("dump_work_file_path"))) {
            context.put("dump_work_file_path", dumpWorkDir(context) + "/backlog.dmp");
        }
        return context.get("dump_work_file_path").toString();
    }

    private void removeWorkDirectory(Map<Object, Object> context) {
        // Called only from the failure path of execute.
        FileUtils.rDelete(new File(dumpWorkDir(context)));
    }

    private int pgDump(IDisplay display, Map<Object, Object> context)
            throws IOException, InterruptedException {
        final String dumpFilePath = dumpWorkFilePath(context);

        final String dbname = "postgres://" + context.get("databaseUser")
                + "@"
                + context.get("database_host")
                + ":"
                + context.get("database_port")
                + "/backlog"; // pgで作成したdbは固定

        // --data-only leaves out the schema, and --column-inserts writes each row as an INSERT
        // that names its columns. --disable-dollar-quoting makes function bodies use standard SQL
        // string quoting.
        final ProcessBuilder pb = new ProcessBuilder(
                "pg_dump",
                "--dbname=" + dbname,
                "--data-only",
                "--no-owner",
                "--no-privileges",
                "--disable-dollar-quoting",
                "--column-inserts",
                "--file=" + dumpFilePath
        );

        pb.environment().put("PGPASSWORD", (String) context.get("databasePassword"));
        pb.redirectErrorStream(true);

        display.print(I18NUtils.i18n("started_backup_on_psql"));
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
            // The process is still alive only after an interrupted wait, and it is killed before
            // the exception leaves.
            if (p != null && p.isAlive()) {
                p.destroy();
            }
        }
}

}
