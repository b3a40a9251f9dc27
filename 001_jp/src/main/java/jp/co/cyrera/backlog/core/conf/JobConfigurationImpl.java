/*
 * Reads the two issue job permit counts once, in the constructor, so this instance does not see
 * later property changes.
 */
package jp.co.cyrera.backlog.core.conf;

import backlog.domain.model.config.ConfigurationSource;
import backlog.domain.model.config.JobConfiguration;

import jp.co.cyrera.backlog.Backlog;

/**
 * ジョブの並列数設定
 *
 */
public class JobConfigurationImpl extends JobConfiguration {
    private int indexingIssueJobPermits;
    private int unIndexingIssueJobPermits;

    public JobConfigurationImpl(ConfigurationSource source) {
        super((source));

        // Any exception from this lookup, whatever its cause, leaves the permit count at 4. The
        // unindexing count below uses the same fallback.
        try {
            indexingIssueJobPermits = Backlog.getEnvPropertyAsInt("backlog.job.indexingIssueJobPermits");
        } catch (Exception ex) {
            indexingIssueJobPermits = 4;
        }

        try {
            unIndexingIssueJobPermits = Backlog.getEnvPropertyAsInt("backlog.job.unindexingIssueJobPermits");
        } catch (Exception ex) {
            unIndexingIssueJobPermits = 4;
        }
    }

    @Override
    public int indexingIssueJobPermits() {
        return indexingIssueJobPermits;
    }

    @Override
    public int unIndexingIssueJobPermits() {
        return unIndexingIssueJobPermits;
    }
}
