/*
 * Runs a nested flow. init supplies a map from result names to jobs, and execute starts at
 * "start", using each job's return value as the next key until no job matches. During the loop,
 * "previous" and "postprocessor" track the inner job just run. The unmatched key is returned to
 * the outer flow.
 */
package jp.co.cyrera.peapatch.job;

import java.util.Map;
import java.util.logging.Level;

import jp.co.cyrera.peapatch.IDisplay;
import jp.co.cyrera.peapatch.IInput;
import jp.co.cyrera.peapatch.Job;
import jp.co.cyrera.peapatch.PeapatchContext;

/**
 * subの処理を実装するサブフローを実現するためのベースとなるクラス
 *
 */
public abstract class AbstractSubFlowJob extends AbstractJob {

    protected String START = "start";

    private Map<Object, Job> jobs;

    protected abstract Map<Object, Job> init();

    @Override
    public String execute(IInput input, IDisplay display, PeapatchContext context) {
        jobs = init();
        Job job = null;
        String ret = START;
        String prev = null;
        // Captured before the loop, so "previous" must already be set in the context by the outer
        // flow.
        String mainPrev = context.get("previous").toString();

        while ((job = jobs.get(ret)) != null) {
            prev = ret;
            ret = job.execute(input, display, context);
            context.put("previous", prev);
            log(context, Level.CONFIG, "job return - {0}", ret);
            context.put("postprocessor", job);
        }
        // flowに戻った時にフローが不整合にならないように元に戻す
        context.put("previous", mainPrev);
        return ret;
    }
}
