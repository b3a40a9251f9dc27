/*
 * After a table-creation failure, asks whether to skip, retry or quit, and repeats the prompt on
 * any other answer; matching ignores case.
 */
package jp.co.cyrera.peapatch.job.database;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class AlertCannotCreateTableJob extends AlertJob {

	public AlertCannotCreateTableJob(String abort) {
		super(abort);
	}

	@Override
	protected String perform(IInput input, IDisplay display, PeapatchContext context) {
		while (true) {
			display.print(I18NUtils.i18n("skip_creating_dbtables_or_retry_or_quit"));
			String answer = input.read();

			if (answer.equalsIgnoreCase("y")) {
				// "skip" holds the failed job's success target, so y moves on as if the tables had
				// been created.
				return (String) context.get("skip");
			} else if (answer.equalsIgnoreCase("r")) {
				// "previous" holds that job's setting target, so r goes back to that step.
				return (String) context.get("previous");
			} else if (answer.equalsIgnoreCase("q")) {
				display.print(I18NUtils.i18n("suspending_process"));
				return abort;
			} else {
				display.print("<!> " + I18NUtils.i18n("retry_enter_y_or_r_or_q"));
			}
		}
	}

}
