/*
 * Abstract root of the settings. It keeps the ConfigurationSource it was built with. Subclasses
 * supply the thread-pool, job and indexing sections, the test/prod flags, named resource lookup
 * and the default icon names.
 */
package backlog.domain.model.config;

import java.net.URL;

import scala.Option;
import scala.collection.immutable.List;

/**
 * BacklogCore 全体の設定。設定値は source() から読む。
 */
public abstract class BacklogConfiguration {

	private final ConfigurationSource source;

	public BacklogConfiguration(ConfigurationSource source) {
		this.source = source;
	}

	public ConfigurationSource source() {
		return source;
	}

	/** ジョブ以外の実行スレッド数 */
	public abstract ThreadPoolConfiguration threadPool();

	/** ジョブの並列数 */
	public abstract JobConfiguration job();

	/** 全文検索インデックス */
	public abstract IndexingConfiguration indexing();

	public abstract boolean isTest();

	public abstract boolean isProd();

	/**
	 * An absent resource comes back as an empty Option rather than null.
	 */
	public abstract Option<URL> resource(String name);

	public abstract List<String> defaultIconNames();
}
