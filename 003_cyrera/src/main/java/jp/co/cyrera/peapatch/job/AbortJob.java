/*
 * Ends a failed flow. It prints a serious-error message naming the previous job, sets "aborted" to
 * TRUE in the context, and returns null as its next job name.
 */
package jp.co.cyrera.peapatch.job;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;

/**
 * 処理を中断するクラス
 */
public class AbortJob extends AbstractJob {

    /** abortする前のジョブ名 */
    private String jobName;

    /**
     *
     * @param jobName 一つ前のジョブ名
     */
    public AbortJob(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public String execute(final IInput input, final IDisplay display, final PeapatchContext context) {
        display.print(I18NUtils.i18n("a_serious_error_has_occurred_suspending_the_process_with_symbol", jobName));
        context.put("aborted", Boolean.TRUE);
        return null;
    }
}
