/*
 * Starts and stops five indexing workers according to boolean environment properties. Workers are
 * injected through the setters. start checks each flag, starts the enabled workers and clears the
 * field of each disabled one. shutdown then decides by null checks alone, so it stops exactly the
 * workers start left in place. The flags are read again in shutdown only for its log line. If
 * shutdown runs without a prior start, every injected worker is shut down, including any that was
 * never started.
 */
package jp.co.cyrera.backlog.service.index;

import jp.co.cyrera.backlog.Backlog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexingWorkerExecutor {

    private static final Log LOGGER = LogFactory.getLog(IndexingWorkerExecutor.class);

    private IndexingIssueWorker indexingIssueWorker;
    private DeltaImportIssueWorker deltaImportIssueWorker;
    private IndexingPageWorker indexingPageWorker;
    private IndexingSharedFileWorker indexingSharedFileWorker;
    private IndexingPullRequestWorker indexingPullRequestWorker;

    public void setIndexingIssueWorker(IndexingIssueWorker indexingIssueWorker) {
        this.indexingIssueWorker = indexingIssueWorker;
    }

    public void setDeltaImportIssueWorker(DeltaImportIssueWorker deltaImportIssueWorker) {
        this.deltaImportIssueWorker = deltaImportIssueWorker;
    }

    public void setIndexingPageWorker(IndexingPageWorker indexingPageWorker) {
        this.indexingPageWorker = indexingPageWorker;
    }

    public void setIndexingSharedFileWorker(IndexingSharedFileWorker indexingSharedFileWorker) {
        this.indexingSharedFileWorker = indexingSharedFileWorker;
    }

    public void setIndexingPullRequestWorker(IndexingPullRequestWorker indexingPullRequestWeorker) {
        this.indexingPullRequestWorker = indexingPullRequestWeorker;
    }

    /**
     * Workers are started one after another in a fixed order: issue, delta import, page, shared
     * file, pull request. Each start call is made on this thread.
     */
    public void start() {
        if (LOGGER.isInfoEnabled()) {

            // Each flag is read here for the log and read again for its branch below.
            LOGGER.info("Starting IndexingWorkerExecutor [indexing.issue=" + Backlog.getEnvPropertyAsBoolean("indexing.issue")
                    + ",indexing.issue.deltaImport=" + Backlog.getEnvPropertyAsBoolean("indexing.issue.deltaImport")
                    + ",indexing.page=" + Backlog.getEnvPropertyAsBoolean("indexing.page")
                    + ",indexing.sharedFile=" + Backlog.getEnvPropertyAsBoolean("indexing.sharedFile")
                    + ",indexing.pullRequest=" + Backlog.getEnvPropertyAsBoolean("indexing.pullRequest")
                    + "]");
        }
        // An enabled flag needs the matching worker to have been set, because start is called on
        // it without a null check.
        if (Backlog.getEnvPropertyAsBoolean("indexing.issue")) {
            indexingIssueWorker.start();
        } else {
            // Clearing the reference marks the worker as not started, so shutdown skips it.
            indexingIssueWorker = null;
        }
        if (Backlog.getEnvPropertyAsBoolean("indexing.issue.deltaImport")) {
            deltaImportIssueWorker.start();
        } else {
            deltaImportIssueWorker = null;
        }
        if (Backlog.getEnvPropertyAsBoolean("indexing.page")) {
            indexingPageWorker.start();
        } else {
            indexingPageWorker = null;
        }
        if (Backlog.getEnvPropertyAsBoolean("indexing.sharedFile")) {
            indexingSharedFileWorker.start();
        } else {
            indexingSharedFileWorker = null;
        }
        if (Backlog.getEnvPropertyAsBoolean("indexing.pullRequest")) {
            indexingPullRequestWorker.start();
        } else {
            indexingPullRequestWorker = null;
        }
    }

    /**
     * Stops the remaining workers in the same order start used; the properties are not consulted
     * for this.
     */
    public void shutdown() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Shutting down IndexingWorkerExecutor [indexing.issue=" + Backlog.getEnvPropertyAsBoolean("indexing.issue")
                    + ",indexing.issue.deltaImport=" + Backlog.getEnvPropertyAsBoolean("indexing.issue.deltaImport")
                    + ",indexing.page=" + Backlog.getEnvPropertyAsBoolean("indexing.page")
                    + ",indexing.sharedFile=" + Backlog.getEnvPropertyAsBoolean("indexing.sharedFile")
                    + ",indexing.pullRequest=" + Backlog.getEnvPropertyAsBoolean("indexing.pullRequest")
                    + "]");
        }
        // A null field means the worker was disabled at start or never injected.
        if (indexingIssueWorker != null) {
            indexingIssueWorker.shutdown();
        }
        if (deltaImportIssueWorker != null) {
            deltaImportIssueWorker.shutdown();
        }
        if (indexingPageWorker != null) {
            indexingPageWorker.shutdown();
        }
        if (indexingSharedFileWorker != null) {
            indexingSharedFileWorker.shutdown();
        }
        if (indexingPullRequestWorker != null) {
            indexingPullRequestWorker.shutdown();
        }
    }

}
