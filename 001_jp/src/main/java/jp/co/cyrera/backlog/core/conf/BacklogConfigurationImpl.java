/*
 * Supplies the core configuration by passing a ConfigurationSourceImpl to the parent constructor.
 * The thread-pool, job and indexing settings objects are built once per instance, and each call
 * returns the same object. The environment flags are fixed to production: isTest is false and
 * isProd is true.
 */
package jp.co.cyrera.backlog.core.conf;

import backlog.domain.model.config.BacklogConfiguration;
import backlog.domain.model.config.IndexingConfiguration;
import backlog.domain.model.config.JobConfiguration;
import backlog.domain.model.config.ThreadPoolConfiguration;

import java.net.URL;

import scala.Option;
import scala.collection.immutable.List;

public class BacklogConfigurationImpl extends BacklogConfiguration {

    /**
     * Java runs field initializers only after super(...) has received the ConfigurationSourceImpl,
     * so this.source() is called on an already constructed parent. Each settings object is created
     * with that source.
     */
    private final ThreadPoolConfiguration threadPoolConfiguration = new ThreadPoolConfigurationImpl(
            this.source());

    private final JobConfiguration jobConfigurationImpl = new JobConfigurationImpl(this.source());

    private final IndexingConfiguration indexingConfiguration = new IndexingConfigurationImpl(
            this.source());

    public BacklogConfigurationImpl() {
        super(new ConfigurationSourceImpl());
    }

    @Override
    public ThreadPoolConfiguration threadPool() {
        return threadPoolConfiguration;
    }

    @Override
    public JobConfiguration job() {
        return jobConfigurationImpl;
    }

    @Override
    public IndexingConfiguration indexing() {
        return indexingConfiguration;
    }

    @Override
    public boolean isTest() {
        return false;
    }

    @Override
    public boolean isProd() {
        return true;
    }

    @Override
    public Option<URL> resource(String name) {
        return null;
    }

    @Override
    public List<String> defaultIconNames() {
        return null;
    }

}
