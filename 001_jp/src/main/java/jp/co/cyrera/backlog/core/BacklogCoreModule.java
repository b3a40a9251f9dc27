/*
 * Guice module for the core. configure binds BacklogConfiguration to a single
 * BacklogConfigurationImpl instance and passes that same instance to the inherited
 * configure(conf). It then runs the inherited bind steps in a fixed sequence.
 */
package jp.co.cyrera.backlog.core;

import backlog.domain.model.config.BacklogConfiguration;
import backlog.module.DefaultModule;

import jp.co.cyrera.backlog.core.conf.BacklogConfigurationImpl;

/**
 * Guiceのモジュール
 *
 */
public class BacklogCoreModule extends DefaultModule {

    @Override
    public void configure() {
        BacklogConfigurationImpl conf = new BacklogConfigurationImpl();
        bind(BacklogConfiguration.class).toInstance(conf);
        this.configure(conf);

        // implとの接着設定はここに書きます
        this.bindIOContextProvider();
        this.bindContexts();
        this.bindWebdav();
        this.bindFulltext();
        this.bindSubversion();
        this.bindGit();
        this.bindCyreraAccount();
    }
}
