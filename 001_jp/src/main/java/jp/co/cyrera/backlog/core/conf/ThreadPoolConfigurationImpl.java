/*
 * Thread counts. db() rereads db.connectionpool.maxpoolsize on each call, which is the key
 * BacklogCore uses to size the connection pool, so both come from one setting. Mail and local-file
 * work get a fixed 4.
 */
package jp.co.cyrera.backlog.core.conf;

import backlog.domain.model.config.ConfigurationSource;
import backlog.domain.model.config.ThreadPoolConfiguration;

import jp.co.cyrera.backlog.Backlog;

/**
 * ジョブ以外の実行スレッド数の設定
 *
 */
public class ThreadPoolConfigurationImpl extends ThreadPoolConfiguration {
    public ThreadPoolConfigurationImpl(ConfigurationSource source) {
        super((source));
    }

    @Override
    public int db() {
        return Backlog.getEnvPropertyAsInt("db.connectionpool.maxpoolsize");
    }

    @Override
    public int mail() {
        return 4;
    }

    @Override
    public int localFile() {
        return 4;
    }
}
