/*
 * Asks whether to continue and loops until the answer is y, r or q, in any case. y returns the job
 * name stored under "skip", and r returns the one under "previous" so that job reruns. q prints a
 * suspension message and returns the abort name.
 */
package jp.co.cyrera.peapatch.job;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;

public class AlertJob extends AbstractCommonJob {

    protected String abort;

    public AlertJob(String abort) {
        // No success name is passed, because every exit of perform returns a name chosen by the
        // answer.
        super(null);
        this.abort = abort;
    }

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        display.print(I18NUtils.i18n("do_you_want_to_continue_processing"));
        return perform(input, display, context);
    }

    protected String perform(IInput input, IDisplay display, PeapatchContext context) {
        while (true) {
            display.print(I18NUtils.i18n("confirm_y_or_r_or_q"));
            String answer = input.read();
            if (answer.equalsIgnoreCase("y")) {
                return (String) context.get("skip");
            } else if (answer.equalsIgnoreCase("r")) {
                return (String) context.get("previous");
            } else if (answer.equalsIgnoreCase("q")) {
                display.print(I18NUtils.i18n("suspending_process"));
                return abort;
            } else {
                display.print(I18NUtils.i18n("incorrect_input"));
            }
        }
    }
}
