/*
 * Prompts after an unsupported but tolerable database version: y continues to the ignore target, q
 * goes to abort, and any other answer repeats the prompt; matching ignores case.
 */
package jp.co.cyrera.peapatch.job.database;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.job.AlertJob;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class AlertDatabaseVersionJob extends AlertJob {

	/**
	 * Target returned when the user accepts the version; abort is the field handed to AlertJob.
	 */
	private String ignore;

	public AlertDatabaseVersionJob(String ignore, String abort) {
		super(abort);
		this.ignore = ignore;
	}

	@Override
	protected String perform(IInput input, IDisplay display, PeapatchContext context) {
		while (true) {
			display.print(I18NUtils.i18n("ignore_database_version_or_quit"));
			String answer = input.read();
			if (answer.equalsIgnoreCase("y")) {
				return ignore;
			} else if (answer.equalsIgnoreCase("q")) {
				return abort;
			} else {
				display.print("<!> " + I18NUtils.i18n("retry_enter_y_or_q"));
			}
		}
	}
}
