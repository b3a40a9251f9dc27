/*
 * Checks that pg_dump can be launched by running "pg_dump --help" and logging its output. Exit
 * code 0 returns success. A nonzero code, or any exception such as pg_dump not being found when
 * the process starts, prints two hints and returns failed.
 */
package jp.co.cyrera.peapatch.job.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AbstractCommonJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class CheckPgDumpCommandJob extends AbstractCommonJob {

	private String failed;

	public CheckPgDumpCommandJob(String success, String failed) {
		super(success);
		this.failed = failed;
	}

	@Override
	public String execute(IInput input, IDisplay display, PeapatchContext context) {
		try {
			if (0 == checkPgDmp(display, context)) {
				display.print(I18NUtils.i18n("confirmed_pg_dump_command"));
				return success;
			} else {
				log(context, Level.WARNING, I18NUtils.i18n("failed_pg_dump_help"));
			}
		} catch (Exception e) {
			log(context, Level.WARNING, I18NUtils.i18n("failed_pg_dump_help"), e);
		}
		display.print(I18NUtils.i18n("unable_pg_dump"));
		display.print(I18NUtils.i18n("unable_pg_dump_and_check_the_path"));

		return failed;
	}

	private int checkPgDmp(IDisplay display, PeapatchContext context) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("pg_dump", "--help");
		// Merges stderr into stdout so that help or error text also reaches the log.
		pb.redirectErrorStream(true);

		Process p = pb.start();
		try {
			p.waitFor();
			try (InputStreamReader isr = new InputStreamReader(p.getInputStream());
			     BufferedReader br = new BufferedReader(isr)) {
				// Each output line becomes its own INFO log entry.
				br.lines().forEach(s -> log(context, Level.INFO, s));
			}

			return p.exitValue();
		} finally {
			// Kills the process if it is still running, for example when waitFor was interrupted.
			if (p != null && p.isAlive()) {
				p.destroy();
			}
		}
	}
}
