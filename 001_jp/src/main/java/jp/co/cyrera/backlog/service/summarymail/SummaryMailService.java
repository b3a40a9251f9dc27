package jp.co.cyrera.backlog.service.summarymail;

/**
 * The daily summary mail.
 */
public interface SummaryMailService {

    /**
     * Runs a SendProjectTask for each project of each active space.
     */
    void sendSummaryMail();
}
