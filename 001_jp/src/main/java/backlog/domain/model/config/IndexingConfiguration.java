/*
 * Abstract full-text index settings over a ConfigurationSource. JobService passes
 * expirationTimeSeconds() and optimizePeriodSec() to its worker when it is constructed.
 */
package backlog.domain.model.config;

/**
 * 課題の全文検索インデックスの設定
 */
public abstract class IndexingConfiguration {

	/**
	 * Kept so subclasses can read their values through source().
	 */
	private final ConfigurationSource source;

	public IndexingConfiguration(ConfigurationSource source) {
		this.source = source;
	}

	public ConfigurationSource source() {
		return source;
	}

	/** Lucene インデックスを置くディレクトリ */
	public abstract String luceneIndexHome();

	/** 削除したインデックスのファイルを残す秒数 */
	public abstract double expirationTimeSeconds();

	/** インデックスを最適化する間隔（秒） */
	public abstract long optimizePeriodSec();

	public abstract String solrHost();
}
