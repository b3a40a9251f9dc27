/*
 * Stops the flow at the user's request with a plain suspension message. It sets "aborted" to TRUE
 * in the context and returns null as the next job name.
 */
package jp.co.cyrera.peapatch.job;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.PeapatchContext;
import jp.co.cyrera.peapatch.util.I18NUtils;

/**
 * 処理を中断するクラス
 */
public class BreakJob extends AbstractJob {

    /** abortする前のジョブ名 */
    private String jobName;

    /**
     *
     * @param jobName 一つ前のジョブ名
     */
    public BreakJob(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public String execute(final IInput input, final IDisplay display, final PeapatchContext context) {
        display.print(I18NUtils.i18n("suspending_the_process"));
        context.put("aborted", Boolean.TRUE);
        return null;
    }
}
