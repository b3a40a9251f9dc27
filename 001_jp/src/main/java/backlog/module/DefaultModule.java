package backlog.module;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import backlog.domain.model.config.BacklogConfiguration;
import backlog.domain.model.config.IndexingConfiguration;
import backlog.domain.model.config.JobConfiguration;
import backlog.domain.model.config.ThreadPoolConfiguration;
import backlog.support.Contexts;
import backlog.wrapper.JobService;

/**
 * BacklogCore の Guice モジュールの土台。サブクラスの configure() で設定を束縛したうえで、
 * 使う機能の bind* を呼ぶ。
 */
public abstract class DefaultModule extends AbstractModule {

	/**
	 * 設定の各部分を束縛する
	 */
	protected void configure(BacklogConfiguration conf) {
		bind(ThreadPoolConfiguration.class).toInstance(conf.threadPool());
		bind(JobConfiguration.class).toInstance(conf.job());
		bind(IndexingConfiguration.class).toInstance(conf.indexing());
	}

	/**
	 * ファイル入出力のコンテキスト。Web アプリではファイルの読み書きを各サービス（Seasar2 で組み立てる）が
	 * 自前で行うので、BacklogCore で束縛するものは無い。
	 */
	protected void bindIOContextProvider() {
	}

	/** スレッドプール */
	protected void bindContexts() {
		bind(Contexts.class).in(Singleton.class);
	}

	/**
	 * 共有ファイル。Web アプリの WebdavService が扱うので BacklogCore で束縛するものは無い。
	 */
	protected void bindWebdav() {
	}

	/** 全文検索インデックスの更新ジョブ */
	protected void bindFulltext() {
		bind(JobService.class).in(Singleton.class);
	}

	/**
	 * Subversion。Web アプリの SubversionService が扱うので BacklogCore で束縛するものは無い。
	 */
	protected void bindSubversion() {
	}

	/**
	 * Git。Web アプリの GitService が扱うので BacklogCore で束縛するものは無い。
	 */
	protected void bindGit() {
	}

	/**
	 * アカウントサービス。Web アプリの CyreraAccountSupport が扱うので BacklogCore で束縛するものは無い。
	 */
	protected void bindCyreraAccount() {
	}
}
