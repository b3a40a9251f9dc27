package jp.co.cyrera.backlog.service.myreport;

import jp.co.cyrera.backlog.entity.Space;

/**
 * The mail task interface of MyreportService.
 */
public interface SendMyReportTask extends Runnable {

    /**
     * Sets the target space.
     *
     * @param space the target space.
     */
    void setTarget(Space space);
}
