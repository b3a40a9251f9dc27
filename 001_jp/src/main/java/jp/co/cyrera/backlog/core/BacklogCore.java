/*
 * Sets up the database connection pool singleton and then the Guice injector from
 * BacklogCoreModule, once, when the class is first initialized; getInjector hands out that
 * injector. The static block has finished before getInjector can return, and the pool is created
 * before the injector is built.
 */
package jp.co.cyrera.backlog.core;

import backlog.wrapper.ConnectionPool;

import com.google.inject.Guice;
import com.google.inject.Injector;

import jp.co.cyrera.backlog.Backlog;

/**
 * BacklogCoreへの入口となるobjectです
 *
 */
public final class BacklogCore {
    private static Injector injector;

    /**
     * バックログコアから使われるDBはConnectionPoolのsingletonを生成します。
     */
    static {
        // When the backlog.test.db system property is set, the pool points at that database name
        // on a local MySQL server with fixed credentials. Only the pool size and timeout then come
        // from env properties.
        String testDB = System.getProperty("backlog.test.db");

        if (testDB != null) {
            String url = "jdbc:mysql://localhost:3306/"
                    + testDB
                    + "?useUnicode=true&characterEncoding=UTF-8&emulateLocators=true";
            String user = "root";
            String password = "sa";
            int maxSize = Backlog.getEnvPropertyAsInt("db.connectionpool.maxpoolsize");
            int timeout = Backlog.getEnvPropertyAsInt("db.connectionpool.timeout");
            ConnectionPool.singleton(url, user, password, maxSize, timeout);
        } else {
            String coreUrl = Backlog.getEnvProperty("core.db.url");
            // A non-empty core.db.url wins; otherwise db.url is used.
            String url = coreUrl.isEmpty() ? Backlog.getEnvProperty("db.url") : coreUrl;
            String user = Backlog.getEnvProperty("db.user");
            String password = Backlog.getEnvProperty("db.password");
            int maxSize = Backlog.getEnvPropertyAsInt("db.connectionpool.maxpoolsize");
            int timeout = Backlog.getEnvPropertyAsInt("db.connectionpool.timeout");

            // エンタプライズ Pro
            if (Backlog.getEnvProperty("cluster").equals("enterprise-pro")) {
                coreUrl = System.getenv("BACKLOG_CORE_DB_URL");
                url = (coreUrl == null || coreUrl.isEmpty()) ? System.getenv("BACKLOG_DB_URL") : coreUrl;
                user = System.getenv("BACKLOG_DB_USER");
                password = System.getenv("BACKLOG_DB_PASS");
            }
            ConnectionPool.singleton(url, user, password, maxSize, timeout);
        }

        injector = Guice.createInjector(new BacklogCoreModule());
    }

    public static Injector getInjector() {
        return injector;
    }
}
