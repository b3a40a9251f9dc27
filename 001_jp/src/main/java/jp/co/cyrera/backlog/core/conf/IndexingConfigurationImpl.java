/*
 * Indexing settings that come from Backlog env properties on each call rather than from the
 * configuration source. For the enterprise-pro cluster, the Lucene index home and the Solr host
 * switch to process environment variables. Both time values are fixed at 120.
 */
package jp.co.cyrera.backlog.core.conf;

import backlog.domain.model.config.ConfigurationSource;
import backlog.domain.model.config.IndexingConfiguration;

import jp.co.cyrera.backlog.Backlog;

public class IndexingConfigurationImpl extends IndexingConfiguration {

    public IndexingConfigurationImpl(ConfigurationSource source) {
        super(source);
    }

    @Override
    public String luceneIndexHome() {
        String luceneIndexHome = Backlog.getEnvProperty("data.lucene");
        // エンタプライズ Pro
        if (Backlog.getEnvProperty("cluster").equals("enterprise-pro")) {
            luceneIndexHome = System.getenv("BACKLOG_LUCENE_INDEX_HOME");
        }
        return luceneIndexHome;
    }

    @Override
    public double expirationTimeSeconds() {
        return 2 * 60d;
    }

    @Override
    public long optimizePeriodSec() {
        return 2 * 60;
    }

    @Override
    public String solrHost() {
        String solrHost = Backlog.getEnvProperty("solr.host");
        // エンタプライズ Pro
        if (Backlog.getEnvProperty("cluster").equals("enterprise-pro")) {
            solrHost = System.getenv("BACKLOG_SOLR_HOST");
        }
        return solrHost;
    }


}
